// Stand-in for the client's report renderer: only holds the report template and the data to print.
package graphix;

public class Renderer
{
  public static App app;

  Resource template, data;

  public Renderer( Resource template )
  {
    this.template=template;
  }

  /** template: the report template's first child; data: the data root that EI prints (may be null). */
  public void reinitialize( Resource template, Resource data )
  {
    this.template=template;
    this.data=data;
  }
}
