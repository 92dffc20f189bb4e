// Stand-in for the ERP client's evaluator services: home currency and opening document forms.
package juno;

import freelance.cApplet;

public class cJunoEval
{
  public static String getDefMena() { return cApplet.getDBParamText( "JUNO|MENA" ); }

  /** Opens a new, empty document form of the kind (e.g. "DF", a received invoice) and returns it. */
  public static cDokForm dokForm( String kind )
  {
    cDokForm form=new cDokForm( kind );
    form.window.setVisible( true );
    return form;
  }
}
