package com.i2c.utils.emailing;

import com.i2c.utils.logging.I2cLogger;

import jakarta.mail.Message;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

/**
 * Stand-in for the maker's emailing library, which can't be had here. It sends each mail through
 * Jakarta Mail to the SMTP server named by the system properties mail.smtp.host and
 * mail.smtp.port, from mail.from to the comma-separated recipients in mail.to.
 */
public class I2cEmailer {

    /** The shared instance that the pool sends its problems through. */
    public static final I2cEmailer emailer = new I2cEmailer();

    public final String INFO_SUBJECT = "HSM Pool: Information";
    public final String WARNING_SUBJECT = "HSM Pool: Warning";
    public final String ERROR_SUBJECT = "HSM Pool: Error";

    /**
     * Sends one mail. A send that fails is logged and never thrown, so the caller goes on.
     * @param subject Subject of the mail.
     * @param body Text of the mail.
     */
    public void sendEmail(String subject, String body) {
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(System.getProperties()));
            message.setFrom();
            message.setRecipients(Message.RecipientType.TO,
                    InternetAddress.parse(System.getProperty("mail.to", "")));
            message.setSubject(subject);
            message.setText(body);
            Transport.send(message);
        } catch (Exception e) {
            I2cLogger.logger.log(I2cLogger.WARNING, "Email '" + subject + "' could not be sent: " + e);
        }
    }
}
