import java.io.File;

import uk.org.brataren.JVMail.MailMessage;

/**
 * Builds a mail from its arguments, saves it as a template, loads the template into a new
 * MailMessage and prints the message text that an SMTP client would send after DATA.
 *
 * java -cp target/classes example/MailExample.java TEMPLATE SERVER FROM TO SUBJECT BODY [FILE...]
 **/
public class MailExample {

   public static void main(String[] args) {
      MailMessage mail = new MailMessage(args[1], args[2], args[3], args[4], args[5]);
      for(int i = 6; i < args.length; i++) {
         mail.addFileAttachment(args[i]);
      }
      System.out.println("isPopulated: " + mail.isPopulated());
      System.out.println("recipients: " + mail.getallToAddr());
      if(!mail.isPopulated()) {
         System.out.println("The mail is not complete: server, to and body must be given.");
         System.exit(1);
      }
      File template = new File(args[0]);
      mail.saveTemplate(template);
      MailMessage loaded = new MailMessage();
      loaded.loadTemplate(template);
      System.out.print(loaded.getData());
   }
}
