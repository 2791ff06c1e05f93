/*
 * Holds the recipient address, subject and text body of one mail, which MailServer.sendMailAsyn
 * reads when it builds the message.
 */
package sand.mail;

public class Email {
    private String toAddress;
    private String subject;
    private String content;

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
