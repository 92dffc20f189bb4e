// Stand-in for the ERP client's applet services (static helpers, dialogs, database and server access).
package freelance;

import fastx.FastX;
import fastx.FastXSql;

import java.awt.Window;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class cApplet
{
  static JFrame frame;
  static FastX fastX=new FastX();
  static cApplet instance=new cApplet();
  String input;

  public static FastXSql sql() { return new FastXSql(); }

  public static FastX fastX() { return fastX; }

  public static JFrame frame() { return frame; }

  public static cApplet instance() { return instance; }

  public static void center( Window w ) { w.setLocationRelativeTo( frame ); }

  public static void errText( String message )
  {
    System.err.println( message );
    JOptionPane.showMessageDialog( frame,message,"Chyba",JOptionPane.ERROR_MESSAGE );
  }

  public static void okBox( String html, String title )
  {
    JOptionPane.showMessageDialog( frame,"<html>"+html+"</html>",title,JOptionPane.INFORMATION_MESSAGE );
  }

  /** A file chooser for files with the extension ext; the chosen path, or null when cancelled. */
  public static String openFileDlg( String ext, boolean save )
  {
    JFileChooser fc=new JFileChooser( new File( "." ) );
    fc.setFileFilter( new FileNameExtensionFilter( "*."+ext,ext ) );
    int res=save ? fc.showSaveDialog( frame ) : fc.showOpenDialog( frame );
    return res==JFileChooser.APPROVE_OPTION ? fc.getSelectedFile().getPath() : null;
  }

  /** Prompts for a text; false when cancelled, the text then comes from inputString(). */
  public boolean inputBox( String title, String name )
  {
    input=JOptionPane.showInputDialog( frame,name,title,JOptionPane.QUESTION_MESSAGE );
    return input!=null;
  }

  public String inputString() { return input; }

  /** A host parameter, from the stand-in's table HOST_PARAM; null when not set. */
  public static String getDBParamText( String name )
  {
    try( PreparedStatement ps=FastXSql.connection().prepareStatement( "SELECT VAL FROM HOST_PARAM WHERE NAME=?" ) )
    {
      ps.setString( 1,name );
      ResultSet rs=ps.executeQuery();
      return rs.next() ? rs.getString( 1 ) : null;
    }
    catch( Exception e )
    {
      throw new RuntimeException( e.getMessage(),e );
    }
  }

  public static String strReplace( String s, String what, String with ) { return s==null ? null : s.replace( what,with ); }

  public static boolean nullStr( String s ) { return s==null || s.length()==0; }

  public static int string2int( String s )
  {
    try { return Integer.parseInt( s.trim() ); } catch( Exception e ) { return 0; }
  }

  public static double string2double( String s )
  {
    try { return Double.parseDouble( s.trim() ); } catch( Exception e ) { return 0; }
  }

  /** The number without needless trailing zeros: 21.0 gives "21", 1.50 gives "1.5". */
  public static String double2string( double d )
  {
    return new java.math.BigDecimal( Double.toString( d ) ).stripTrailingZeros().toPlainString();
  }
}
