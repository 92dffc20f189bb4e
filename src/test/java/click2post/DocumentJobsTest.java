/*
 * Exercises jobs 10-13 against the shared fixture from TestSupport. UBL invoices are mailed, and
 * their signed XML attachment is saved and checked. An ISDOC is encoded and its signature is
 * verified before and after an edit. DocumentFiles are zipped and unzipped, both from disk and
 * from memory. A Document tree is turned into a graphix Resource and its saved text. The invoices
 * helper gives the senders fixed rows, and verify collects what XMLSignatureVerifier prints into
 * one string for comparison.
 */
package click2post;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import graphix.Resource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;

import org.junit.Test;

/** Jobs 10-13: UBL 2.0 invoices, signature verification, document files as a zip, the resource tree. */
public class DocumentJobsTest extends TestSupport
{
  /** The rows of the invoices 2026/VF/FV/cdok. */
  static InputRows invoices( int... cdok )
  {
    // Every row has year 2026, type VF and prefix FV, and only the number comes from cdok by row
    // index, so invoices( 1 ) is the single row 2026/VF/FV/1.
    return new InputRows()
    {
      public int getRowCount() { return cdok.length; }
      public int getRok( int row ) { return 2026; }
      public String getDDok( int row ) { return "VF"; }
      public String getPrefix( int row ) { return "FV"; }
      public int getCdok( int row ) { return cdok[row]; }
    };
  }

  @Test
  public void mailsUbl2InvoiceWithIsoDates() throws Exception
  {
    JUNO_UBL2Invoice ubl=new JUNO_UBL2Invoice();
    ubl.send( invoices( 1 ),false,true );

    // Part 0 is not checked; the assertions expect the XML at index 1 and the PDF at index 2.
    Multipart mp=(Multipart) mails( 1 )[0].getContent();
    assertTrue( mp.getBodyPart( 1 ).getFileName().endsWith( ".xml" ) );
    assertTrue( mp.getBodyPart( 2 ).getFileName().endsWith( ".pdf" ) );
    ( (MimeBodyPart) mp.getBodyPart( 1 ) ).saveFile( "target/ubl.xml" );
    String xml=Files.readString( Path.of( "target/ubl.xml" ) );
    // Dates from the sample data must come out in ISO form, 2026-01-15 for issue and 2026-01-29
    // for payment due.
    assertTrue( xml,xml.contains( "<cbc:IssueDate>2026-01-15</cbc:IssueDate>" ) && xml.contains( "<cbc:PaymentDueDate>2026-01-29</cbc:PaymentDueDate>" ) );
    assertTrue( xml,xml.contains( "Odběratel Žďár a.s." ) && xml.contains( "SignatureValue>" ) && xml.contains( "xmldsig-more#rsa-sha256" ) );
    assertTrue( xml,xml.contains( "xmlns:cac=\"urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2\"" ) );
    assertEquals( "signature validation status: true\nref[0] validity status: true\n",verify( "target/ubl.xml" ) );
    // The sent list joins year, type, prefix and number with the recipient, separated by slashes.
    assertEquals( "2026/VF/FV/1/odberatel@example.com",ubl.getSentDocumentList() );

    // an element that cannot be written stops the encoding instead of leaving a shortened XML
    Document bad=App.createDocument( "Invoice" );
    bad.set( "cbc:Note","x" );
    bad.set( "cbc:Bad Name","y" );
    bad.setTransport( "Sign","N" );
    try
    {
      // An element name with a space cannot be created in DOM, so encode is expected to throw
      // DOMException; reaching fail means the name was written or skipped.
      new UBL2InvoiceEncoder().encode( bad );
      fail( "encoded an invalid element" );
    }
    catch( org.w3c.dom.DOMException e )
    {
    }
  }

  /** What verify prints, then "thrown: " and the message of what it throws. */
  static String verify( String file ) throws Exception
  {
    PrintStream out=System.out;
    ByteArrayOutputStream buffer=new ByteArrayOutputStream();
    // A UTF-8 PrintStream with autoflush lets the buffer be decoded with the same charset at the
    // end.
    System.setOut( new PrintStream( buffer,true,"UTF-8" ) );
    try
    {
      XMLSignatureVerifier.verify( file );
    }
    catch( Exception e )
    {
      // This runs while the buffer is still installed, so the thrown message lands after whatever
      // verify printed before failing.
      System.out.println( "thrown: "+e.getMessage() );
    }
    finally
    {
      // Restoring in finally keeps later output on the real console even when verify throws
      // something that is not an Exception.
      System.setOut( out );
    }
    return buffer.toString( "UTF-8" );
  }

