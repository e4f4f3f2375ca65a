package io.toro.integrate;

import io.toro.gloop.annotation.GloopComment;
import io.toro.gloop.annotation.GloopHide;
import io.toro.gloop.annotation.GloopObjectParameter;
import io.toro.gloop.annotation.GloopParameter;
import io.toro.gloop.object.property.GloopModel;
import io.toro.gloop.object.property.GloopObject;
import io.toro.integrate.core.email.EmailClient;
import io.toro.integrate.core.exception.ToroException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.activation.DataSource;
import javax.mail.EncodingAware;
import javax.mail.Message;
import javax.mail.internet.InternetAddress;

import org.springframework.beans.factory.annotation.Autowired;

public final class EmailMethods
{
  /**
   * Static so the static service methods can reach it; it stays null until Spring constructs an
   * instance, and any call made before that fails with a NullPointerException on the first
   * emailClient use.
   */
  private static EmailClient emailClient;

  /**
   * Gloop document text for an output holding a messages array of io.toro.integrate.email.Message;
   * readEmail uses the same constant both as its output annotation and when parsing its return
   * model at run time, so the declared and actual shapes cannot drift apart.
   */
  private static final String READ_EMAIL_OUTPUT = "output{\n" +
      "messages#io.toro.integrate.email.Message[]{\n" +
      "}\n" +
      "}";

  /**
   * Writes a static field from an instance constructor, so whichever instance is created last
   * decides the client used by every caller.
   */
  @Autowired
  EmailMethods(EmailClient emailClient)
  {
    EmailMethods.emailClient = emailClient;
  }

  /**
   * Unlike the String-based overload, this one performs no empty 'to' check; null to, cc, bcc or
   * attachments pass through to EmailClient as null.
   */
  public static void sendEmail(
      @GloopParameter( choices = {"smtp", "smtps"}, allowNull = false, allowOtherValues = true )
      String protocol,
      String login,
      String password,
      @GloopParameter( choices = {"smtp.gmail.com", "smtp.mail.yahoo.com", "smtp-mail.outlook.com" },
          allowOtherValues = true, allowNull = false )
      String server,
      @GloopParameter( choices = {"25", "465", "587"}, allowOtherValues = true )
      int port,
      String from,
      @GloopObjectParameter( "to#io.toro.integrate.email.Address[]{\n}" )
      List<GloopModel> to,
      @GloopObjectParameter( "cc#io.toro.integrate.email.Address[]{\n}" )
      List<GloopModel> cc,
      @GloopObjectParameter( "bcc#io.toro.integrate.email.Address[]{\n}" )
      List<GloopModel> bcc,
      @GloopParameter( allowNull = false ) String subject,
      @GloopParameter( defaultValue = "false" ) boolean isHtml,
      String body,
      @GloopObjectParameter( "attachments#io.toro.integrate.email.DataSource[]{\n}" )
      List attachments )
      throws ToroException   {

    try
    {
      String url = protocol + "://" + URLEncoder.encode(login, "UTF-8") + ":"
          + URLEncoder.encode(password, "UTF-8") + "@" + server + ":" + port;

      emailClient.sendMail(url, from,
          parseGloopModelAddresses(to),
          parseGloopModelAddresses(cc),
          parseGloopModelAddresses(bcc),
          subject, body, parseDataSources(attachments), isHtml);

    }
    catch ( UnsupportedEncodingException ex )
    {
      // UTF-8 support is guaranteed by the Java platform, so URLEncoder will not fail here; the
      // catch also receives the exception that InternetAddress can throw while encoding a personal
      // name.
      throw new ToroException( ex );
    }
  }

