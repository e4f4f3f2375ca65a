/*
 * Sends mail through the static EmailMethods overloads to one GreenMail instance started once for
 * the class, then reads the delivered copies back from the server to check headers, bodies and
 * attachments. The servers use dynamic ports, the SMTP one is kept in a field, and mailboxes are
 * purged after every test so each test sees only its own mail. received groups what the server
 * holds by subject, one entry per recipient copy, and the reading test unwraps the GloopModel
 * output of readEmail into javax.mail messages.
 */
package io.toro.integrate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import io.toro.gloop.object.property.GloopModel;
import io.toro.integrate.core.exception.ToroException;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** EmailMethods through its bean, against GreenMail's SMTP, IMAP and POP3 on loopback. */
class EmailMethodsTest {

    // characters that must survive the server URL
    private static final String PASSWORD = "p@ss+w/rd:%";
    private static GreenMail mail;
    /**
     * Port of the running SMTP server, taken from it after start, since the setup is built with
     * dynamicPort.
     */
    private static int smtp;

    @BeforeAll
    static void start() throws Exception {
        TestHome.context();
        mail = new GreenMail( ServerSetup.dynamicPort( ServerSetupTest.SMTP_POP3_IMAP ) );
        mail.start();
        // Both accounts log in with the bare names and PASSWORD; sending authenticates as ann and
        // reading as bob.
        mail.setUser( "ann@localhost", "ann", PASSWORD );
        mail.setUser( "bob@localhost", "bob", PASSWORD );
        smtp = mail.getSmtp().getPort();
    }

    @AfterEach
    void purge() throws Exception {
        // Purging keeps received() and the zero count in sendingNeedsAToAndAddressesOfAKnownType
        // limited to mail sent by the current test.
        mail.purgeEmailFromAllMailboxes();
    }

    @AfterAll
    static void stop() {
        mail.stop();
    }

    /**
     * Copies each map entry into a property of a model named "item"; Map.of has no fixed iteration
     * order, so the property order is not defined.
     */
    private static GloopModel model( Map<String, Object> values ) {
        GloopModel model = new GloopModel( "item" );
        values.forEach( model::setProperty );
        return model;
    }

    /** Subject to the recipients' copies of each received mail. */
    private static Map<String, List<MimeMessage>> received() throws Exception {
        Map<String, List<MimeMessage>> bySubject = new TreeMap<>();
        for ( MimeMessage message : mail.getReceivedMessages() ) {
            // GreenMail holds one copy per recipient, so a mail sent to bob with ann as Bcc shows
            // up twice under its subject.
            bySubject.computeIfAbsent( message.getSubject(), s -> new ArrayList<>() ).add( message );
        }
        return bySubject;
    }

    @Test
    void sendsGloopAddressesWithAnHtmlBodyAndAnAttachment() throws Exception {
        GloopModel attachment = model( Map.of( "inputStream", new ByteArrayInputStream( "a,b".getBytes() ),
                "contentType", "text/csv", "name", "data.csv" ) );
        // Arguments run protocol, user, password, host, port, from, To, Cc, Bcc, subject, HTML
        // flag, body and attachments; Cc is null and ann is the Bcc.
        EmailMethods.sendEmail( "smtp", "ann", PASSWORD, "localhost", smtp, "ann@localhost",
                List.of( model( Map.of( "address", "bob@localhost", "personal", "Bob" ) ) ), null,
                List.of( model( Map.of( "address", "ann@localhost" ) ) ), "Report", true, "<b>hi</b>",
                List.of( attachment ) );

        List<MimeMessage> copies = received().get( "Report" );
        // Two copies: bob's from To and ann's from Bcc.
        assertEquals( 2, copies.size() );
        MimeMessage message = copies.get( 0 );
        assertEquals( "Bob <bob@localhost>", message.getHeader( "To", "," ) );
        // The Bcc list is kept out of the delivered headers.
        assertNull( message.getHeader( "Bcc" ) );
        // With an attachment the content is a Multipart, body part first and attachment second.
        Multipart parts = (Multipart) message.getContent();
        assertTrue( parts.getBodyPart( 0 ).isMimeType( "text/html" ) );
        assertEquals( "<b>hi</b>", parts.getBodyPart( 0 ).getContent() );
        assertEquals( "data.csv", parts.getBodyPart( 1 ).getFileName() );
        assertArrayEquals( "a,b".getBytes(), parts.getBodyPart( 1 ).getInputStream().readAllBytes() );
    }

