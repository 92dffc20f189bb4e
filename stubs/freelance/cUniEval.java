// Stand-in for the ERP client's form evaluator base class (the client creates one per form).
package freelance;

import fastx.FastX;
import fastx.FastXSql;

import java.util.Arrays;

public class cUniEval
{
  public cForm form;
  public cBrowse browse;
  public FastXSql sql;
  boolean inForm=true;

  public void onCreate( String name ) { }

  public void onNew() { }

  public boolean onValidate( String controlName ) { return true; }

  /** True while the client calls the evaluator for the form, false for its detail grid. */
  public boolean inForm() { return inForm; }

  public Object getControl( String name ) { return form.getControl( name ); }

  /** Rights come from the system property freelance.rights (a comma list); none when unset. */
  public boolean acmGranted( String right )
  {
    return Arrays.asList( System.getProperty( "freelance.rights","" ).split( "," ) ).contains( right );
  }

  public void enableAll() { form.setEnabledAll( true ); }

  public void disableAll() { form.setEnabledAll( false ); }

  public void setEnabledList( boolean enabled, String names )
  {
    for( String name : names.split( "," ) )
      form.controls.get( name ).setEnabled( enabled );
  }

  public boolean nullStr( String s ) { return cApplet.nullStr( s ); }

  /** One request parameter for the server, as FastX.param builds it. */
  public static String par( String name, String value )
  {
    return FastX.param( name,value );
  }
}