  /**
   * Returns null for a null list and a zero-length array for an empty one; each model supplies its
   * "address" and "personal" entries, and a value that is not a String fails with
   * ClassCastException.
   */
  private static InternetAddress[] parseGloopModelAddresses( List<GloopModel> gloopAddressArray ) throws UnsupportedEncodingException
  {
    if( gloopAddressArray == null )
    {
      return null;
    }

    List<InternetAddress> internetAddresses = new ArrayList<>();

    for( GloopModel address : gloopAddressArray )
    {
      // The two-argument InternetAddress constructor is what declares
      // UnsupportedEncodingException, which is why this method rethrows it to sendEmail.
      internetAddresses.add( new InternetAddress( (String)address.get("address"), (String)address.get("personal")) );
    }

    return internetAddresses.toArray( new InternetAddress[0]);
  }

  /**
   * sendEmail passes a raw List here, so element types are not checked until each element is cast
   * to GloopModel inside the map step; null input yields null.
   */
  private static List<DataSource> parseDataSources( List<GloopModel> dataSourceArray )
  {
    if( dataSourceArray == null )
    {
      return null;
    }

    return dataSourceArray.stream().map( GloopModelDataSource::new ).collect( Collectors.toList() );
  }

  /**
   * Adapts a Gloop model to the JavaMail DataSource interface by reading a keyed entry from the
   * wrapped model on every call, so nothing is copied at construction time.
   */
  private static class GloopModelDataSource implements DataSource, EncodingAware
  {
    private GloopModel gloopModel;

    public GloopModelDataSource( GloopModel gloopModel )
    {
      this.gloopModel = gloopModel;
    }

    @Override
    public String getEncoding()
    {
      // JavaMail consults EncodingAware when choosing a part's transfer encoding, so every
      // attachment built from a model is sent as base64 whatever its content type.
      return "base64";
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
      // Returns whatever object is stored under "inputStream"; a value of another type fails with
      // ClassCastException when the mail library asks for the content.
      return (InputStream) gloopModel.get("inputStream");
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
      return (OutputStream) gloopModel.get( "outputStream" );
    }

    @Override
    public String getContentType()
    {
      return (String) gloopModel.get( "contentType" );
    }

    @Override
    public String getName()
    {
      return (String) gloopModel.get( "name" );
    }
  }

  /**
   * Declares its return shape through READ_EMAIL_OUTPUT and rejects null protocol, login, password
   * and host through the parameter annotations.
   */
  @GloopObjectParameter( EmailMethods.READ_EMAIL_OUTPUT )
  public static GloopModel readEmail(
      @GloopParameter( choices = {"imap", "imaps", "pop3", "pop3s"}, allowNull = false ) String protocol,
      @GloopParameter( allowNull = false ) String login,
      @GloopParameter( allowNull = false ) String password,
      @GloopParameter( choices =  {"imap.gmail.com", "pop.gmail.com", "imap-mail.outlook.com",
          "pop3.live.com", "imap.mail.yahoo.com", "pop.mail.yahoo.com"},
          allowNull = false, allowOtherValues = true ) String host,
      @GloopParameter( choices = {"993", "995"}, allowOtherValues = true )
      int port,
      @GloopParameter( choices = "INBOX", allowOtherValues = true ) String folder,
      @GloopParameter( defaultValue = "false" ) boolean delete,
      @GloopParameter( defaultValue = "false" ) boolean debug
  ) throws ToroException
  {
    try
    {
      // The login is replaced by its encoded form, so the raw value is not used after this point.
      login = URLEncoder.encode(login, "UTF-8");

      String url = protocol + "://" + login + ":" + URLEncoder.encode(password, "UTF-8") + "@" +
          host + ":" + port + "/";

      if ( folder != null )
      {
        url += folder;
      }

      // The delete and debug flags go to the client unchanged; what deletion means for the mailbox
      // is decided there.
      Message[] messages = emailClient.receiveMail( url, delete, debug );
      // Parses the output model from the same document text used in the annotation, then stores
      // the fetched array in its messages property.
      GloopModel outputModel = (GloopModel) GloopObject.fromGloopDoc( EmailMethods.READ_EMAIL_OUTPUT );
      GloopModel messagesModel = (GloopModel) outputModel.get( "messages" );
      messagesModel.setValue( messages );
      return outputModel;
    }
    catch ( UnsupportedEncodingException e )
    {
      throw new ToroException( e );
    }
  }

