// Stand-in for the client's report library resource: a named tree node with text data and its text form.
package graphix;

public class Resource
{
  public String sName, sData;
  public Resource child, next, parent;

  public Resource()
  {
  }

  /** Appends a new child at the end of the child list (never merged by name); r and flag are ignored. */
  public Resource addChild( String name, String data, Resource r, boolean flag )
  {
    Resource c=new Resource();
    c.sName=name;
    c.sData=data;
    c.parent=this;
    if( child==null )
      child=c;
    else
    {
      Resource last=child;
      while( last.next!=null )
        last=last.next;
      last.next=c;
    }
    return( c );
  }

  public Resource addChild( String name, String data, Resource r )
  {
    return( addChild( name,data,r,false ) );
  }

  /** Walks '|'-separated names from this node's children, first match at each level; null when missing. */
  public Resource findResource( String path )
  {
    Resource node=this;
    for( String name : path.split( "\\|" ) )
      if( ( node=node.childNamed( name ) )==null )
        return( null );
    return( node );
  }

  /** The first child of that name, or null. */
  Resource childNamed( String name )
  {
    Resource c=child;
    while( c!=null && !name.equals( c.sName ) )
      c=c.next;
    return( c );
  }

  public String get( String path )
  {
    Resource r=findResource( path );
    return( r!=null ? r.sData : null );
  }

  /** Like findResource, but appends the missing nodes; sets the data of the last one. */
  public void set( String path, String value )
  {
    Resource node=this;
    for( String name : path.split( "\\|" ) )
    {
      Resource c=node.childNamed( name );
      node=c!=null ? c : node.addChild( name,null,null );
    }
    node.sData=value;
  }

  /**
   * Reads length chars from offset as children of root: "name{" opens a block, "}" closes it,
   * "name=value" is a leaf (split at the first '='), a bare name is a leaf without data.
   * Lines are trimmed; blank lines are skipped.
   */
  public static void load( Resource root, char[] chars, int length, int offset )
  {
    Resource cur=root;
    for( String line : new String( chars,offset,length ).split( "\r?\n|\r" ) )
    {
      line=line.trim();
      int eq=line.indexOf( '=' );
      if( line.isEmpty() )
        continue;
      if( line.equals( "}" ) )
      {
        if( cur!=root )
          cur=cur.parent;
      }
      else if( eq<0 && line.endsWith( "{" ) )
        cur=cur.addChild( line.substring( 0,line.length()-1 ).trim(),null,null );
      else if( eq>=0 )
        cur.addChild( line.substring( 0,eq ).trim(),line.substring( eq+1 ),null );
      else
        cur.addChild( line,null,null );
    }
  }
}
