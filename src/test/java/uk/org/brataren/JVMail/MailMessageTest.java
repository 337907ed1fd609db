/*
 * Tests MailMessage only through its public methods: setters and getters, splitting the
 * semicolon-separated recipient list, the completeness check, the attachment set, the text built
 * for SMTP DATA, and a template written to disk and read back. Every test that needs files creates
 * them through write under the JUnit TemporaryFolder, which deletes them after the test. The
 * multipart test decodes each base64 part and compares it with the bytes written, so it does not
 * depend on how the encoder lays out its text.
 */
package uk.org.brataren.JVMail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MailMessageTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * The multipart test checks both the Content-Type header and the closing marker against this
    * exact string, so it must equal the boundary MailMessage writes.
    */
   private static final String BOUNDARY = "------gc0p4Jq0M2Yt08jU534c0p";

   /**
    * Writes the bytes into the temporary folder's root and returns that file; writing the same
    * name twice replaces the earlier content.
    */
   private File write(String name, byte[] content) throws Exception {
      File f = new File(tmp.getRoot(), name);
      Files.write(f.toPath(), content);
      return f;
   }

   /**
    * Collecting paths into a set makes attachment comparisons ignore order and whether a file was
    * added as a File or as a String.
    */
   private static HashSet paths(File[] files) {
      HashSet set = new HashSet();
      for(int i = 0; i < files.length; i++) {
         set.add(files[i].getPath());
      }
      return set;
   }

   @Test
   public void holdsFields() {
      MailMessage m = new MailMessage("smtp", "me@x", "you@y", "subj", "body");
      m.setSMTPServer("smtp2");
      m.setfromAddr("me2@x");
      m.settoAddr("you2@y");
      m.setmailSubj("subj2");
      m.setmailBody("body2");
      m.setMailerID("tester");
      assertEquals("smtp2", m.getSMTPServer());
      assertEquals("me2@x", m.getfromAddr());
      assertEquals("you2@y", m.gettoAddr());
      assertEquals("subj2", m.getmailSubj());
      assertEquals("body2", m.getmailBody());
      assertEquals("tester", m.getMailerID());
      assertEquals("", new MailMessage().gettoAddr());
   }

   @Test
   public void splitsRecipientsOnSemicolonDroppingBlanks() {
      // Empty pieces, between two semicolons or after the last one, are dropped, so "a@x;;b@y;"
      // gives exactly two recipients.
      MailMessage m = new MailMessage("s", "f", "a@x;;b@y;", "", "b");
      assertEquals(Arrays.asList(new String[] {"a@x", "b@y"}), m.getallToAddr());
   }

   @Test
   public void recipientWithoutSemicolonIsOneEntryEvenWhenEmpty() {
      assertEquals(Arrays.asList(new String[] {"a@x"}),
                   new MailMessage("s", "f", "a@x", "", "b").getallToAddr());
      // With no semicolon the whole value is one entry, so an empty recipient still gives a list
      // holding one empty string.
      assertEquals(Arrays.asList(new String[] {""}), new MailMessage().getallToAddr());
   }

   @Test
   public void populatedNeedsServerToAndBodyOnly() {
      // From and subject may be empty, but taking away any one of server, to or body makes the
      // mail incomplete.
      assertTrue(new MailMessage("s", "", "t", "", "b").isPopulated());
      assertFalse(new MailMessage("", "f", "t", "x", "b").isPopulated());
      assertFalse(new MailMessage("s", "f", "", "x", "b").isPopulated());
      assertFalse(new MailMessage("s", "f", "t", "x", "").isPopulated());
   }

   @Test
   public void keepsAttachments() throws Exception {
      File a = write("a.txt", "a".getBytes("US-ASCII"));
      File b = write("b.txt", "b".getBytes("US-ASCII"));
      MailMessage m = new MailMessage();
      m.addFileAttachment(a);
      m.addFileAttachment(b.getPath());
      assertEquals(2, m.countAttachments());
      assertEquals(new HashSet(Arrays.asList(new String[] {a.getPath(), b.getPath()})),
                   paths(m.getAttachmentNames()));
      // Removal works by path string and by File alike, whichever form was used to add the file.
      m.removeFileAttachment(a.getPath());
      m.removeFileAttachment(b);
      assertEquals(0, m.countAttachments());
   }

   @Test
   public void sameFileAsFileAndAsStringCountsOnce() throws Exception {
      File a = write("a.txt", "a".getBytes("US-ASCII"));
      MailMessage m = new MailMessage();
      m.addFileAttachment(a);
      // The same path added once as a File and once as a String counts as one attachment.
      m.addFileAttachment(a.getPath());
      assertEquals(1, m.countAttachments());
   }

   @Test
   public void buildsPlainMessage() {
      MailMessage m = new MailMessage("s", "me@x", "you@y", "Hello", "line1\r\nline2");
      // No To header appears; the body is followed by CR LF and then the line holding a single dot
      // that ends DATA.
      assertEquals("From: me@x\r\nX-Mailer: X-Level Mail Package\r\nSubject: Hello\r\n"
                   + "Content-Type: text/plain; charset=us-ascii\r\n"
                   + "Content-Transfer-Encoding: 7bit\r\n\r\nline1\r\nline2\r\n\r\n.\r\n",
                   m.getData());
   }

   @Test
   public void headerValuesStayOnOneLine() {
      // CR and LF in the subject each become one space, so "Hi\r\nBcc" turns into "Hi  Bcc" with
      // two spaces and no new header line starts.
      MailMessage m = new MailMessage("s", "me@x", "you@y", "Hi\r\nBcc: evil@z\nX", "b");
      assertTrue(m.getData().contains("\r\nSubject: Hi  Bcc: evil@z X\r\n"));
   }

   @Test
   public void buildsMultipartMessageWhoseAttachmentsDecodeToTheFiles() throws Exception {
      byte[] text = "hello & <world>\r\n".getBytes("US-ASCII");
      byte[] bin = new byte[1000];
      for(int i = 0; i < bin.length; i++) {
         // The cast to byte wraps i * 7, so the content spans many byte values, including ones
         // outside ASCII.
         bin[i] = (byte) (i * 7);
      }
      MailMessage m = new MailMessage("s", "me@x", "you@y", "Files", "see files");
      m.addFileAttachment(write("a.txt", text));
      m.addFileAttachment(write("b.bin", bin));
      String data = m.getData();

      // The header block ends with an empty line before the preamble.
      String head = data.substring(0, data.indexOf("\r\n\r\n"));
      assertTrue(head.endsWith("Content-Type: multipart/mixed; boundary=\"" + BOUNDARY + "\""));
      assertTrue(data.endsWith("\r\n--" + BOUNDARY + "--\r\n.\r\n"));

      // Splitting on CR LF, two dashes and the boundary gives the preamble, the text part, the two
      // files, and the remainder after the closing marker; indices 2 and 3 are the files.
      String[] parts = data.split("\r\n--" + BOUNDARY);
      assertEquals(5, parts.length);  // preamble, text, two files, closing
      int found = 0;
      for(int p = 2; p < 4; p++) {
         String part = parts[p];
         // Adding 4 skips the CR LF CR LF that ends the part's headers.
         String body = part.substring(part.indexOf("\r\n\r\n") + 4);
         for(String line : body.split("\r\n")) {
            assertTrue(line.length() <= 76);
         }
         // Trimming drops the CR LF that ends the part before decoding.
         byte[] decoded = Base64.getMimeDecoder().decode(body.trim());
         if(part.contains("filename=\"a.txt\"")) {
            assertArrayEquals(text, decoded);
            found++;
         }
         if(part.contains("filename=\"b.bin\"")) {
            assertArrayEquals(bin, decoded);
            found++;
         }
      }
      assertEquals(2, found);
   }

   @Test
   public void savesTemplate() throws Exception {
      File a = write("a.txt", new byte[] {1});
      MailMessage m = new MailMessage("s", "me@x", "you@y", "a<b", "body");
      m.addFileAttachment(a);
      File t = new File(tmp.getRoot(), "mail.tpl");
      m.saveTemplate(t);
      String ls = System.getProperty("line.separator");
      // The subject "a<b" is saved as "a&ltb" with no semicolon; the FILE and BODY entries get no
      // line separator, and each file path ends with a semicolon.
      assertEquals("<SERVER>s</SERVER>" + ls + "<FROM>me@x</FROM>" + ls + "<TO>you@y</TO>" + ls
                   + "<SUBJECT>a&ltb</SUBJECT>" + ls + "<FILE>" + a.getPath() + ";</FILE>"
                   + "<BODY>body</BODY>", new String(Files.readAllBytes(t.toPath()), "UTF-8"));
   }

   @Test
   public void loadsWhatWasSaved() throws Exception {
      // An ampersand in the file name checks that attachment paths are escaped and restored as
      // well.
      File a = write("a&b.txt", new byte[] {1});
      File b = write("c.bin", new byte[] {2});
      // Subject and body hold &, <, > and a newline, which must all come back unchanged after
      // loading.
      MailMessage m = new MailMessage("smtp", "me@x", "a@x;b@y", "Tom & <Jerry>", "x&y\n<p>");
      m.addFileAttachment(a);
      m.addFileAttachment(b);
      File t = new File(tmp.getRoot(), "mail.tpl");
      m.saveTemplate(t);

      MailMessage n = new MailMessage();
      n.loadTemplate(t);
      assertEquals("smtp", n.getSMTPServer());
      assertEquals("me@x", n.getfromAddr());
      assertEquals("a@x;b@y", n.gettoAddr());
      assertEquals("Tom & <Jerry>", n.getmailSubj());
      assertEquals("x&y\n<p>", n.getmailBody());
      assertEquals(paths(m.getAttachmentNames()), paths(n.getAttachmentNames()));
   }

   @Test
   public void escapesAndUnescapesText() {
      assertEquals("a&ampb&ltc&gt", MailMessage.toXML("a&b<c>"));
      // "&amplt" must come back as the literal text "&lt", so an escaped ampersand is not decoded
      // a second time.
      assertEquals("a&b<c>&lt", MailMessage.fromXML("a&ampb&ltc&gt&amplt"));
   }
}