  @Test
  public void verifiesSignedIsdocAndDetectsAChange() throws Exception
  {
    DocumentFiles files=App.app.encode( new JUNO_ISDOCInvoice().createDocument( 2026,"VF","FV",1 ) );
    Path isdoc=Path.of( files.get( 0 ) );
    // Encoding returns the ISDOC as file 0 and a non-empty file 1, and it also writes out.res
    // under the output path.
    assertTrue( isdoc.toString().endsWith( ".isdoc" ) && new File( files.get( 1 ) ).length()>0 && new File( App.outputPath+"out.res" ).exists() );
    assertEquals( "signature validation status: true\nref[0] validity status: true\n",verify( isdoc.toString() ) );
    assertTrue( Files.readString( isdoc ).contains( "xmldsig-more#rsa-sha256" ) );

    // Changing signed text breaks the digest of reference 0, so verify prints the false status and
    // then throws with the message Signature failed.
    Files.writeString( isdoc,Files.readString( isdoc ).replace( "Vzorová účetní","Falešná účetní" ) );
    assertTrue( verify( isdoc.toString() ).endsWith( "ref[0] validity status: false\nthrown: Signature failed\n" ) );
  }

  @Test
  public void zipsDocumentFilesAndUnzipsThemBack() throws Exception
  {
    Path a=Files.writeString( Path.of( "target/a.isdoc" ),"<Invoice/>" ), b=Files.write( Path.of( "target/b.pdf" ),new byte[]{ 1,2,3 } );
    // Passing a null document is enough for files that are only zipped and unzipped.
    DocumentFiles files=new DocumentFiles( null );
    files.add( a.toString() );
    files.add( b.toString() );
    files.zip( "target/doc.zip" );

    DocumentFiles back=new DocumentFiles( null );
    back.unzip( "target/doc.zip" );
    assertEquals( 2,back.getCount() );
    // Entries keep the paths they were added with, in the same order.
    assertEquals( "target/b.pdf",back.get( 1 ) );
    assertArrayEquals( "<Invoice/>".getBytes(),back.getData( 0 ) );
    // The lookup by name parts in different letter case still finds the PDF's data.
    assertArrayEquals( new byte[]{ 1,2,3 },back.getData( back.get( "B.","PDF" ) ) );

    DocumentFiles mem=new DocumentFiles( null );
    // Entries added with bytes stay in memory and can be read back before any zip is written.
    mem.add( "a.txt","prvni".getBytes( "UTF-8" ) );
    mem.add( "b.txt","druhy".getBytes( "UTF-8" ) );
    assertEquals( "prvni",new String( mem.getData( 0 ),"UTF-8" ) );
    assertEquals( "druhy",new String( mem.getData( 1 ),"UTF-8" ) );
    mem.zip( "target/mem.zip" );
    // Unzipping into back a second time still gives exactly two entries, so the earlier ones are
    // replaced, not appended.
    back.unzip( "target/mem.zip" );
    assertEquals( 2,back.getCount() );
    assertEquals( "a.txt",back.get( 0 ) );
    assertEquals( "b.txt",back.get( 1 ) );
    assertArrayEquals( "prvni".getBytes( "UTF-8" ),back.getData( 0 ) );
    assertArrayEquals( "druhy".getBytes( "UTF-8" ),back.getData( 1 ) );
  }

  @Test
  public void documentTreeBecomesResourceAndText()
  {
    Document doc=new Document( "Invoice" );
    doc.set( "ID","7" );
    doc.add( "Line","a" );
    doc.add( "Line","b" );
    doc.set( "Party|Name","Žďár" );
    doc.setAttribute( "version","5.3" );
    Resource res=doc.getGraphixResource();
    // Both Line values end up under one Line node, and the path lookup returns b, the last one
    // added.
    assertEquals( "b",res.get( "Invoice|Line|Line" ) );
    // In the saved text b comes before a, children are tab-indented inside braces, and the version
    // attribute appears as an ordinary key after Party.
    assertEquals( "Invoice{\n\tID=7\n\tLine{\n\t\tLine=b\n\t\tLine=a\n\t}\n\tParty{\n\t\tName=Žďár\n\t}\n\tversion=5.3\n}\n",
      Document.saveResource( res.child,new StringBuffer() ).toString() );
  }
}
