// Stand-in for the ERP client's form window with an evaluator: builds it and drives the evaluator.
package freelance;

import fastx.FastXSql;

public class cWFXForm extends cForm
{
  public cUniEval eval;

  /**
   * The client's sequence: onCreate for the form, then for a form with a detail grid onCreate again
   * with browse set and inForm() false, then onNew() with inForm() true again.
   */
  public cWFXForm( String name )
  {
    super( name );
    if( evalClass==null ) return;
    try
    {
      eval=(cUniEval) Class.forName( evalClass ).getDeclaredConstructor().newInstance();
    }
    catch( Exception e )
    {
      throw new RuntimeException( e );
    }
    eval.form=this;
    eval.sql=new FastXSql();
    eval.onCreate( name );
    for( Object c : controls.values() )
      if( c instanceof cBrowse )
      {
        eval.browse=(cBrowse) c;
        eval.inForm=false;
        eval.onCreate( name );
        eval.inForm=true;
      }
    eval.onNew();
  }

  /** Opens the form in its own window. */
  public static cWFXForm open( String name )
  {
    cWFXForm form=new cWFXForm( name );
    form.window.setVisible( true );
    return form;
  }

  @Override
  protected void buttonPressed( String name )
  {
    if( eval!=null ) eval.onValidate( name );
  }
}
