/*
 * Builds an in-memory tree of named nodes, each with a text value, string attributes and children
 * keyed by name, and converts it to a graphix Resource. Paths such as "A|B|C" are walked by
 * create, which adds missing nodes, and by find, which only looks. Repeated names form a chain
 * through nextOfSameType, while elementList keeps each distinct child name once, in
 * first-insertion order. The node is itself the iterator over its children, with one cursor shared
 * by every caller.
 */
package click2post;

import graphix.Resource;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Hierarchicka datova struktura pro reprezentaci kazdeho, zdroje predstavuji
 * jednotlive listy hierarchie, src_s_data.
 *
 */
public class Document implements Iterator<Map.Entry<String, Document>>, Map.Entry<String, Document>
{
  String name;
  String value;
  /*
   Atributy elementu, ktere nejsou ulozeny jako Document elementy.
   */
  HashMap<String,String> attributes;
  HashMap<String,String> transport; // parametry transportu dokumentu (jednotlivych formatu)
  /**
   * Holds only the newest child for each name; older children with that name are reached through
   * its nextOfSameType.
   */
  HashMap<String,Document> elements;
  /**
   * Fixes the iteration order, since elements is a HashMap; each name appears once, where it was
   * first added.
   */
  Vector<String> elementList;

  /**
   * Links a newer node to the one it replaced in the parent's map, so the chain runs from newest
   * to oldest and ends in null.
   */
  public Document nextOfSameType; // linkovany prvek, spojeny single-link seznam elementu stejneho jmena
  
  /*
   Dokument si ve strukture uchovava take vlastni prilohu
  */
  public Document pdfData;
  
  /*
   Validace pred odeslanim
  */
  public boolean validToSend;

  public Document( String _name )
  {
    name=_name;
    validToSend=true;
    
    elements=new HashMap<String,Document>();
    attributes=new HashMap<String,String>();
    elementList=new Vector<String>();
  }
  
  public void clean()
  {
    if( pdfData!=null )
      pdfData.clean();
    
    Iterator<Map.Entry<String,Document>> entries=elements.entrySet().iterator();
    while( entries.hasNext() )
    {
      Map.Entry<String,Document> entry=entries.next();
      entry.getValue().clean();
    } 
    elements.clear();
    elementList.clear();
    // After this the node has no element map or list, so a later create, find or iteration on it
    // throws NullPointerException.
    elements=null;
    elementList=null;
    attributes.clear();

    if( transport!=null )
      transport.clear();
  }

  /*
   Vraci jmeno elementu dokumentu
  */
  public String getName()
  {
    return( name );
  }

  public Document set( String[] data )
  {
    return( set( null,data,true ) );
  }

  public Document set( String element_path,String[] data )
  {
    return( set( element_path,data,true ) );
  }

  public Document add( String element_path,String[] data )
  {
    return( set( element_path,data,false ) );
  }

  /**
   * data holds name/value pairs: {"Name","X","City","Y"} gives the target children Name=X and
   * City=Y, each set uniquely; unique only decides whether the path node is reused. An odd length
   * throws ArrayIndexOutOfBoundsException.
   */
  public Document set( String element_path,String[] data,boolean unique )
  {
    Document _doc = element_path != null ? create( element_path, unique ) : this;

    int len=data.length;
    for(int n=0; n<len; n+=2)
      _doc.set( data[n],data[n+1] );
    
    return( _doc );
  }

  public Document set( String element_path,String value )
  {
    Document elem=create( element_path,true );
    elem.value=value;
    
    return( elem );
  }

  public Document add( String element_path,String value )
  {
    Document elem=create( element_path,false );
    elem.value=value;
    
    return( elem );
  }

  public void set( String value )
  {
    this.value=value;
  }

  /*
   Nastavuje atribut
  */
  public void setAttribute( String element_path,String attr_name,String attr_value )
  {
    Document elem=create( element_path,true );
    elem.attributes.put( attr_name,attr_value );
  }
  
  public void setAttribute( String attr_name,String attr_value )
  {
    attributes.put( attr_name,attr_value );
  }

  /**
   * Reading goes through create, so a path that does not exist is added as empty nodes and null is
   * returned.
   */
  public String get( String element_path )
  {
    Document elem=create( element_path,true );
    return( elem.value );
  }

  public String get()
  {
    return( value );
  }

  /*
   Vraci atribut
  */
  public String getAttribute( String element_path,String attr_name )
  {
    Document elem=create( element_path,true );
    return( elem.attributes.get( attr_name ) );
  }
  
  public String getAttribute( String attr_name )
  {
    return( attributes.get( attr_name ) );
  }

