/*
 * Sends a bundle of document files by email through JavaMail over SMTP. Server, account, sender
 * and the default texts are read from configuration once and kept in fields. Each send takes the
 * recipients from the document's transport data and builds an HTML body whose image markers become
 * cid links; the linked images, then the files, are added as further parts. The two parsers share
 * state with send through fileImages and textImages, which send clears before parsing and reads
 * right after.
 */
package click2post;

import freelance.cApplet;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.URLDataSource;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * MailSender třída odesílající balíček dokumentů pomocí SMTP klienta.
 */
public class MailSender implements DocumentSender
{
  /**
   * SSL socket factory that hands every call to the factory of a TLS SSLContext built with the
   * default key managers, trust managers and random source; JavaMail creates it by class name from
   * the smtps properties set in send.
   */
  public static class DummySSLSocketFactory
    extends SSLSocketFactory
  {
    private SSLSocketFactory factory;

    public DummySSLSocketFactory()
    {
      try
      {
        // If getting or initialising the context throws, the exception is dropped and factory
        // stays null.
        SSLContext sslcontext = SSLContext.getInstance("TLS");

        sslcontext.init(null, null, null);
        factory = sslcontext.getSocketFactory();
      }
      catch (Exception ex)
      {
        // ignore
      }
    }

    /**
     * JavaMail calls this static method by reflection on a socket factory class named in
     * properties; each call builds a new instance.
     */
    public static SocketFactory getDefault()
    {
      return new DummySSLSocketFactory();
    }

    public Socket createSocket()
      throws IOException
    {
      return factory.createSocket();
    }

    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
      throws IOException
    {
      return factory.createSocket(s, host, port, autoClose);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
      throws IOException
    {
      return factory.createSocket(address, port, localAddress, localPort);
    }

    public Socket createSocket(InetAddress host, int port)
      throws IOException
    {
      return factory.createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
      throws IOException
    {
      return factory.createSocket(host, port, localHost, localPort);
    }

    public Socket createSocket(String host, int port)
      throws IOException
    {
      return factory.createSocket(host, port);
    }

    public String[] getDefaultCipherSuites()
    {
      return factory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites()
    {
      return factory.getSupportedCipherSuites();
    }
  }

  /**
   * Filled by senderInitialize and used by send as defaults whenever the caller passes null.
   */
  String _smtpHost;
  String _user;
  String _password;
  String _sender;
  String _subject;
  String _body;
  String _subject_nosign;
  String _body_nosign;
  String _transport_protocol;
  boolean _init;
  ArrayList<String> fileImages;
  /**
   * Base64 payloads cut from data URIs; entry n belongs to Content-ID imageXn.
   */
  ArrayList<String> textImages;

  /**
   * Inicializace odesilatele - načte obsah některých konfiguračních lokálních proměnných z nastavení databáze
   *
   * @throws Exception při chybě při přístupu do databáze nebo chybějícím konfiguračním parametru
   */
  void senderInitialize() throws Exception
  {
    // Configuration is read only once per instance, so later changes need a new sender.
    if (_init)
      return;

    _smtpHost = App.getConfigNotNull("MailSender.SMTP_HOST");
    _user = App.getConfig("MailSender.SMTP_USER");
    _password = App.getConfig("MailSender.SMTP_PASSWORD");
    // A password of "?" makes the user type it; cancelling the dialog leaves an empty password.
    if ("?".equals(_password))
      _password = !cApplet.instance().inputBox("Heslo pro odesílání zpráv", "MailSender") ? "" : cApplet.instance().inputString();
    _sender = App.getConfigNotNull("MailSender.SMTP_SENDER");
    _subject = App.getConfig("MailSender.SMTP_SUBJECT", "Elektronicky dokument");
    _body = App.getConfig("MailSender.SMTP_BODY",
      "Dobrý den, v příloze vám zasíláme elektronický dokument. Je k dispozii ve dvou formátech - PDF a XML. Oba formáty jsou v souladu s platnou legislativou digitálně podepsány.<br> <br> <hr> Ověření digitálního podpisu PDF souboru lze provést v Acrobat Readeru.<br> Ověření digitálního podpisu XML souboru pak programem pro import XML dat.");
    _subject_nosign = App.getConfig("MailSender.SMTP_SUBJECT_NOSIGN", "Elektronicky dokument");
    _body_nosign = App.getConfig("MailSender.SMTP_BODY_NOSIGN",
      "Dobrý den, v příloze vám zasíláme elektronický dokument. Je k dispozii ve dvou formátech - PDF a XML.");
    // May be null; send then uses "smtp".
    _transport_protocol = App.getConfig("MailSender.TRANSPORT_PROTOCOL");

    _init = true;
  }

  String parseFileImages(String s)
  {
    if (s == null)
      return "";
    String tag = "@img[";
    int n = 0;

    for (int i = s.indexOf(tag); i >= 0; i = s.indexOf(tag))
    {
      int j = s.indexOf("]", i);

      // A marker without a closing bracket aborts the whole send.
      if (j == -1)
        throw new RuntimeException("Mail image processor: chybí ']'");
      String src = s.substring(i + tag.length(), j);

      s = (s.substring(0, i) + "cid:image" + n + s.substring(j + 1, s.length()));
      if (fileImages == null)
        fileImages = new ArrayList<String>();
      fileImages.add(src);
      n++;
    }
    return s;
  }

  String parseTextImages(String s)
  {
    if (s == null)
      return "";
    String tag = "src=\"data:image/*;base64,";
    int n = 0;

    for (int i = s.indexOf(tag); i >= 0; i = s.indexOf(tag))
    {
      final int taglen = tag.length();
      int j = s.indexOf("\"", i + taglen);

      if (j == -1)
        throw new RuntimeException("Mail image processor: chybí ']'");
      String src = s.substring(i + taglen, j);

      // Cutting from j, not j+1, keeps the closing quote, so the attribute stays quoted.
      s = (s.substring(0, i) + "src=\"cid:imageX" + n + s.substring(j, s.length()));
      if (textImages == null)
        textImages = new ArrayList<String>();
      textImages.add(src);
      n++;
    }
    return s;
  }

  /**
   * Odešle daný balíček SMTP klientem s výchozím nastavením z konfigurace.
   *
   * @param doc balíček dokumentů k odeslání
   * @return true, pokud byla pošta odeslána; false, pokud dokument nemá příjemce
   */
  public boolean send(DocumentFiles doc) throws Exception
  {
    // All nulls make every setting come from configuration.
    return send(doc, null, null, null, null, null);
  }

  /**
   * Provede odeslání pošty. Příjemce se bere z transportního údaje "MailSender.TO" dokumentu.
   * Nezadané parametry se doplní z konfigurace.
   *
   * @param doc balíček dokumentů k odeslání
   * @param smtpHost SMTP server; null znamená server, uživatele, heslo a protokol z konfigurace
   * @param user uživatel pro přihlášení k serveru
   * @param password heslo pro přihlášení k serveru
   * @param sender odesílatel; null znamená odesílatele z konfigurace
   * @param protocol transportní protokol
   * @return true, pokud došlo k odeslání pošty v pořádku; false, pokud dokument nemá příjemce
   * @throws Exception vyhazuje je vzniku chyby
   */
  public boolean send(DocumentFiles doc, String smtpHost, String user, String password, String sender, String protocol) throws Exception
  {
    // With no recipient the document is marked not sendable and nothing else happens;
    // configuration is not even read.
    String mailto = doc.document.getTransport("MailSender.TO");
    if (mailto == null || "".equals(mailto))
    {
      doc.document.validToSend = false;
      return false;
    }
    senderInitialize();
    // Without a host the caller's user, password and protocol are also replaced, so they count
    // only together with a host.
    if (smtpHost == null)
    { //default host
      smtpHost = this._smtpHost;
      user = this._user;
      password = this._password;
      protocol = this._transport_protocol;
    }
    if (sender == null)
    { //default sender
      sender = this._sender;
    }

    // create some properties and get the default Session
    Properties props = new Properties();
    props.put("mail.smtp.host", smtpHost);
    if ("smtps".equals(protocol))
    {
      props.put("mail.transport.protocol", "smtps");
      // The nested class is named by its binary name with '$' so JavaMail can load it.
      props.put("mail.smtps.ssl.socketFactory.class", "click2post.MailSender$DummySSLSocketFactory");
      props.put("mail.smtps.socketFactory.class", "click2post.MailSender$DummySSLSocketFactory");
    }
    Session session = Session.getInstance(props, null);

    // create a message
    MimeMessage msg = new MimeMessage(session);

    if (sender != null)
      msg.setFrom(new InternetAddress(sender));

    // Semicolons become commas, so either separator works in the recipient list; the false turns
    // off strict parsing.
    InternetAddress[] address = InternetAddress.parse(mailto.replace(';', ','), false);
    boolean nosign = "N".equals(doc.document.getTransport("Sign"));

    msg.setRecipients(Message.RecipientType.TO, address);
    // A subject in the document's transport data wins over the signed or unsigned default chosen
    // by the Sign flag.
    msg.setSubject(doc.document.getTransport("MailSender.SMTP_SUBJECT", nosign ? _subject_nosign : _subject), "UTF-8");
    // vytvor obsahovou cast
    MimeMultipart mp = new MimeMultipart();
    MimeBodyPart mbp2 = new MimeBodyPart();

    String bodyBase = doc.document.getTransport("MailSender.SMTP_BODY", nosign ? _body_nosign : _body);
    // obrázky z předchozí zprávy se nesmí přenést do této
    fileImages = null;
    textImages = null;
    // Each parser numbers its own series from 0, and the loops below give the parts Content-IDs
    // with the same numbers, so the cid links in the text find their images.
    String text = parseFileImages(parseTextImages(bodyBase));

    mbp2.setText(text, "utf-8", "html");
    mp.addBodyPart(mbp2);

    if (fileImages != null)
    {
      int imgSize = fileImages.size();

      for (int i = 0; i < imgSize; i++)
      {
        MimeBodyPart mbp3 = new MimeBodyPart();
        // The image is fetched from its URL only when the message is written out.
        URLDataSource dataSource = new URLDataSource(new URL(fileImages.get(i)));

        mbp3.setDataHandler(new DataHandler(dataSource));
        mbp3.setHeader("Content-ID", "<image" + i + ">");
        mp.addBodyPart(mbp3);
      }
    }
    if (textImages != null)
    {
      int imgSize = textImages.size();

      for (int i = 0; i < imgSize; i++)
      {
        MimeBodyPart mbp3 = new MimeBodyPart();
        TextImageSource textSource = new TextImageSource("imageX" + i, textImages.get(i));

        mbp3.setDataHandler(new DataHandler(textSource));
        mbp3.setHeader("Content-ID", "<imageX" + i + ">");
        // TextImageSource decodes the payload to raw bytes, and this header makes JavaMail encode
        // them as base64 again for the part.
        mbp3.setHeader("Content-Transfer-Encoding", "base64");
        mp.addBodyPart(mbp3);
      }
    }
    int len = doc.getCount();

    try
    {
      // pridej prilohy
      for (int i = 0; i < len; i++)
      {
        MimeBodyPart mbp1 = new MimeBodyPart();
        String aFile = doc.get(i);

        // The path is used as is for both the part's content and its file name.
        mbp1.attachFile(aFile);
        mbp1.setFileName(aFile);
        mp.addBodyPart(mbp1);
      }
      // dokonci a odesli
      msg.setContent(mp);
      // Null protocol (no argument and no configuration) falls back to plain SMTP.
      if (protocol == null)
        protocol = "smtp";
      Transport tr = session.getTransport(protocol);

      tr.connect(smtpHost, user, password);
      try
      {
        // In test mode the connection and login are still made, but the message is never sent.
        if (!App.app.testMode())
          tr.sendMessage(msg, address);
      }
      finally
      {
        // The transport is closed whether sending succeeds or throws.
        tr.close();
      }
    }
    catch (Exception e)
    {
      // The stack trace is printed and the same exception goes on to the caller.
      e.printStackTrace();
      throw e;
    }

    return true;
  }

  public String getPluginName()
  {
    return "MailSender";
  }

  public String getPluginText()
  {
    return "Poštovní klient";
  }

  /**
   * Data source giving the decoded bytes of one base64 image taken from the body text.
   */
  class TextImageSource
    implements DataSource
  {
    String name;
    String data;

    public TextImageSource(String name, String data)
    {
      this.data = data;
      this.name = name;
    }

    public InputStream getInputStream()
      throws IOException
    {
      try
      {
        // Base64 text is ASCII, so the default charset of getBytes does not change the bytes; a
        // decoding error makes this return null.
        return MimeUtility.decode(new ByteArrayInputStream(data.getBytes()), "base64");
      }
      catch (MessagingException ex)
      {
      }
      return null;
    }

    public OutputStream getOutputStream()
      throws IOException
    {
      // The source is read only; JavaMail only reads it when building the message.
      throw new UnsupportedOperationException("Not supported yet.");
    }

    public String getContentType()
    {
      return "image/*";
    }

    public String getName()
    {
      return name;
    }

  }
}
