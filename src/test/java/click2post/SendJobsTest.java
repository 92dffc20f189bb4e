/*
 * Drives the Click2POST form through its buttons as a user would, then checks the mails GreenMail
 * received, the print PDF and the form's console. formOnBrowse selects invoice rows in a browse
 * and passes that browse to the form through a static field before the form opens. press clicks a
 * button and waits for the event queue and any modal dialogs. Senders, prints and previews are
 * checked against invoice 1 with an address, invoice 3 without one, and invoice 2 opened in its
 * own form.
 */
package click2post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import freelance.cCheckBox;
import freelance.cWFXForm;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.swing.JButton;

import juno.cDokBrowse;
import juno.cDokBrowseEval;
import juno.cDokForm;

import org.junit.Test;

/** Jobs 1-4 and 7: the Click2POST form sends, prints and previews. */
public class SendJobsTest extends TestSupport
{
  /** Opens the Click2POST form on the browse with the given invoice rows selected. */
  static cWFXForm formOnBrowse( int... rows )
  {
    cDokBrowse browse=new cDokBrowse();
    for( int row : rows ) browse.browse.table.addRowSelectionInterval( row,row );
    // The form reads its source browse from this static field, so it must be set before the form
    // is created.
    cDokBrowseEval.click2postSource=browse;
    return new cWFXForm( "Click2POST" );
  }

  static void press( cWFXForm form, String button ) throws Exception
  {
    ( (JButton) form.getControl( button ) ).doClick();
    // Waiting lets the send job and its dialogs finish before the test looks at mails or files.
    waitForEvents();
  }

  static List<String> attachments( MimeMessage message ) throws Exception
  {
    List<String> names=new ArrayList<String>();
    Multipart mp=(Multipart) message.getContent();
    for( int i=0; i<mp.getCount(); i++ )
      if( Part.ATTACHMENT.equalsIgnoreCase( mp.getBodyPart( i ).getDisposition() ) ) names.add( mp.getBodyPart( i ).getFileName() );
    return names;
  }

  @Test
  public void sendsBrowseSelectionAndPrintsTheInvoiceWithoutAddress() throws Exception
  {
    // Row 0 is invoice 1, which has a mail address, and row 2 is invoice 3, which has none, so one
    // is mailed and the other printed.
    cWFXForm form=formOnBrowse( 0,2 );
    press( form,"PB_RUN" );

    MimeMessage[] mails=mails( 1 );
    assertEquals( 1,mails.length );
    assertEquals( "odberatel@example.com",mails[0].getAllRecipients()[0].toString() );
    assertEquals( "faktury@example.com",mails[0].getFrom()[0].toString() );
    List<String> names=attachments( mails[0] );
    // The attachments are expected in order: the ISDOC first, then the PDF.
    assertTrue( names.toString(),names.size()==2 && names.get( 0 ).endsWith( ".isdoc" ) && names.get( 1 ).endsWith( ".pdf" ) );
    assertTrue( PRINT.length()>0 );
    String console=consoleText( form );
    assertTrue( console,console.contains( "Faktura 2026/VF/FV/1" ) && console.contains( "odesláno" ) );
    assertTrue( console,console.contains( "Faktura 2026/VF/FV/3" ) && console.contains( "zařazeno do tisku" ) );
  }

  @Test
  public void sendsTheInvoiceOpenInItsForm() throws Exception
  {
    cDokForm invoice=new cDokForm( "FA" );
    invoice.refreshWithCondition( "ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?",2026,"VF","FV",2 );
    // The invoice form's button opens the Click2POST dialog, whose run button is then found by
    // window title.
    press( invoice,"PB_C2P" );
    ( (JButton) control( "Click2POST - elektronické odeslání faktur","PB_RUN" ) ).doClick();
    waitForEvents();

    MimeMessage[] mails=mails( 1 );
    assertEquals( 1,mails.length );
    assertEquals( "nakup@example.org",mails[0].getAllRecipients()[0].toString() );
    // Only invoice 2 is sent, so no print file is created.
    assertFalse( PRINT.exists() );
  }

  @Test
  public void printAllSendsNothingAndPrintsEverything() throws Exception
  {
    cWFXForm form=formOnBrowse( 0,1 );
    ( (cCheckBox) form.getControl( "PRINT" ) ).setState( true );
    press( form,"PB_RUN" );

    assertEquals( 0,mails( 1 ).length );
    assertTrue( PRINT.length()>0 );
  }

  @Test
  public void previewOpensTheLastPrint() throws Exception
  {
    // The preview is opened by an external program that writes the path it got into the file named
    // by EXPLORER_LOG.
    File log=new File( System.getenv( "EXPLORER_LOG" ) );
    log.delete();
    press( formOnBrowse(),"PB_PREV" );
    // Polls up to 50 × 100 ms, about five seconds, because the program runs outside the event
    // queue.
    for( int i=0; i<50 && !log.exists(); i++ ) Thread.sleep( 100 );
    assertEquals( "Click2POST/Click2Post.pdf",Files.readString( log.toPath() ).trim() );
  }

  @Test
  public void mailSettingSavedInTheFormIsUsed() throws Exception
  {
    cWFXForm form=formOnBrowse( 0 );
    // A sender address typed into the form must override the one in the setup row.
    form.setText( "SMTP_SENDER","obchod@example.net" );
    press( form,"PB_RUN" );

    assertEquals( "obchod@example.net",mails( 1 )[0].getFrom()[0].toString() );
  }
}
