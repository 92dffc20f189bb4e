// Stand-in for the ERP client's document browse: the issued invoices of FA01 in a grid.
package juno;

import fastx.FastXSql;

import freelance.cApplet;
import freelance.cBrowse;

import java.sql.ResultSet;
import java.sql.Statement;

public class cDokBrowse
{
  static final String[] COLUMNS={ "ROK","DDOK","PREFIX","CDOK","PARTNER","KC","C2P_VF_EMAIL" };
  public cBrowse browse=new cBrowse( COLUMNS );

  public cDokBrowse()
  {
    try( Statement st=FastXSql.connection().createStatement() )
    {
      ResultSet rs=st.executeQuery( "SELECT "+String.join( ",",COLUMNS )+" FROM FA01 ORDER BY ROK,DDOK,PREFIX,CDOK" );
      while( rs.next() )
      {
        browse.addRow();
        for( String col : COLUMNS ) browse.setNamedColText( col,rs.getString( col ) );
      }
    }
    catch( Exception e )
    {
      cApplet.errText( e.getMessage() );
    }
  }
}
