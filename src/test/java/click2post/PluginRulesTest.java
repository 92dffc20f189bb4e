/*
 * Tests the rules and error paths under the jobs. MailSender is checked for a missing recipient,
 * inline body images and required settings. App is checked for sender order, exception reporting
 * and encoder lookup. The template fallback, the ISDOC decoder's choice of file, and the date,
 * number and SQL helpers are also covered. Senders are replaced by Recorder, which logs each call
 * into a shared list so the order of calls can be asserted. Files are written under target/rules
 * and wrapped in DocumentFiles by the helpers.
 */
package click2post;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;

import org.junit.Test;

/** The rules and error paths the jobs rest on: MailSender, App's plugin lookup and helpers, templates, the ISDOC decoder. */
public class PluginRulesTest extends TestSupport
{
  /** A small file in target/ with the given content. */
  static String file( String name, String content ) throws Exception
  {
    File f=new File( "target/rules/"+name );
    // The folder may not exist yet on a fresh build, so it is created before writing.
    f.getParentFile().mkdirs();
    Files.writeString( f.toPath(),content );
    return f.getPath();
  }

  static DocumentFiles files( Document doc, String... paths )
  {
    DocumentFiles files=new DocumentFiles( doc );
    for( String p : paths ) files.add( p );
    return files;
  }

  static DocumentFiles mailFiles( String to ) throws Exception
  {
    Document doc=new Document( "Invoice" );
    // The recipient travels as transport setting MailSender.TO, which is the only thing the tests
    // below vary.
    doc.setTransport( "MailSender.TO",to );
    return files( doc,file( "a.txt","příloha" ) );
  }

  @Test
  public void mailWithoutRecipientIsNotSentAndMarksTheDocument() throws Exception
  {
    // With the host missing, any attempt to reach the mail settings would fail, so a plain false
    // proves the sender stops earlier.
    sql( "UPDATE C2P_SETUP SET SMTP_HOST=NULL" ); // would throw if the sender got as far as its settings
    // A new App picks up the changed setup row before the sender runs.
    new App();
    // Both null and an empty recipient must be treated as missing.
    for( String to : new String[]{ null,"" } )
    {
      DocumentFiles files=mailFiles( to );
      assertFalse( new MailSender().send( files ) );
      assertFalse( files.document.validToSend );
    }
    assertEquals( 0,smtp.getReceivedMessages().length );
  }

  @Test
  public void bodyImagesBecomeInlineParts() throws Exception
  {
    byte[] png={ (byte) 0x89,'P','N','G',1,2,3 }, text={ 9,8,7,6,5 };
    File pngFile=new File( "target/rules/p.png" );
    pngFile.getParentFile().mkdirs();
    Files.write( pngFile.toPath(),png );
    DocumentFiles files=mailFiles( "prijemce@example.com" );
    // The body holds one image given as an @img reference to a file URI and one given inline as
    // base64 data.
    files.document.setTransport( "MailSender.SMTP_BODY","<img src=\"@img["+pngFile.getAbsoluteFile().toURI()+"]\"><img src=\"data:image/*;base64,"
      +Base64.getEncoder().encodeToString( text )+"\">" );
    assertTrue( new MailSender().send( files ) );

    Multipart mp=(Multipart) mails( 1 )[0].getContent();
    String body=(String) mp.getBodyPart( 0 ).getContent();
    // File images become cid:image0 and inline data becomes cid:imageX0, and no base64 text may
    // stay in the body.
    assertTrue( body,body.contains( "src=\"cid:image0\"" ) && body.contains( "src=\"cid:imageX0\"" ) && !body.contains( "base64" ) );
    assertArrayEquals( png,part( mp,"<image0>" ) );
    assertArrayEquals( text,part( mp,"<imageX0>" ) );
  }

  static byte[] part( Multipart mp, String contentId ) throws Exception
  {
    for( int i=0; i<mp.getCount(); i++ )
    {
      MimeBodyPart p=(MimeBodyPart) mp.getBodyPart( i );
      // Content IDs are compared with their angle brackets, as the parts carry them.
      if( contentId.equals( p.getContentID() ) ) return p.getInputStream().readAllBytes();
    }
    throw new AssertionError( "no part "+contentId );
  }

