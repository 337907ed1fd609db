/*
 * Holds one outgoing mail message as string fields (server, sender, recipients, subject, body) in
 * a keyed table, plus a map of file attachments keyed by path. getData turns these into an SMTP
 * DATA payload: either a single plain-text part, or a multipart/mixed body with one part per
 * attachment taken from FileAttachment. saveTemplate and loadTemplate write and read the same
 * fields as tag-delimited text. Values are escaped with toXML on save and restored with fromXML on
 * load, so a saved file rebuilds the table and attachment list.
 */
package uk.org.brataren.JVMail;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class MailMessage {

/**
 * MailMessage a class for encapsulating the data for
 * a mail message including any attachments. The class
 * can also create the message string as well as save and load
 * message files to and from xml.
 *
 **/

   private Hashtable HTData = new Hashtable(8);
   private byte[] bCRLF = { 13, 10 };
   /**
    * SMTP requires CR LF (bytes 13 and 10) as its line ending, so every header line and the final
    * terminator use this string rather than "\n".
    */
   private String CRLF = new String(bCRLF);
   private String MailerID = "X-Level Mail Package";
   /**
    * Keys are path strings, so the File and String overloads of add and remove share one key
    * space, and a path added twice keeps its first entry.
    */
   private HashMap fileAttachments = new HashMap(5);

   /**
    * Every field starts as an empty string so the getters, isPopulated and saveTemplate never read
    * null; Hashtable.put throws NullPointerException on a null value, so the other constructor and
    * the setters reject null arguments.
    */
   public MailMessage() {
      HTData.put("SERVER","");
      HTData.put("FROM","");
      HTData.put("TO","");
      HTData.put("SUBJECT","");
      HTData.put("BODY","");
   }

   public MailMessage(String sServ, String sFrom, String sTo,
                      String sSubj, String sBody) {
      HTData.put("SERVER",sServ);
      HTData.put("FROM",sFrom);
      HTData.put("TO",sTo);
      HTData.put("SUBJECT",sSubj);
      HTData.put("BODY",sBody);
   }

   /**
    * Escapes &, < and > so a value cannot open or close a tag in the template file. "a<b" becomes
    * "a&ltb".
    */
   public static String toXML(String inStr) {
      int i;
      StringBuffer sData = new StringBuffer();
      char nxtCh;

      for(i = 0; i < inStr.length(); i++) {
         nxtCh = inStr.charAt(i);
         // Each & must be escaped, because fromXML treats every & as the start of an escape. The
         // escapes have no trailing semicolon, and fromXML's skip counts rely on exactly this
         // form.
         if(nxtCh == ('&')) {
            sData.append("&amp");
         }
         else {
            if(nxtCh == ('<')) {
               sData.append("&lt");
            }
            else {
               if(nxtCh == ('>')) {
                  sData.append("&gt");
               }
               else {
                  sData.append(nxtCh);
               }
            }
         }
      }
      return(sData.toString());
   }

   /**
    * Reverses toXML, where every & begins &amp, &lt or &gt. After an &, i is moved onto the
    * escape's last letter, and the loop's i++ steps past it. "a&ltb" becomes "a<b".
    */
   public static String fromXML(String inStr) {
      int i;
      StringBuffer sData = new StringBuffer();
      char nxtCh;

      for(i = 0; i < inStr.length(); i++) {
         nxtCh = inStr.charAt(i);
         if(nxtCh == ('&')) {
            // Input must be toXML output; a bare & as the last character makes charAt(i+1) throw
            // StringIndexOutOfBoundsException.
            nxtCh = inStr.charAt(i+1);
            if( nxtCh  == ('a')) {
               sData.append("&");
               i = i+3;
            }
            else {
               if(nxtCh == ('l')) {
                  sData.append("<");
                  i = i+2;
               }
               else {
                  // Only the second character tells the escapes apart, so anything after & other
                  // than a or l is read as &gt.
                  sData.append(">");
                  i = i+2;
               }
            }
         }
         else {
            sData.append(nxtCh);
         }
      }
      return(sData.toString());
   }

   public void setMailerID(String sMail) {
     MailerID = sMail;
   }

   public String getMailerID() {
      return MailerID;
   }

   public void setSMTPServer(String sServ) {
      HTData.put("SERVER",sServ);
   }

   public String getSMTPServer() {
      return (String) HTData.get("SERVER");
   }

   public void setfromAddr(String sFrom) {
      HTData.put("FROM",sFrom);
   }

   public String getfromAddr() {
      return (String) HTData.get("FROM");
   }

   public void settoAddr(String sTo) {
      HTData.put("TO",sTo);
   }

   public String gettoAddr() {

      return (String) HTData.get("TO");
   }

   /**
    * Splits TO on ";" and drops empty pieces, without trimming spaces. "a@x;b@y;" gives [a@x, b@y]
    * and "a; b" gives [a, " b"]. With no semicolon the whole string becomes one element, so an
    * empty TO gives a list holding "".
    */
   public ArrayList getallToAddr() {
      int i;
      ArrayList outStr;

      outStr = new ArrayList();

      String sTo = (String) HTData.get("TO");
      i = sTo.lastIndexOf(";");
      if(i == -1) {
         outStr.add(sTo);
      }
      else {
         StringTokenizer st = new StringTokenizer(sTo,";");
         while (st.hasMoreTokens()) {
            String str = st.nextToken();
            if(!str.equalsIgnoreCase("")) {
               outStr.add(str);
            }
         }
      }
      return outStr;
   }

   public void setmailSubj(String sSubj) {
      HTData.put("SUBJECT",sSubj);
   }

   public String getmailSubj() {
      return (String) HTData.get("SUBJECT");
   }

   public void setmailBody(String sBody) {
      HTData.put("BODY",sBody);
   }

   public String getmailBody() {
      return (String) HTData.get("BODY");
   }

   /**
    * Only SERVER, TO and BODY must be non-empty; an empty FROM or SUBJECT still counts as
    * populated.
    */
   public boolean isPopulated() {
      boolean nRet = false;
      String sServ = (String) HTData.get("SERVER");
      String sTo = (String) HTData.get("TO");
      String sBody = (String) HTData.get("BODY");

      if(sServ.length() > 0 && sTo.length() > 0
                            && sBody.length() > 0) {
         nRet = true;
      }
      return nRet;
   }

//****************************************************//
//********** File Attachment Functions ***************//
//****************************************************//


   public int countAttachments() {

      return fileAttachments.size();

   }

   public void addFileAttachment(File inFile) {
      String fileKey = inFile.toString();
      // The FileAttachment is built before the duplicate check, so it is built even when the path
      // is already present and then discarded.
      FileAttachment newFile = new FileAttachment(inFile);

      if (!fileAttachments.containsKey(fileKey))
         fileAttachments.put(fileKey,newFile);

   }

   public void addFileAttachment(String inFile) {

      FileAttachment newFile = new FileAttachment(inFile);

      if (!fileAttachments.containsKey(inFile))
         fileAttachments.put(inFile,newFile);

   }

   public void removeFileAttachment(File inFile) {
      String fileKey = inFile.toString();
      if (fileAttachments.containsKey(fileKey))
         fileAttachments.remove(fileKey);

   }

   public void removeFileAttachment(String fileKey) {

      if (fileAttachments.containsKey(fileKey))
         fileAttachments.remove(fileKey);

   }

   /**
    * The array follows HashMap iteration order, not the order in which attachments were added.
    */
   public File[] getAttachmentNames() {

      int noFiles = fileAttachments.size();
      Object[] attachments = fileAttachments.values().toArray();
      File[] fileList = new File[noFiles];
      FileAttachment fileAttach;

      for(int i=0;i<noFiles;i++) {
         fileAttach = (FileAttachment) attachments[i];
         fileList[i] = fileAttach.getFile();
      }
      return fileList;
   }

//****************************************************//
//*************** Message Functions ******************//
//****************************************************//


   public String getData() {
      int noFiles = fileAttachments.size();
      FileAttachment fileAttach;
      StringBuffer sData = new StringBuffer();
      // The same fixed boundary delimits every part of every message.
      String boundary = "------gc0p4Jq0M2Yt08jU534c0p";
      // A body line that starts with "." gets a second one, so it cannot end the DATA early.
      String sBody = ((String) HTData.get("BODY")).replaceAll("(?md)^\\.", "..");

      // headerValue turns CR and LF into spaces, so a field value cannot start a new header line.
      // TO is not written as a header here.
      sData.append("From: "+ headerValue((String) HTData.get("FROM")) + CRLF);
      sData.append("X-Mailer: " + headerValue(MailerID) +  CRLF);
      sData.append("Subject: " + headerValue((String) HTData.get("SUBJECT")) + CRLF);
      if(noFiles == 0) {
         sData.append("Content-Type: text/plain; charset=us-ascii" + CRLF);
         sData.append("Content-Transfer-Encoding: 7bit" +
                       CRLF + CRLF);
         // With no attachments and an empty body, the payload ends in two CRLFs, then "." and a
         // CRLF.
         sData.append(sBody + CRLF);
      }
      else {
         sData.append("Content-Type: multipart/mixed; boundary=" +
                       "\"" + boundary + "\"" + CRLF + CRLF);
         sData.append("This is a multi-part message in MIME format." + CRLF);
         sData.append("--" + boundary + CRLF);
         sData.append("Content-Type: text/plain; charset=us-ascii" + CRLF);
         sData.append("Content-Transfer-Encoding: 7bit" +
                       CRLF + CRLF);
         sData.append(sBody + CRLF);
         Object[] attachments = fileAttachments.values().toArray();
         // Each part is the boundary line followed by the attachment's own encoded text, so that
         // text must carry its own part headers and blank line.
         for(int i=0;i<noFiles;i++) {
            fileAttach = (FileAttachment) attachments[i];
            sData.append("--" + boundary + CRLF);
            sData.append(fileAttach.getEncodedFile() + CRLF + CRLF);
         }
         // The trailing "--" after the boundary marks the end of the multipart body.
         sData.append("--" + boundary + "--");
      }
      // make sure we have the terminator CRLF
      sData.append(CRLF + "." + CRLF);
      return sData.toString();
   }


   /**
    * A null value stays null and prints as "null" once concatenated into a header.
    */
   private static String headerValue(String value) {
      if (value == null) {
         return null;
      }
      return value.replace('\r', ' ').replace('\n', ' ');
   }

   /**
    * I/O errors are printed to stderr and not thrown, so callers cannot tell whether the save
    * succeeded. MailerID is not saved.
    */
   public void saveTemplate(File outfile) {
      int noFiles = fileAttachments.size();
      BufferedWriter writer = null;
      StringBuffer sData = new StringBuffer();
      try {
         writer = new BufferedWriter(new FileWriter(outfile));
      } catch(IOException e) {
         System.err.println("IO Error opening file for saving.");
         System.err.println(e.toString());
      }
      if (writer != null) {
         try {
           writer.write("<SERVER>" + toXML((String) HTData.get("SERVER")) + "</SERVER>");
           writer.newLine();
           writer.write("<FROM>" + toXML((String) HTData.get("FROM")) + "</FROM>");
           writer.newLine();
           writer.write("<TO>" + toXML((String) HTData.get("TO")) + "</TO>");
           writer.newLine();
           writer.write("<SUBJECT>" + toXML((String) HTData.get("SUBJECT")) + "</SUBJECT>");
           writer.newLine();
           if(noFiles > 0) {
              Object[] attachments = fileAttachments.values().toArray();
              FileAttachment fileAttach;
              for(int i=0;i<noFiles;i++) {
                 fileAttach = (FileAttachment) attachments[i];
                 // Every path is followed by ";", so two attachments give "p1;p2;". loadTemplate
                 // splits on ";" and skips the empty last piece.
                 sData.append(fileAttach.getFile().toString() + ";");
              }
           }
           // FILE and BODY are written without newlines between them; the parser finds tags by
           // position, not by line.
           writer.write("<FILE>" + toXML(sData.toString()) + "</FILE>");
           writer.write("<BODY>" + toXML((String) HTData.get("BODY")) + "</BODY>");
           writer.flush();
           writer.close();
         } catch (IOException ex) {
           System.err.println("IO Error writing to save file.");
           System.err.println(ex.toString());
         } finally {
           try {
              writer.close();
           } catch (IOException ex) {
           }
         }
      }
   }

   /**
    * Loaded values overwrite fields, but attachments already present are kept and loaded paths are
    * added to them.
    */
   public void loadTemplate(File infile) {
      BufferedReader reader = null;
      String inStr = "";
      StringBuffer fileTxt = new StringBuffer();
      String sTag, sTmp;
      int i=0, j;

      try {
         reader = new BufferedReader(new FileReader(infile));
      } catch(IOException e) {
            System.err.println("IO Error opening file for loading.");
            System.err.println(e.toString());
      }
      if (reader != null) {
         try {
           // Lines are joined with "\n", so CR LF line endings inside a saved body come back as
           // "\n".
           while(reader.ready()) {
             inStr = reader.readLine();
             fileTxt.append(inStr + "\n");
           }
           inStr = fileTxt.toString();
           reader.close();
         } catch (IOException ex) {
           System.err.println("IO Error reading from save file.");
           System.err.println(ex.toString());
         } finally {
           try {
              reader.close();
           } catch (IOException ex) {
           }
         }
         // now parse the tagged text
         while(i != -1) {
            // i is the "<" of an opening tag and j its ">". The content ends at the matching
            // closing tag, and values hold no raw "<" because toXML escaped them. After the
            // content, i sits on the closing tag's "<", and the i++ below steps past it, so the
            // next search finds the next opening tag.
            i = inStr.indexOf("<",i);
            if(i == -1) {
               break;
            }
            // A "<" with no later ">" or closing tag gives -1 here, and substring then throws
            // StringIndexOutOfBoundsException.
            j = inStr.indexOf(">",i+1);
            sTag = inStr.substring(i+1,j);
            i = inStr.indexOf("</" + sTag + ">",j);
            sTmp = fromXML(inStr.substring(j+1,i));
            if(sTag.equalsIgnoreCase("FILE")) {
               StringTokenizer st = new StringTokenizer(sTmp,";");
               while (st.hasMoreTokens()) {
                  String str = st.nextToken();
                  if(!str.equalsIgnoreCase("")) {
                     addFileAttachment(str);
                  }
               }
            }
            else {
              // Any tag name is stored as a field key, including names no getter reads, and keys
              // keep the case used in the file.
              HTData.put(sTag,sTmp);
            }
            i++;
         }
      }
   }
}
