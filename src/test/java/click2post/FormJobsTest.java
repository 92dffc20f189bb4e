/*
 * Covers the signing-certificate dialog and the import of a received ISDOC. The certificate is
 * installed from a PFX chosen in the file chooser, and its subject is shown in a message box. An
 * ISDOC made by the real send job is saved to disk, imported into the Click2POST_DF form and then
 * passed on to a received-invoice form. The file chooser and the message boxes are answered by
 * TestSupport through chooserFile and messages.
 */
package click2post;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import freelance.cBrowse;
import freelance.cWFXForm;

import java.io.File;
import java.nio.file.Files;

import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;
import javax.swing.JTextField;

import org.junit.Test;

/** Jobs 5-6 (the signing certificate) and 8-9 (import of a received ISDOC into a DF form). */
public class FormJobsTest extends TestSupport
{
  @Test
  public void installsCertificateAndShowsItsSubject() throws Exception
  {
    File installed=new File( App.certsPath+"signing.pfx" );
    // Deleting first means the byte comparison can only pass if the install button wrote the file.
    installed.delete();
    chooserFile=PFX.getAbsoluteFile();
    new CertDlg().inst.doClick();
    assertArrayEquals( Files.readAllBytes( PFX.toPath() ),Files.readAllBytes( installed.toPath() ) );

    new CertDlg().show.doClick();
    waitForEvents();
    // The subject parts are expected in the message text joined by HTML line breaks.
    assertTrue( messages.toString(),messages.get( 0 ).contains( "CN=Test Signer<br>O=Click2POST Test<br>C=CZ" ) );
  }

  @Test
  public void importsSentIsdocAndCreatesReceivedInvoice() throws Exception
  {
    // This partner has the company ID and name of the sending party, so the import is expected to
    // resolve PARTNER to D001.
    sql( "INSERT INTO NZA46 (KOD,NAZEV,ICO) VALUES ('D001','Vzorová účetní s.r.o.','12345678')" );
    SendJobsTest.press( SendJobsTest.formOnBrowse( 0 ),"PB_RUN" );
    // Attachment 1 of the sent mail is the ISDOC; it is saved where the next file chooser will
    // point.
    MimeBodyPart isdoc=(MimeBodyPart) ( (Multipart) mails( 1 )[0].getContent() ).getBodyPart( 1 );
    chooserFile=new File( "target/received.isdoc" ).getAbsoluteFile();
    isdoc.saveFile( chooserFile );

    cWFXForm form=cWFXForm.open( "Click2POST_DF" );
    SendJobsTest.press( form,"PB_ISDOC" );
    assertEquals( "Hotovo.",consoleText( form ).trim() );
    assertEquals( "15.01.2026",form.getText( "DAT_VYS" ) );
    assertEquals( "29.01.2026",form.getText( "DAT_SPLA" ) );
    assertEquals( "Převodním příkazem",form.getText( "ZPUS_UHR" ) );
    assertEquals( "D001",form.getText( "PARTNER" ) );
    assertEquals( "123456789/0800",form.getText( "BAN_SPOJ" ) );
    assertEquals( "700.0",form.getText( "ZDPH1" ) );
    assertEquals( "1200.0",form.getText( "ZDPH2" ) );
    assertEquals( "252.0",form.getText( "DDPH2" ) );
    assertEquals( "1452.0",form.getText( "CELK2" ) );
    // No zero-rate total is filled, so that field stays null.
    assertEquals( null,form.getText( "CELK0" ) );
    assertEquals( 2,( (cBrowse) form.getControl( "DETAIL" ) ).totalRows() );

    // The received-invoice form opened by this button must carry over the header amounts, the
    // payment text and both detail rows.
    SendJobsTest.press( form,"PB_DF" );
    assertEquals( "1200.0",( (JTextField) control( "Přijatá faktura","ZDPH2" ) ).getText() );
    assertEquals( "Převodním příkazem",( (JTextField) control( "Přijatá faktura","ZPUS_UHR" ) ).getText() );
    cBrowse rows=(cBrowse) control( "Přijatá faktura","FA12" );
    assertEquals( 2,rows.totalRows() );
    assertTrue( rows.getNamedColText( 0,"TEXT" )+rows.getNamedColText( 1,"TEXT" ),
      ( rows.getNamedColText( 0,"TEXT" )+rows.getNamedColText( 1,"TEXT" ) ).contains( "Kancelářský papír A4" ) );
  }
}
