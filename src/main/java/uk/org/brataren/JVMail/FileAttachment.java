package uk.org.brataren.JVMail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * FileAttachment holds one file attached to a MailMessage and builds
 * its MIME part for the multipart message.
 **/
public class FileAttachment {

   private File attachFile;
   private String CRLF = "\r\n";

   public FileAttachment(File inFile) {
      attachFile = inFile;
   }

   public FileAttachment(String inFile) {
      attachFile = new File(inFile);
   }

   public File getFile() {
      return attachFile;
   }

   /**
    * Returns the whole MIME part: its headers, an empty line, then the file's bytes in base64,
    * in lines of at most 76 characters, each ending in CR LF. The file is read at each call.
    */
   public String getEncodedFile() {
      StringBuffer sData = new StringBuffer();
      String sName = attachFile.getName();

      sData.append("Content-Type: application/octet-stream; name=\"" + sName + "\"" + CRLF);
      sData.append("Content-Transfer-Encoding: base64" + CRLF);
      sData.append("Content-Disposition: attachment; filename=\"" + sName + "\"" +
                    CRLF + CRLF);
      try {
         byte[] bFile = Files.readAllBytes(attachFile.toPath());
         sData.append(Base64.getMimeEncoder().encodeToString(bFile) + CRLF);
      } catch(IOException e) {
         System.err.println("IO Error reading attachment " + attachFile + ".");
         System.err.println(e.toString());
      }
      return sData.toString();
   }
}
