/*
 * Sends an Email on a new thread for each call, so the caller returns at once; a failure is only
 * logged and never reported back.
 */
package sand.mail;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * Sends mail with JavaMail to the SMTP server named by its system properties (mail.smtp.host,
 * mail.from).
 */
public class MailServer {
    private static Logger logger = Logger.getLogger(MailServer.class);

    public static void sendMailAsyn(final Email email) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // A new Session per mail reads the system properties at send time, and
                    // setFrom() with no argument fills the sender from them.
                    MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
                    message.setFrom();
                    // JavaMail parses this string as an address list, so it may hold several
                    // comma-separated recipients.
                    message.setRecipients(Message.RecipientType.TO, email.getToAddress());
                    message.setSubject(email.getSubject());
                    message.setText(email.getContent());
                    Transport.send(message);
                } catch (MessagingException e) {
                    logger.error("mail to " + email.getToAddress() + " failed", e);
                }
            }
        }.start();
    }
}