    @Test
    void oneLinersTakeAddressesAsStringArrayOrCollection() throws Exception {
        // This overload takes the body first and, as asserted, returns it.
        assertEquals( "one", EmailMethods.sendEmail( "one", "smtp", "ann", PASSWORD, "localhost", smtp,
                "ann@localhost", "bob@localhost", "One" ) );
        // Two To addresses, one in display-name form, give two copies.
        EmailMethods.sendEmail( "two", "smtp", "ann", PASSWORD, "localhost", smtp, "ann@localhost",
                new String[] { "bob@localhost", "Carl <carl@localhost>" }, "Two" );
        // To as a collection, Cc and Bcc as plain strings, and DataSources as attachments; bob,
        // carl and ann each get a copy, three in all.
        EmailMethods.sendEmail( "three", "smtp", "ann", PASSWORD, "localhost", smtp, "ann@localhost",
                List.of( "bob@localhost" ), "carl@localhost", "ann@localhost", "Three",
                List.of( new ByteArrayDataSource( "x", "text/plain" ) ) );

        Map<String, List<MimeMessage>> received = received();
        assertEquals( List.of( 1, 2, 3 ), List.of( received.get( "One" ).size(), received.get( "Two" ).size(),
                received.get( "Three" ).size() ) );
        MimeMessage one = received.get( "One" ).get( 0 );
        // Without attachments the message is a single text/plain part rather than a Multipart.
        assertTrue( one.isMimeType( "text/plain" ) );
        assertEquals( "one", one.getContent() );
        MimeMessage three = received.get( "Three" ).get( 0 );
        assertEquals( "carl@localhost", three.getHeader( "Cc", "," ) );
        assertNull( three.getHeader( "Bcc" ) );
        // Index 1 because the body part comes first.
        assertEquals( "x", ( (Multipart) three.getContent() ).getBodyPart( 1 ).getContent() );
    }

    @Test
    void sendsWithoutALoginWhenTheServerOffersAuth() throws Exception {
        // Empty user and password, sent to a server that still offers AUTH.
        EmailMethods.sendEmail( "Hi", "smtp", "", "", "localhost", smtp, "ann@localhost", "bob@localhost", "S" );
        // Trimmed so only the text is compared, not any trailing line break.
        assertEquals( "Hi", String.valueOf( received().get( "S" ).get( 0 ).getContent() ).trim() );
    }

    @Test
    void sendingNeedsAToAndAddressesOfAKnownType() {
        // An empty To collection is refused before anything is sent.
        ToroException noTo = assertThrows( ToroException.class, () -> EmailMethods.sendEmail( "b", "smtp", "ann",
                PASSWORD, "localhost", smtp, "ann@localhost", List.of(), "S" ) );
        assertEquals( "You must specify a 'to' email address", noTo.getMessage() );
        // An Integer as Cc fails the type check on the address argument.
        ToroException wrongType = assertThrows( ToroException.class, () -> EmailMethods.sendEmail( "b", "smtp", "ann",
                PASSWORD, "localhost", smtp, "ann@localhost", "bob@localhost", 42, "S" ) );
        assertEquals( "cc must be String, String[], or Collection<String>", wrongType.getMessage() );
        // Neither refused call delivered anything.
        assertEquals( 0, mail.getReceivedMessages().length );
    }

    @Test
    void readsMessagesThatStayReadableAndDeletesThemWhenAsked() throws Exception {
        EmailMethods.sendEmail( "first", "smtp", "ann", PASSWORD, "localhost", smtp, "ann@localhost", "bob@localhost", "A" );
        EmailMethods.sendEmail( "second", "smtp", "ann", PASSWORD, "localhost", smtp, "ann@localhost", "bob@localhost", "B" );
        int imap = mail.getImap().getPort();

        // Message content is read only after readEmail returns, so the returned messages must stay
        // usable once the call is done.
        List<Message> kept = messages( EmailMethods.readEmail( "imap", "bob", PASSWORD, "localhost", imap, "INBOX", false, false ) );
        assertEquals( List.of( "A:first", "B:second" ), List.of( text( kept.get( 0 ) ), text( kept.get( 1 ) ) ) );

        // Through POP3, with the flag after the folder set to true, the two messages are read and
        // deleted; a null folder is accepted.
        List<Message> deleted = messages( EmailMethods.readEmail( "pop3", "bob", PASSWORD, "localhost",
                mail.getPop3().getPort(), null, true, false ) );
        assertEquals( "B:second", text( deleted.get( 1 ) ) );
        // The IMAP read after it finds bob's inbox empty, which shows the POP3 read removed them.
        assertEquals( List.of(), messages( EmailMethods.readEmail( "imap", "bob", PASSWORD, "localhost", imap, null, false, false ) ) );

        // A wrong password surfaces as ToroException.
        assertThrows( ToroException.class, () -> EmailMethods.readEmail( "imap", "bob", "wrong", "localhost", imap, null, false, false ) );
    }

    @SuppressWarnings( "unchecked" )
    private static List<Message> messages( GloopModel output ) {
        // readEmail puts the javax.mail messages as the value of a nested "messages" model.
        return (List<Message>) ( (GloopModel) output.get( "messages" ) ).getValue();
    }

    private static String text( Message message ) throws Exception {
        // Joins subject and trimmed content, e.g. "A:first".
        return message.getSubject() + ":" + String.valueOf( message.getContent() ).trim();
    }
}
