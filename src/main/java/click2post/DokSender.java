/*
 * Sends the documents selected in a browse, or the one open in a form, taking the source from the
 * shared cDokBrowseEval.click2postSource, and answers the InputRows queries JUNO_ISDOCInvoice
 * makes about them. send picks the source, sets the App console to the given pane, runs the
 * invoice send and reports the sent list back through fastX.
 */
package click2post;

import freelance.cApplet;
import freelance.cUniEval;

import javax.swing.JEditorPane;

import juno.cDokBrowse;
import juno.cDokBrowseEval;
import juno.cDokForm;

/**
 * Odesila doklady vybrane v prohlizeci nebo otevrene ve formulari pres Click2POST
 * a poskytuje k nim vstupni radky InputRows.
 */
public class DokSender implements InputRows
{
  cDokBrowse dokBrowse;
  cDokForm dokForm;
  int[] rows;
  
  public void send( JEditorPane pane, boolean printAll, boolean sign )
  {
    if( cDokBrowseEval.click2postSource instanceof cDokBrowse )
    {
      dokBrowse=(cDokBrowse)cDokBrowseEval.click2postSource;
      rows=dokBrowse.browse.getSelectedRows();
    }
    else if( cDokBrowseEval.click2postSource instanceof cDokForm )
      dokForm=(cDokForm)cDokBrowseEval.click2postSource;
    else
    {
      cApplet.errText( "Chybná inicializace Click2POST (reference na formulář)." );
      return;
    }
    
    new App();
    App.setConsole( pane );

    JUNO_ISDOCInvoice inv=new JUNO_ISDOCInvoice();
    inv.send( this, printAll, sign );
    
    String list=inv.getSentDocumentList();
    // The server is called only when something was sent; it gets "_act=sent" and the list through
    // the "click2post" call.
    if( !cApplet.nullStr( list ) )
    {
      cApplet.fastX().DX( "click2post",cUniEval.par( "_act", "sent" )+cUniEval.par( "list",list ) );
    }
  }
  
  @Override
  public int getRowCount()
  {
    // A form stands for one document, so index is ignored; for a browse, index counts into the
    // selected rows captured by send, not into all rows.
    if( dokForm!=null )
      return( 1 );
    else
      return( rows.length );
  }

  @Override
  public int getRok( int index )
  {
    if( dokForm!=null )
      return( cApplet.string2int( dokForm.getText( "ROK" ) ) );
    else
      return( cApplet.string2int( dokBrowse.browse.getNamedColText( rows[index],"ROK" ) ) );
  }

  @Override
  public String getDDok( int index )
  {
    if( dokForm!=null )
      return( dokForm.getText( "DDOK" ) );
    else
      return( dokBrowse.browse.getNamedColText( rows[index],"DDOK" ) );
  }
  
  @Override
  public String getPrefix( int index )
  {
    if( dokForm!=null )
      return( dokForm.getText( "PREFIX" ) );
    else
      return( dokBrowse.browse.getNamedColText( rows[index],"PREFIX" ) );
  }
  
  @Override
  public int getCdok( int index )
  {
    if( dokForm!=null )
      return( cApplet.string2int( dokForm.getText( "CDOK" ) ) );
    else
      return( cApplet.string2int( dokBrowse.browse.getNamedColText( rows[index],"CDOK" ) ) );
  }
}
