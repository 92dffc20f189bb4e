// Stand-in for the ERP client's form: named controls built from a form definition, bound to one table.
package freelance;

import fastx.FastXSql;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A definition (classpath forms/NAME.form) has header lines key=value (title, table, eval) and one
 * line per control: "text|check|button NAME label", "html NAME" or "grid NAME COL1,COL2,...".
 */
public class cForm
{
  public JFrame window;
  String table, evalClass, condition;
  Object[] conditionArgs;
  boolean loaded, loading;
  Map<String,JComponent> controls=new LinkedHashMap<String,JComponent>();
  List<String> fields=new ArrayList<String>();
  Set<String> modified=new HashSet<String>();

  public cForm( String name )
  {
    JPanel texts=new JPanel( new GridLayout( 0,2,4,2 ) ), buttons=new JPanel( new FlowLayout( FlowLayout.LEFT ) ), center=new JPanel( new BorderLayout() );
    window=new JFrame( name );
    try( BufferedReader in=new BufferedReader( new InputStreamReader( cForm.class.getResourceAsStream( "/forms/"+name+".form" ),StandardCharsets.UTF_8 ) ) )
    {
      for( String line; ( line=in.readLine() )!=null; )
      {
        String[] p=line.trim().split( " ",3 );
        String label=p.length>2 ? p[2] : p.length>1 ? p[1] : "";
        if( line.startsWith( "#" ) || line.trim().isEmpty() ) continue;
        else if( line.startsWith( "title=" ) ) window.setTitle( line.substring( 6 ) );
        else if( line.startsWith( "table=" ) ) table=line.substring( 6 );
        else if( line.startsWith( "eval=" ) ) evalClass=line.substring( 5 );
        else if( "text".equals( p[0] ) )
        {
          JTextField field=new JTextField( 20 );
          field.getDocument().addDocumentListener( new Modify( p[1] ) );
          texts.add( new JLabel( label ) );
          texts.add( add( p[1],field ) );
          fields.add( p[1] );
        }
        else if( "check".equals( p[0] ) )
        {
          cCheckBox check=new cCheckBox( label );
          check.addItemListener( e -> { if( !check.ignoreModify && !loading ) modified.add( p[1] ); } );
          buttons.add( add( p[1],check ) );
        }
        else if( "button".equals( p[0] ) )
        {
          JButton button=new JButton( label );
          button.addActionListener( e -> buttonPressed( p[1] ) );
          buttons.add( add( p[1],button ) );
        }
        else if( "html".equals( p[0] ) ) center.add( add( p[1],new PF.HtmlText() ),BorderLayout.CENTER );
        else if( "grid".equals( p[0] ) ) center.add( add( p[1],new cBrowse( p[2].split( "," ) ) ),BorderLayout.SOUTH );
      }
    }
    catch( Exception e )
    {
      throw new RuntimeException( "Definici formuláře "+name+" nelze načíst: "+e.getMessage(),e );
    }
    JPanel top=new JPanel( new BorderLayout() );
    top.add( texts,BorderLayout.CENTER );
    top.add( buttons,BorderLayout.SOUTH );
    window.getContentPane().add( top,BorderLayout.NORTH );
    window.getContentPane().add( center,BorderLayout.CENTER );
    window.pack();
  }

  JComponent add( String name, JComponent control )
  {
    control.setName( name );
    controls.put( name,control );
    return control;
  }

  /** A button of the form was pressed. */
  protected void buttonPressed( String name ) { }

  public Object getControl( String name ) { return controls.get( name ); }

  public String getText( String name )
  {
    String text=( (JTextField) controls.get( name ) ).getText();
    return text.isEmpty() ? null : text;
  }

  public void setText( String name, String value )
  {
    ( (JTextField) controls.get( name ) ).setText( value );
  }

  void setEnabledAll( boolean enabled )
  {
    for( JComponent c : controls.values() )
      if( !( c instanceof PF.HtmlText || c instanceof cBrowse ) ) c.setEnabled( enabled );
  }

  public void clearModify() { modified.clear(); }

  /** Loads the bound table's row that the condition selects into the text fields. */
  public void refreshWithCondition( String cond, Object... args )
  {
    condition=cond;
    conditionArgs=args;
    if( table==null ) return;
    loading=true;
    try( PreparedStatement ps=FastXSql.connection().prepareStatement( "SELECT "+String.join( ",",fields )+" FROM "+table+" WHERE "+cond ) )
    {
      for( int i=0; i<args.length; i++ ) ps.setObject( i+1,args[i] );
      ResultSet rs=ps.executeQuery();
      loaded=rs.next();
      for( int i=0; i<fields.size(); i++ ) setText( fields.get( i ),loaded ? rs.getString( i+1 ) : null );
    }
    catch( Exception e )
    {
      cApplet.errText( e.getMessage() );
    }
    finally
    {
      loading=false;
    }
    clearModify();
  }

  /**
   * Saves the changed fields of a bound form: updates the loaded row, or inserts one when there was
   * none. True when saved or nothing to save.
   */
  public boolean checkModifyAndSave()
  {
    List<String> cols=new ArrayList<String>( fields );
    cols.retainAll( modified );
    if( table==null || cols.isEmpty() ) return true;
    String sql=loaded ? "UPDATE "+table+" SET "+String.join( "=?,",cols )+"=? WHERE "+condition
      : "INSERT INTO "+table+" ("+String.join( ",",cols )+") VALUES (?"+",?".repeat( cols.size()-1 )+")";
    try( PreparedStatement ps=FastXSql.connection().prepareStatement( sql ) )
    {
      int n=1;
      for( String col : cols ) ps.setString( n++,getText( col ) );
      for( int i=0; loaded && i<conditionArgs.length; i++ ) ps.setObject( n++,conditionArgs[i] );
      ps.executeUpdate();
      loaded=true;
      clearModify();
      return true;
    }
    catch( Exception e )
    {
      cApplet.errText( "Formulář nelze uložit: "+e.getMessage() );
      return false;
    }
  }

  class Modify implements DocumentListener
  {
    String name;

    Modify( String name ) { this.name=name; }

    void changed() { if( !loading ) modified.add( name ); }

    public void insertUpdate( DocumentEvent e ) { changed(); }

    public void removeUpdate( DocumentEvent e ) { changed(); }

    public void changedUpdate( DocumentEvent e ) { changed(); }
  }
}
