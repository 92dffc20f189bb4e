// Stand-in for the ERP client's check box control.
package freelance;

import javax.swing.JCheckBox;

public class cCheckBox extends JCheckBox
{
  boolean ignoreModify;

  public cCheckBox( String label ) { super( label ); }

  /** Changes of this box do not count as a modification of the form. */
  public void ignoreModify() { ignoreModify=true; }

  public void setState( boolean state ) { setSelected( state ); }

  public boolean getState() { return isSelected(); }
}
