// Stand-in for the ERP client's document browse evaluator: only where Click2POST is opened from.
package juno;

public class cDokBrowseEval
{
  /** The browse (cDokBrowse) or document form (cDokForm) from which the client opens Click2POST. */
  public static Object click2postSource;
}
