/*
 * Drives graphix PDF rendering without a window: it builds a renderer over an empty template and
 * data resource, loads report resources from the server and writes PDFs through a lazily created
 * EI, optionally signed. The graphix.App callbacks that would need a user answer with null, false
 * or nothing. pdfReportCreate must come before pdfReportAdd and pdfReportClose, which use the EI
 * it creates.
 */
package click2post;

import fastx.FastX;

import freelance.cApplet;

import graphix.EI;
import graphix.Renderer;
import graphix.Resource;

import java.awt.event.MouseListener;
import java.net.URL;

/**
 * Okrojena verze Renderer, jen to, co se hodi pro tvorbu PDF.
 */
public class GraphixRenderer extends Renderer implements graphix.App
{
  private GraphixRenderer( Resource src )
  {
    super( src );
    
    // Only the first instance becomes the global Renderer.app; later ones leave it unchanged.
    if( Renderer.app==null )
      Renderer.app=this;
  }
  
  public static GraphixRenderer create()
  {
    // The root gets a "template" child, used as the renderer's source, and an empty "data"
    // sibling.
    Resource root=new Resource();
    Resource src=root.addChild( "template", "", root );
    root.addChild( "data", "", root );

    return( new GraphixRenderer( src ) );
  }

  /************************************************************************************************************  
   Tvorba pdf pomoci Resource metody GraphixRenderer instance.
  ************************************************************************************************************/
  
  EI ei;
  /**
   * Renders from the first child of report. ei is created once and reused by later calls.
   */
  public void processData( Resource report, Resource data, String output_file, String signer, String password )
  {
    reinitialize( report.child, data );

    if( ei==null )
      ei=new EI();

    if( signer!=null )
    {
      // With a signer, the unsigned PDF goes to temp.pdf in the working directory and the signed
      // copy to output_file.
      ei.pdfReport( this,"temp.pdf" );
      EI.signPDF( "temp.pdf", output_file, signer, password );
    }
    else
      ei.pdfReport( this,output_file );
  }
  
  public static Resource resourceFileLoad( String fname )
  {
    try
    {
      String param=FastX.param( "Data", "../reports/"+fname );
      String sres=cApplet.fastX().fastxNoCompressed( "dl", param );
  
      char[] buffer=sres.toCharArray();
      Resource root=new Resource();

      Resource.load( root, buffer, buffer.length, 0 );
      // A load that yields no child counts as failure, as does any exception, and both return
      // null.
      if( root.child!=null )
        return( root );
    }
    catch( Exception e )
    { 
    }

    return( null );
  }

  @Override
  public String openFileDlg( String pomocna, String exts, boolean autocomplete )
  {
    // Its arguments are ignored; it always passes "pdf" and true.
    return( cApplet.openFileDlg( "pdf",true ) );
  }

  @Override
  public boolean yesNoText( String message )
  {
    return( false );
  }

  @Override
  public void errText( String error )
  {
  }
  
  @Override
  public void pdfReport()
  {
    // Needs ei from an earlier processData or pdfReportCreate, since this method does not create
    // it.
    ei.pdfReport( this );
  }

  @Override
  public String inputChoice( String message, String options )
  {
    return( null );
  }

  @Override
  public URL getURL( String filename )
  {
    try
    {
      URL url;
      // The "http" test also covers https; any other name is appended as plain text to the server
      // path.
      if( filename.startsWith( "http" ) || filename.startsWith( "file://" ) )
      {
        url=new URL( filename );
      }
      else
      {
        url=new URL( cApplet.fastX().serverPath()+filename );
      }
      return( url );
    }
    catch( Exception e )
    {
      System.out.println( e );
      return( null );
    }
  }

  @Override
  public void saveData( String filename, String ext, StringBuffer sb )
  {
  }
  
  @Override
  public Resource fetchResourceLibrary( String name )
  {
    return( null );
  }
  
  @Override
  public void executeScript( String[] source, Object[] runtime, String script_name )
  {
  }

  @Override
  public String open()
  {
    return( null );
  }

  /**
   * Zahaji tvorbu pdf reportu do zadaneho souboru.
   * @param filename 
   */
  @Override
  public void pdfReportCreate( String filename )
  {
    if( ei==null )
      ei=new EI();
    ei.pdfReportCreate( filename );
  }

  @Override
  public void pdfReportAdd()
  {
    ei.pdfReportAdd( this );
  }

  @Override
  public void pdfReportClose( boolean nothingAdded )
  {
    ei.pdfReportClose( nothingAdded );
  }

  @Override
  public MouseListener getActionHandler( Renderer renderer )
  {
    throw new UnsupportedOperationException( "Not supported yet." );
  }
}