  public Document create( String element_path, boolean unique )
  {
    String key=element_path, nextkey=null;
    Document elem, previous;
    int n;
    
    if( (n=key.indexOf( '|' ))!=-1 )
    {
      nextkey=key.substring( n+1,key.length() );
      key=key.substring( 0,n );
    }
    
    // Intermediate segments are always reused; only a last segment with unique false forces a new
    // node, so add("A|B", v) twice gives one A holding two chained B nodes.
    elem= nextkey!=null || unique ? elements.get( key ) : null;
    if( elem==null )
    {
      elem=new Document( key );
      // put returns the replaced node, which becomes the older link; only a name seen for the
      // first time goes into elementList.
      previous=elements.put( key,elem );  
      elem.nextOfSameType=previous;
      if( previous==null )
        elementList.add( key );
    }
    
    if( nextkey!=null )
      return( elem.create( nextkey, unique ) );
    else
      return( elem );
  }

  /*
   Nalezne element, element_path muze byt hierarchicky.
  */
  public Document find( String element_path )
  {
    // Splits like create, but a missing segment ends the search with null and adds nothing.
    String key=element_path, nextkey=null;
    Document elem;
    int n;
    
    if( (n=key.indexOf( '|' ))!=-1 )
    {
      nextkey=key.substring( n+1,key.length() );
      key=key.substring( 0,n );
    }
    
    elem=elements.get( key );
    if( elem==null )
      return( null );
    
    if( nextkey!=null )
      return( elem.find(  nextkey ) );
    else
      return( elem );
  }
  
  /**
   * Resets the shared cursor and returns this node, so a second or nested loop over the same node
   * restarts the first.
   */
  public Iterator<Map.Entry<String,Document>> getElements()
  {
    iter=0;
    return( this );
  }
  
  public Iterator<Map.Entry<String,String>> getAttributes()
  {
    return( attributes.entrySet().iterator() );
  }

  /*
   Prevod struktury na Graphix.Resource
  */
  public Resource getGraphixResource()
  {
    Resource res=new Resource();
    getGraphixResource( res  );
    return( res );
  }

  void getGraphixResource( Resource res )
  {
    Resource sub=res.addChild( name!=null ? name : "document",null,null,true );   
    sub.sData=value;

    Iterator<Map.Entry<String,Document>> elems=getElements();
    while( elems.hasNext() )
    {
      Document elem=elems.next().getValue();

      Resource parent=sub;
      // A name that occurs more than once gets a wrapper child named after it, and every node of
      // the chain is written into it; sub is restored afterwards.
      if( elem.nextOfSameType!=null )
        sub=sub.addChild( elem.name,null,null,true );
      
      elem.getGraphixResource( sub );
      while( elem.nextOfSameType!=null )
      {
        elem=elem.nextOfSameType;
        elem.getGraphixResource( sub );        
      }
      
      sub=parent;
    }
    
    Iterator<Map.Entry<String,String>> attrs=getAttributes();
    while( attrs.hasNext() )
    {
      Map.Entry<String,String> attr=attrs.next();
      sub.set( attr.getKey(),attr.getValue() );  
    }
  }

  /**
   * Nodes with children become "name{" blocks indented one tab deeper per level; leaves become
   * name=value lines, and leaves with null data are left out.
   */
  static StringBuffer _saveRes( Resource res, StringBuffer sb, String tab )
  {
    if( res.child!=null )
    {
      sb.append( tab+res.sName+"{\n" );
      
      for( Resource r=res.child; r!=null; r=r.next )
        _saveRes( r,sb,tab+"\t" );

      sb.append( tab+"}\n" );
    }
    else if ( res.sData!=null )
      sb.append( tab+res.sName+"="+res.sData+"\n" );

    return( sb );
  }

  public static StringBuffer saveResource( Resource res, StringBuffer sb )
  {
    return( _saveRes( res,sb,"" ) );
  }
  
  /*
  Parametry transportu dokumentu.
  */
    
  public void setTransport( String key, String value )
  {
    if( transport==null )
      transport=new HashMap<String,String>();
    
    transport.put( key, value );
  }
  
  public String getTransport( String key,String defvalue  )
  {
    String value=transport!=null ? transport.get( key ) : null;
    return( value!=null ? value : defvalue );
  }
  
  public String getTransport( String key )
  {
    return( getTransport( key,null ) );
  }

  // IMPLEMENTACE Iterator interface
  int iter;
  
  @Override
  public boolean hasNext()
  {
    return( iter<elementList.size() );
  }

  /**
   * Document iterator
   */
  @Override
  public Map.Entry<String,Document> next()
  {
    // No bound check: calling next after hasNext returned false throws
    // ArrayIndexOutOfBoundsException.
    iter++;
    String key=elementList.get( iter-1 );
    return( elements.get( key ) );
  }

  @Override
  public void remove()
  {
    throw new UnsupportedOperationException( "Not supported yet." );
  }

// IMPLEMENTACE Map.Entry interface
  @Override
  public String getKey()
  {
    return( name );
  }

  @Override
  public Document getValue()
  {
    return( this );
  }

  @Override
  public Document setValue( Document t )
  {
    throw new UnsupportedOperationException( "Not supported yet." );
  }

}
