// Stand-in for the ERP client's form controls: only the HTML text control.
package freelance;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

public class PF
{
  public static class HtmlText extends JScrollPane
  {
    JEditorPane pane=new JEditorPane( "text/html","" );

    public HtmlText()
    {
      setViewportView( pane );
      setPreferredSize( new java.awt.Dimension( 500,200 ) );
    }

    public JEditorPane getPane() { return pane; }
  }
}