  @Test
  public void missingRequiredMailSettingThrows() throws Exception
  {
    sql( "UPDATE C2P_SETUP SET SMTP_SENDER=NULL" );
    // With only the sender missing its message is reported; with the host missing as well, the
    // host message wins, so the host is checked first.
    assertSendFails( "Povinný parametr MailSender.SMTP_SENDER není nastaven." );
    sql( "UPDATE C2P_SETUP SET SMTP_HOST=NULL" );
    assertSendFails( "Povinný parametr MailSender.SMTP_HOST není nastaven." );
  }

  static void assertSendFails( String message ) throws Exception
  {
    // A new App rereads the setup after the SQL change.
    new App();
    try
    {
      new MailSender().send( mailFiles( "prijemce@example.com" ) );
      fail( "no exception" );
    }
    catch( RuntimeException e )
    {
      assertEquals( message,e.getMessage() );
    }
  }

  /** A sender that records its calls in log and answers result, or throws when result is null. */
  static class Recorder implements DocumentSender
  {
    final String name;
    final List<String> log;
    /**
     * Not final, so a test can switch the answer between sends.
     */
    Boolean result;

    Recorder( String name, Boolean result, List<String> log )
    {
      this.name=name;
      this.result=result;
      this.log=log;
    }

    public boolean send( DocumentFiles doc )
    {
      log.add( name );
      // A null result stands for a sender that fails with an exception rather than a false answer.
      if( result==null ) throw new IllegalStateException( "porucha "+name );
      return result;
    }

    public String getPluginName() { return name; }

    public String getPluginText() { return name; }
  }

  @Test
  public void appSendTriesTheNamedSenderFirstThenTheOthers() throws Exception
  {
    List<String> log=new ArrayList<String>();
    Recorder a=new Recorder( "A",true,log ), b=new Recorder( "B",false,log );
    App.app.documentSenders.add( a );
    App.app.documentSenders.add( b );

    String path=file( "s.txt","x" );
    // The named sender is tried first; when it fails, the loop over all senders tries it again,
    // and one success makes the call return true.
    assertTrue( App.app.send( files( new Document( "Invoice" ),path ),"B" ) );
    assertEquals( "[B, A, B]",log.toString() ); // B failed, so the loop tries it again
    // After a send the added file is gone from disk.
    assertFalse( new File( path ).exists() );

    log.clear();
    assertTrue( App.app.send( files( new Document( "Invoice" ),file( "s.txt","x" ) ),"A" ) );
    // After the named sender succeeds, the loop skips it but still calls the others.
    assertEquals( "[A, B]",log.toString() ); // A succeeded, so not again

    log.clear();
    a.result=false;
    assertFalse( App.app.send( files( new Document( "Invoice" ),file( "s.txt","x" ) ),"A" ) );
    // With every sender failing, the named one is called twice and the result is false.
    assertEquals( "[A, A, B]",log.toString() );
  }

  @Test
  public void appSendReportsAnExceptionAndKeepsEarlierSuccess() throws Exception
  {
    List<String> log=new ArrayList<String>();
    App.app.documentSenders.add( new Recorder( "A",true,log ) );
    App.app.documentSenders.add( new Recorder( "B",null,log ) );

    String path=file( "e.txt","x" );
    // B's exception does not undo A's success: the call returns true and reports the error text in
    // a message box.
    assertTrue( App.app.send( files( new Document( "Invoice" ),path ),null ) );
    assertEquals( "[A, B]",log.toString() );
    assertTrue( messages.toString(),messages.contains( "Chyba při odesílání zprávy, porucha B" ) );
    assertFalse( new File( path ).exists() );
  }

  @Test
  public void encoderIsChosenByExactNameOrDefaultsToTheFirst() throws Exception
  {
    Document doc=new Document( "Invoice" );
    // Without a DocumentEncoder setting the first registered encoder is returned.
    assertSame( App.app.documentEncoders.get( 0 ),App.app.getDocumentEncoder( doc ) );
    assertEquals( "UBL2InvoiceEncoder",App.app.getDocumentEncoder( doc ).getPluginName() );
    doc.setTransport( "DocumentEncoder","ISDOCInvoiceEncoder" );
    assertSame( App.app.documentEncoders.get( 1 ),App.app.getDocumentEncoder( doc ) );
    doc.setTransport( "DocumentEncoder","ISDOC" );
    // Only an exact plugin name matches; the partial name ISDOC finds nothing.
    assertNull( App.app.getDocumentEncoder( doc ) );
  }