  /**
   * Hidden from Gloop listings and meant for chained calls on a body string; cc, bcc and
   * attachments default to null, and the body comes back unchanged.
   */
  @GloopParameter( "the body of the email (for chaining)" )
  @GloopComment(
  "<p>One-Liner method that sends an email</p>\n" +
  "<pre>\n" +
  "String emailBody = 'hello world'\n" +
  "emailBody.sendEmail( 'smtp', 'login@gmail.com', 'password', 'smtp.gmail.com', 587,\n" +
  "'fromMe@gmail.com', 'toYou@gmail.com', 'subject here' )\n" +
  "</pre>" )
  @GloopHide
  public static String sendEmail(
      @GloopParameter( "the body of the email" )
      String body,
      @GloopParameter( "protocol of the email server ( smtp / smtps )" )
      String protocol,
      @GloopParameter( "email server login" )
      String login,
      @GloopParameter( "email server password" )
      String password,
      @GloopParameter( "email server hostname" )
      String server,
      @GloopParameter( "email server port number" )
      int port,
      @GloopParameter( "from address" )
      String from,
      @GloopParameter( "to address (can be String, String[], or Collection&lt;String&gt;)" )
      Object to,
      @GloopParameter( "email subject" )
      String subject
      ) throws ToroException
  {
    return sendEmail( body, protocol, login, password, server, port, from, to, null, null, subject, null );
  }

  /**
   * Same as the three-recipient-less variant but forwards a caller-built attachment list as is.
   */
  @GloopParameter( "the body of the email (for chaining)" )
  @GloopComment(
      "<p>One-Liner method that sends an email</p>\n" +
          "<pre>\n" +
          "String emailBody = 'hello world'\n" +
          "def emailAttachments = ...\n" +
          "emailBody.sendEmail( 'smtp', 'login@gmail.com', 'password', 'smtp.gmail.com', 587,\n" +
          "'fromMe@gmail.com', 'toYou@gmail.com', 'subject here', emailAttachments )\n" +
          "</pre>" )
  @GloopHide
  public static String sendEmail(
      @GloopParameter( "the body of the email" )
      String body,
      @GloopParameter( "protocol of the email server ( smtp / smtps )" )
      String protocol,
      @GloopParameter( "email server login" )
      String login,
      @GloopParameter( "email server password" )
      String password,
      @GloopParameter( "email server hostname" )
      String server,
      @GloopParameter( "email server port number" )
      int port,
      @GloopParameter( "from address" )
      String from,
      @GloopParameter( "to address (can be String, String[], or Collection&lt;String&gt;)" )
      Object to,
      @GloopParameter( "email subject" )
      String subject,
      @GloopParameter( "List of email attachments - optional" )
      List<DataSource> attachments
  ) throws ToroException
  {
    return sendEmail( body, protocol, login, password, server, port, from, to, null, null, subject, attachments );
  }

  /**
   * Adds a cc argument; bcc and attachments are passed on as null.
   */
  @GloopParameter( "the body of the email (for chaining)" )
  @GloopComment(
      "<p>One-Liner method that sends an email</p>\n" +
          "<pre>\n" +
          "String emailBody = 'hello world'\n" +
          "emailBody.sendEmail( 'smtp', 'login@gmail.com', 'password', 'smtp.gmail.com', 587,\n" +
          "'fromMe@gmail.com', 'toYou@gmail.com', [ 'cc1@gmail.com', 'cc2@gmail.com' ], null, 'subject here' )\n" +
          "</pre>" )
  @GloopHide
  public static String sendEmail(
      @GloopParameter( "the body of the email" )
      String body,
      @GloopParameter( "protocol of the email server ( smtp / smtps )" )
      String protocol,
      @GloopParameter( "email server login" )
      String login,
      @GloopParameter( "email server password" )
      String password,
      @GloopParameter( "email server hostname" )
      String server,
      @GloopParameter( "email server port number" )
      int port,
      @GloopParameter( "from address" )
      String from,
      @GloopParameter( "to address (can be String, String[], or Collection&lt;String&gt;)" )
      Object to,
      @GloopParameter( "cc address (can be String, String[], or Collection&lt;String&gt;) - optional" )
      Object cc,
      @GloopParameter( "email subject" )
      String subject
  ) throws ToroException
  {
    return sendEmail( body, protocol, login, password, server, port, from, to, cc, null, subject, null );
  }


