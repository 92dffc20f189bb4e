// Stand-in for the client's report renderer PDF export: prints the data resource as indented text lines.
package graphix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType0Font;

public class EI
{
  static final String FONT="/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
  static final float SIZE=9, LEADING=11, MARGIN=40;

  PDDocument doc;     // the open multi-report file
  PDType0Font font;
  String file;
  boolean added;

  public EI()
  {
  }

  /** Writes the renderer's report alone to file. */
  public void pdfReport( Renderer r, String file )
  {
    try( PDDocument d=new PDDocument() )
    {
      render( d,PDType0Font.load( d,new File( FONT ) ),r.data );
      d.save( file );
    }
    catch( IOException e )
    {
      throw new RuntimeException( "Chyba při zápisu PDF souboru "+file+": "+e.getMessage(),e );
    }
  }

  /** Starts a multi-report file; the reports follow with pdfReportAdd, pdfReportClose writes it. */
  public void pdfReportCreate( String file )
  {
    try
    {
      doc=new PDDocument();
      font=PDType0Font.load( doc,new File( FONT ) );
      this.file=file;
      added=false;
    }
    catch( IOException e )
    {
      throw new RuntimeException( "Chyba při vytváření PDF souboru "+file+": "+e.getMessage(),e );
    }
  }

  public void pdfReportAdd( Renderer r )
  {
    if( doc==null )
      throw new IllegalStateException( "PDF soubor není otevřen (chybí pdfReportCreate)." );
    try
    {
      render( doc,font,r.data );
      added=true;
    }
    catch( IOException e )
    {
      throw new RuntimeException( "Chyba při zápisu PDF souboru "+file+": "+e.getMessage(),e );
    }
  }

  public void pdfReport( Renderer r )
  {
    pdfReportAdd( r );
  }

  /** Saves the open file unless nothingAdded is true or no report was added; closes it in any case. */
  public void pdfReportClose( boolean nothingAdded )
  {
    if( doc==null )
      return;
    try( PDDocument d=doc )
    {
      doc=null;
      if( !nothingAdded && added )
        d.save( file );
    }
    catch( IOException e )
    {
      throw new RuntimeException( "Chyba při zápisu PDF souboru "+file+": "+e.getMessage(),e );
    }
  }

  /**
   * The renderer's PDF signing is not rebuilt: this copies in to out (replacing it) unsigned;
   * pfx and password are ignored.
   */
  public static void signPDF( String in, String out, String pfx, String password )
  {
    try
    {
      Files.copy( Paths.get( in ),Paths.get( out ),StandardCopyOption.REPLACE_EXISTING );
    }
    catch( IOException e )
    {
      throw new RuntimeException( "Chyba při kopírování PDF souboru "+in+" do "+out+": "+e.getMessage(),e );
    }
  }

  /** Adds A4 pages (at least one) with the data tree as lines: a block's name, a leaf's "name = value". */
  static void render( PDDocument d, PDType0Font f, Resource data ) throws IOException
  {
    List<String> lines=new ArrayList<>();
    if( data!=null )
      lines( f,data,"",lines );
    PDPageContentStream cs=null;
    float y=0;
    for( String line : lines )
    {
      if( cs==null || y<MARGIN )
      {
        if( cs!=null )
        {
          cs.endText();
          cs.close();
        }
        cs=newPage( d,f );
        y=PDRectangle.A4.getHeight()-MARGIN;
      }
      cs.showText( line );
      cs.newLine();
      y-=LEADING;
    }
    if( cs==null )
      cs=newPage( d,f );
    cs.endText();
    cs.close();
  }

  static PDPageContentStream newPage( PDDocument d, PDType0Font f ) throws IOException
  {
    PDPage page=new PDPage( PDRectangle.A4 );
    d.addPage( page );
    PDPageContentStream cs=new PDPageContentStream( d,page );
    cs.beginText();
    cs.setFont( f,SIZE );
    cs.setLeading( LEADING );
    cs.newLineAtOffset( MARGIN,PDRectangle.A4.getHeight()-MARGIN );
    return( cs );
  }

  static void lines( PDType0Font f, Resource r, String indent, List<String> out ) throws IOException
  {
    String name=r.sName!=null ? r.sName : "";
    if( r.child!=null )
    {
      wrap( f,indent,name,out );
      for( Resource c=r.child; c!=null; c=c.next )
        lines( f,c,indent+"    ",out );
    }
    else
      wrap( f,indent,name+" = "+( r.sData!=null ? r.sData : "" ),out );
  }

  /** Splits text to the page width; control characters become spaces, characters the font lacks '?'. */
  static void wrap( PDType0Font f, String indent, String text, List<String> out ) throws IOException
  {
    float max=PDRectangle.A4.getWidth()-2*MARGIN, w0=f.getStringWidth( indent )*SIZE/1000, w=w0;
    StringBuilder sb=new StringBuilder( indent );
    for( int i=0; i<text.length(); )
    {
      int cp=text.codePointAt( i );
      i+=Character.charCount( cp );
      String c=Character.isISOControl( cp ) ? " " : new String( Character.toChars( cp ) );
      try
      {
        f.encode( c );
      }
      catch( IllegalArgumentException | IOException e )
      {
        c="?";
      }
      float cw=f.getStringWidth( c )*SIZE/1000;
      if( w+cw>max && sb.length()>indent.length() )
      {
        out.add( sb.toString() );
        sb=new StringBuilder( indent );
        w=w0;
      }
      sb.append( c );
      w+=cw;
    }
    out.add( sb.toString() );
  }
}
