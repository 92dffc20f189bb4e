// Stand-in for the client's report library layout: stacks components top to bottom at full width.
package graphix;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

public class StackLayout implements LayoutManager
{
  /** Constraints (e.g. BorderLayout.SOUTH) are ignored. */
  @Override
  public void addLayoutComponent( String name, Component comp )
  {
  }

  @Override
  public void removeLayoutComponent( Component comp )
  {
  }

  @Override
  public Dimension preferredLayoutSize( Container parent )
  {
    Insets in=parent.getInsets();
    int w=0, h=0;
    for( Component c : parent.getComponents() )
      if( c.isVisible() )
      {
        Dimension d=c.getPreferredSize();
        w=Math.max( w,d.width );
        h+=d.height;
      }
    return( new Dimension( w+in.left+in.right,h+in.top+in.bottom ) );
  }

  @Override
  public Dimension minimumLayoutSize( Container parent )
  {
    return( preferredLayoutSize( parent ) );
  }

  @Override
  public void layoutContainer( Container parent )
  {
    Insets in=parent.getInsets();
    int w=parent.getWidth()-in.left-in.right, y=in.top;
    for( Component c : parent.getComponents() )
      if( c.isVisible() )
      {
        int h=c.getPreferredSize().height;
        c.setBounds( in.left,y,w,h );
        y+=h;
      }
  }
}
