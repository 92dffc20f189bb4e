// Stand-in for the ERP client's document form (an issued invoice FA, a received invoice DF).
package juno;

import freelance.cWFXForm;

public class cDokForm extends cWFXForm
{
  public cDokForm( String name ) { super( name ); }

  /** PB_C2P opens Click2POST on this one document. */
  @Override
  protected void buttonPressed( String name )
  {
    if( "PB_C2P".equals( name ) )
    {
      cDokBrowseEval.click2postSource=this;
      cWFXForm.open( "Click2POST" );
    }
    else super.buttonPressed( name );
  }
}