  @Test
  public void missingTemplateFallsBackToTheDefault() throws Exception
  {
    // An existing template resolves to its .report file without any message.
    assertEquals( "invoice_isdoc.report",JUNO_UBL2Invoice.getTemplatePath( "invoice_isdoc" ) );
    assertTrue( messages.toString(),messages.isEmpty() );
    // A missing template falls back to invoice.report and shows a message naming it.
    assertEquals( "invoice.report",JUNO_UBL2Invoice.getTemplatePath( "invoice_neni" ) );
    assertEquals( "[Šablona invoice_neni neexistuje, použita implicitní.]",messages.toString() );
  }

  @Test
  public void decoderPrefersIsdocOverXml() throws Exception
  {
    // The XML declaration and a comment come before the root, and the decoder must skip them.
    String isdoc=file( "d.isdoc","<?xml version=\"1.0\"?><!-- c --><Invoice version=\"6.0.1\"><ID>ISDOC-1</ID>"
      +"<AccountingSupplierParty><Name>Dodavatel</Name></AccountingSupplierParty></Invoice>" );
    String xml=file( "d.xml","<Invoice><ID>XML-1</ID></Invoice>" );
    String pdf=file( "d.pdf","%PDF" );
    ISDOCInvoiceDecoder decoder=new ISDOCInvoiceDecoder();

    // With an .isdoc, an .xml and a .pdf in the files, the ISDOC is decoded and its root version
    // attribute becomes a readable value.
    Document doc=decoder.decode( files( new Document( "x" ),isdoc,xml,pdf ) );
    assertEquals( "Invoice",doc.getName() );
    assertEquals( "ISDOC-1",doc.get( "ID" ) );
    assertEquals( "Dodavatel",doc.get( "AccountingSupplierParty|Name" ) );
    assertEquals( "6.0.1",doc.get( "version" ) );
    assertEquals( "XML-1",decoder.decode( files( new Document( "x" ),pdf,xml ) ).get( "ID" ) );
    // With only the PDF there is nothing to decode and the result is null.
    assertNull( decoder.decode( files( new Document( "x" ),pdf ) ) );
  }

  /**
   * A functional interface is needed because the helpers throw the checked ParseException.
   */
  interface DateFn { String apply( String s ) throws Exception; }

  @Test
  public void dateHelpers() throws Exception
  {
    DateFn[] fns={ App::getDateString,App::getDateTimeString,App::getISODateString,App::getISODateTimeString };
    // Each case lists the input, the expected result, and an input in the output's own form, which
    // must be rejected.
    String[][] cases={ // input, result, input in the other form
      { "2026-03-07","07.03.2026","07.03.2026" },
      { "2026-03-07","07.03.2026 00:00","07.03.2026" },
      { "07.03.2026","2026-03-07","2026-03-07" },
      { "07.03.2026","2026-03-07 00:00","2026-03-07" } };
    for( int i=0; i<fns.length; i++ )
    {
      // The ISO form is turned into the dotted form and back, and the time variants add 00:00.
      assertEquals( cases[i][1],fns[i].apply( cases[i][0] ) );
      // Empty and null inputs give an empty string, not an error.
      assertEquals( "",fns[i].apply( "" ) );
      assertEquals( "",fns[i].apply( null ) );
      try
      {
        fns[i].apply( cases[i][2] );
        fail( "parsed "+cases[i][2] );
      }
      catch( ParseException expected )
      {
      }
    }
  }

  @Test
  public void numberAndSqlHelpers()
  {
    // Numbers are padded to at least two digits.
    assertEquals( "09",App.num2zs( 9 ) );
    assertEquals( "10",App.num2zs( 10 ) );
    assertEquals( "NULL",App.string2sql( null ) );
    assertEquals( "NULL",App.string2sql( "" ) );
    // null and the empty string both give the SQL keyword NULL, and apostrophes are doubled inside
    // quotes.
    assertEquals( "'it''s'",App.string2sql( "it's" ) );
  }
}