  /**
   * Adds both cc and an attachment list; bcc is passed on as null.
   */
  @GloopParameter( "the body of the email (for chaining)" )
  @GloopComment(
      "<p>One-Liner method that sends an email</p>\n" +
          "<pre>\n" +
          "String emailBody = 'hello world'\n" +
          "def emailAttachments = ...\n" +
          "emailBody.sendEmail( 'smtp', 'login@gmail.com', 'password', 'smtp.gmail.com', 587,\n" +
          "'fromMe@gmail.com', 'toYou@gmail.com', [ 'cc1@gmail.com', 'cc2@gmail.com' ], 'subject here', emailAttachments )\n" +
          "</pre>" )
  @GloopHide
  public static String sendEmail(
      @GloopParameter( "the body of the email" )
      String body,
      @GloopParameter( "protocol of the email server ( smtp / smtps )" )
      String protocol,
      @GloopParameter( "email server login" )
      String login,
      @GloopParameter( "email server password" )
      String password,
      @GloopParameter( "email server hostname" )
      String server,
      @GloopParameter( "email server port number" )
      int port,
      @GloopParameter( "from address" )
      String from,
      @GloopParameter( "to address (can be String, String[], or Collection&lt;String&gt;)" )
      Object to,
      @GloopParameter( "cc address (can be String, String[], or Collection&lt;String&gt;) - optional" )
      Object cc,
      @GloopParameter( "email subject" )
      String subject,
      @GloopParameter( "List of email attachments - optional" )
      List<DataSource> attachments
  ) throws ToroException
  {
    return sendEmail( body, protocol, login, password, server, port, from, to, cc, null, subject, attachments );
  }

  /**
   * Takes to, cc and bcc with no attachments.
   */
  @GloopParameter( "the body of the email (for chaining)" )
  @GloopComment(
      "<p>One-Liner method that sends an email</p>\n" +
          "<pre>\n" +
          "String emailBody = 'hello world'\n" +
          "emailBody.sendEmail( 'smtp', 'login@gmail.com', 'password', 'smtp.gmail.com', 587,\n" +
          "'fromMe@gmail.com', 'toYou@gmail.com', [ 'cc1@gmail.com', 'cc2@gmail.com' ], null, 'subject here' )\n" +
          "</pre>" )
  @GloopHide
  public static String sendEmail(
      @GloopParameter( "the body of the email" )
      String body,
      @GloopParameter( "protocol of the email server ( smtp / smtps )" )
      String protocol,
      @GloopParameter( "email server login" )
      String login,
      @GloopParameter( "email server password" )
      String password,
      @GloopParameter( "email server hostname" )
      String server,
      @GloopParameter( "email server port number" )
      int port,
      @GloopParameter( "from address" )
      String from,
      @GloopParameter( "to address (can be String, String[], or Collection&lt;String&gt;)" )
      Object to,
      @GloopParameter( "cc address (can be String, String[], or Collection&lt;String&gt;) - optional" )
      Object cc,
      @GloopParameter( "bcc address (can be String, String[], or Collection&lt;String&gt;) - optional" )
      Object bcc,
      @GloopParameter( "email subject" )
      String subject ) throws ToroException
  {
    return sendEmail( body, protocol, login, password, server, port, from, to, cc, bcc, subject, null );
  }

