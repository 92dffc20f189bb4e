// Stand-in for the ERP client's start: the main window with the invoice browse, from which the
// Click2POST forms and an invoice's document form open. Loads the sample data into a new database.
package freelance;

import fastx.FastXSql;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import juno.cDokBrowse;
import juno.cDokBrowseEval;
import juno.cDokForm;

public class Client
{
  public static void main( String[] args ) throws Exception
  {
    try( Statement st=FastXSql.connection().createStatement() )
    {
      ResultSet rs=st.executeQuery( "SELECT COUNT(*) FROM REGDPH" );
      if( rs.next() && rs.getInt( 1 )==0 ) st.execute( "RUNSCRIPT FROM 'classpath:/sample-data.sql' CHARSET 'UTF-8'" );
    }
    SwingUtilities.invokeLater( Client::show );
  }

  static void show()
  {
    cDokBrowse dokBrowse=new cDokBrowse();
    JPanel buttons=new JPanel( new FlowLayout( FlowLayout.LEFT ) );
    JButton send=new JButton( "Click2POST..." ), open=new JButton( "Otevřít doklad" ), df=new JButton( "Import přijaté faktury ISDOC..." );
    send.addActionListener( e -> {
      cDokBrowseEval.click2postSource=dokBrowse;
      cWFXForm.open( "Click2POST" );
    } );
    open.addActionListener( e -> {
      int row=dokBrowse.browse.table.getSelectedRow();
      if( row<0 ) return;
      cDokForm form=new cDokForm( "FA" );
      form.refreshWithCondition( "ROK=? AND DDOK=? AND PREFIX=? AND CDOK=?",dokBrowse.browse.getNamedColText( row,"ROK" ),
        dokBrowse.browse.getNamedColText( row,"DDOK" ),dokBrowse.browse.getNamedColText( row,"PREFIX" ),dokBrowse.browse.getNamedColText( row,"CDOK" ) );
      form.window.setVisible( true );
    } );
    df.addActionListener( e -> cWFXForm.open( "Click2POST_DF" ) );
    buttons.add( send );
    buttons.add( open );
    buttons.add( df );
    cApplet.frame=new JFrame( "Vydané faktury" );
    cApplet.frame.getContentPane().add( dokBrowse.browse,BorderLayout.CENTER );
    cApplet.frame.getContentPane().add( buttons,BorderLayout.SOUTH );
    cApplet.frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
    cApplet.frame.pack();
    cApplet.frame.setVisible( true );
  }
}
