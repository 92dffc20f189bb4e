// Stand-in for the ERP client's document evaluator: only the host's VAT rates.
package juno;

import freelance.cApplet;

public class cDokEval
{
  public static double DPHLo() { return cApplet.string2double( cApplet.getDBParamText( "JUNO|DPH_LO" ) ); }

  public static double DPHHi() { return cApplet.string2double( cApplet.getDBParamText( "JUNO|DPH_HI" ) ); }

  public static double DPHLo2() { return cApplet.string2double( cApplet.getDBParamText( "JUNO|DPH_LO2" ) ); }
}