  /**
   * Every hidden overload ends here; it validates recipients, builds the URL and sends, with
   * attachments passed through without conversion.
   */
  @GloopParameter( "the body of the email (for chaining)" )
  @GloopComment(
      "<p>One-Liner method that sends an email</p>\n" +
          "<pre>\n" +
          "String emailBody = 'hello world'\n" +
          "def emailAttachments = ...\n" +
          "emailBody.sendEmail( 'smtp', 'login@gmail.com', 'password', 'smtp.gmail.com', 587,\n" +
          "'fromMe@gmail.com', 'toYou@gmail.com', [ 'cc1@gmail.com', 'cc2@gmail.com' ], null, 'subject\n" +
          "here',emailAttachments )\n" +
          "</pre>" )
  @GloopHide
  public static String sendEmail(
      @GloopParameter( "the body of the email" )
      String body,
      @GloopParameter( "protocol of the email server ( smtp / smtps )" )
      String protocol,
      @GloopParameter( "email server login" )
      String login,
      @GloopParameter( "email server password" )
      String password,
      @GloopParameter( "email server hostname" )
      String server,
      @GloopParameter( "email server port number" )
      int port,
      @GloopParameter( "from address" )
      String from,
      @GloopParameter( "to address (can be String, String[], or Collection&lt;String&gt;)" )
      Object to,
      @GloopParameter( "cc address (can be String, String[], or Collection&lt;String&gt;) - optional" )
      Object cc,
      @GloopParameter( "bcc address (can be String, String[], or Collection&lt;String&gt;) - optional" )
      Object bcc,
      @GloopParameter( "email subject" )
      String subject,
      @GloopParameter( "List of email attachments - optional" )
      List<DataSource> attachments ) throws ToroException
  {

    try
    {
      // Built the same way as in the model-based sendEmail, so credentials are URL-encoded and
      // server and port inserted as given.
      String url = protocol + "://" + URLEncoder.encode(login, "UTF-8") + ":"
              + URLEncoder.encode(password, "UTF-8") + "@" + server + ":" + port;

      // A null or empty result stops the send; a single empty string still gives a one-element
      // array and passes this check.
      String[] toArray = parseEmailAddress( "to", to );

      if( toArray == null || toArray.length == 0 )
      {
        // Raised before cc and bcc are parsed, so a missing 'to' is reported even when cc or bcc
        // also has an unsupported type.
        throw new ToroException( "You must specify a 'to' email address" );
      }

      // cc and bcc may both end up null, which sendMail receives directly.
      String[] ccArray = parseEmailAddress( "cc", cc );
      String[] bccArray = parseEmailAddress( "bcc", bcc );


      emailClient.sendMail(
          url, from, toArray, ccArray, bccArray, subject, body, attachments);
    }
    catch ( UnsupportedEncodingException e )
    {
      throw new ToroException( e );
    }

    // Returning the body lets the call sit inside a chain and still hand the same text onward.
    return body;
  }

  /**
   * Normalises one recipient argument into a String array; the key is used only in the error
   * message.
   */
  private static String[] parseEmailAddress( String key, Object value ) throws ToroException
  {
    if( value == null )
    {
      return null;
    }

    if( value instanceof String[] )
    {
      // The caller's own array is returned, not a copy.
      return (String[]) value;
    }
    else if( value instanceof String )
    {
      return new String[] { (String) value };
    }
    else if( value instanceof Collection )
    {
      // An empty collection gives an empty array, which for 'to' triggers the error above; an
      // element that is not a String makes toArray throw ArrayStoreException.
      return (String[]) ((Collection) value).toArray( new String[0] );
    }
    else
    {
      // For example, passing the Integer 5 as cc yields "cc must be String, String[], or
      // Collection<String>".
      throw new ToroException( key + " must be String, String[], or Collection<String>"  );
    }
  }
}
