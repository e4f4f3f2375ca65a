package io.toro.integrate.core.email;

import io.toro.integrate.core.exception.ToroException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.Transport;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Sends and receives mail with JavaMail. The server is given as a URL,
 * {@code protocol://login:password@host:port[/folder]}, whose login and password are
 * URL-encoded.
 */
public class EmailClient {

    private static final String DEFAULT_FOLDER = "INBOX";
    private static final String CHARSET = "UTF-8";

    /**
     * Sends a mail through the SMTP(S) server of the URL.
     *
     * @param to           recipients, as cc and bcc; null or empty for none
     * @param attachments  sent as parts after the body; null or empty for none
     * @param isHtml       whether the body is html rather than plain text
     * @throws ToroException if the mail can't be made or sent
     */
    public void sendMail( String url, String from, Address[] to, Address[] cc, Address[] bcc, String subject,
            String body, List<DataSource> attachments, boolean isHtml ) throws ToroException {
        URLName server = new URLName( url );
        Session session = session( server );
        try {
            MimeMessage message = new MimeMessage( session );
            if ( from != null ) {
                message.setFrom( new InternetAddress( from ) );
            }
            message.setRecipients( Message.RecipientType.TO, to );
            message.setRecipients( Message.RecipientType.CC, cc );
            message.setRecipients( Message.RecipientType.BCC, bcc );
            message.setSubject( subject, CHARSET );
            message.setSentDate( new Date() );
            setContent( message, body == null ? "" : body, attachments, isHtml ? "html" : "plain" );
            message.saveChanges();
            try ( Transport transport = session.getTransport( server.getProtocol() ) ) {
                transport.connect( server.getHost(), server.getPort(), login( server ), login( server ) == null ? null : server.getPassword() );
                transport.sendMessage( message, message.getAllRecipients() );
            }
        }
        catch ( MessagingException e ) {
            throw new ToroException( e );
        }
    }

    /**
     * Sends a plain text mail. Each address string may hold several addresses, comma-separated.
     *
     * @see #sendMail(String, String, Address[], Address[], Address[], String, String, List, boolean)
     */
    public void sendMail( String url, String from, String[] to, String[] cc, String[] bcc, String subject,
            String body, List<DataSource> attachments ) throws ToroException {
        sendMail( url, from, addresses( to ), addresses( cc ), addresses( bcc ), subject, body, attachments, false );
    }

    /**
     * Fetches the messages of the URL's folder (INBOX when the URL names none) from its IMAP(S)
     * or POP3(S) server. The returned messages are copies held in memory, readable after the
     * store is closed.
     *
     * @param delete whether to delete the fetched messages from the server
     * @param debug  whether to turn on JavaMail's debug output
     * @throws ToroException if the messages can't be fetched
     */
    public Message[] receiveMail( String url, boolean delete, boolean debug ) throws ToroException {
        URLName server = new URLName( url );
        Session session = session( server );
        session.setDebug( debug );
        try ( Store store = session.getStore( server.getProtocol() ) ) {
            store.connect( server.getHost(), server.getPort(), login( server ), login( server ) == null ? null : server.getPassword() );
            String folderName = server.getFile();
            Folder folder = store.getFolder( folderName == null || folderName.isEmpty() ? DEFAULT_FOLDER : folderName );
            folder.open( delete ? Folder.READ_WRITE : Folder.READ_ONLY );
            try {
                Message[] messages = folder.getMessages();
                Message[] copies = new Message[messages.length];
                for ( int i = 0; i < messages.length; i++ ) {
                    copies[i] = new MimeMessage( (MimeMessage) messages[i] );
                    if ( delete ) {
                        messages[i].setFlag( Flags.Flag.DELETED, true );
                    }
                }
                return copies;
            }
            finally {
                folder.close( delete );
            }
        }
        catch ( MessagingException e ) {
            throw new ToroException( e );
        }
    }

    private static Session session( URLName server ) {
        Properties properties = new Properties();
        properties.setProperty( "mail." + server.getProtocol() + ".auth", String.valueOf( login( server ) != null ) );
        return Session.getInstance( properties );
    }

    private static String login( URLName server ) {
        String login = server.getUsername();
        return login == null || login.isEmpty() ? null : login;
    }

    private static void setContent( MimeMessage message, String body, List<DataSource> attachments, String subtype )
            throws MessagingException {
        if ( attachments == null || attachments.isEmpty() ) {
            message.setText( body, CHARSET, subtype );
            return;
        }
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart bodyPart = new MimeBodyPart();
        bodyPart.setText( body, CHARSET, subtype );
        multipart.addBodyPart( bodyPart );
        for ( DataSource attachment : attachments ) {
            MimeBodyPart part = new MimeBodyPart();
            part.setDataHandler( new DataHandler( attachment ) );
            part.setDisposition( Part.ATTACHMENT );
            if ( attachment.getName() != null ) {
                part.setFileName( attachment.getName() );
            }
            multipart.addBodyPart( part );
        }
        message.setContent( multipart );
    }

    private static Address[] addresses( String[] values ) throws ToroException {
        if ( values == null ) {
            return null;
        }
        List<Address> addresses = new ArrayList<>();
        try {
            for ( String value : values ) {
                Collections.addAll( addresses, InternetAddress.parse( value ) );
            }
        }
        catch ( MessagingException e ) {
            throw new ToroException( e );
        }
        return addresses.toArray( new Address[0] );
    }
}
