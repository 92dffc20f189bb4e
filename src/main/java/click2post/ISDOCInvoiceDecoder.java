package click2post;

import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Dekoder XML souboru dokladu ve formatu ISDOCInvoice
 */

public class ISDOCInvoiceDecoder implements DocumentDecoder
{
  /**
   * key is a '/'-separated path. At each level only the first child with exactly that node name is
   * followed, with no backtracking. For "a/b", if the first a lacks b, the result is null even if
   * a later a has one.
   */
  static Node findChild( Node node, String key )
  {
    if( node==null )
      return( null);

    Node sub=node.getFirstChild();
    String name, next=null;

    int n;
    if( ( n=key.indexOf( '/' ) )!=-1 )
    {
      next=key.substring( n+1,key.length() );
      name=key.substring( 0,n );
    }
    else
      name=key;

    while( sub!=null )
      if( !name.equals( sub.getNodeName() ) )
        sub=sub.getNextSibling();
      else
        break;

    if( sub!=null && next!=null )
      return( findChild( sub,next ) );
    else
      return( sub );
  }

  static String getChildAttr( Node node, String key, String name )
  {
    String value="";

    node=findChild( node,key );
    Node attr_node;
    if( node!=null )
      attr_node=node.getAttributes().getNamedItem( name );
    else
      attr_node=null;

    if( attr_node!=null )
      value=attr_node.getNodeValue();
    return( value );
  }

  /**
   * With key "#text" this returns the first text child's value. For an element whose content
   * starts with whitespace before its children, that is the whitespace. A missing node gives ""
   * rather than null.
   */
  static String getText( Node node, String key )
  {
    String value="";

    node=findChild( node,key );
    if( node!=null )
      value=node.getNodeValue();
    return( value );
  }

  /**
   * Nodes without an attribute map, such as text nodes, give "".
   */
  static String getAttr( Node node, String key )
  {
    String value="";
    Node attr_node;

    NamedNodeMap map=node.getAttributes();
    if( map==null )
      return( "" );

    if( node!=null )
      attr_node=map.getNamedItem( key );
    else
      attr_node=null;

    if( attr_node!=null )
      value=attr_node.getNodeValue();
    return( value );
  }

  /**
   * Ze souboru dokladu vybere soubor .isdoc (prednostne) nebo .xml
   * a jeho element Invoice prevede na Document.
   *
   * @param doc_files VSTUP
   * @return Document instance interni podoby dokumentu
   * @throws java.lang.Exception
   */
  @Override
  public Document decode( DocumentFiles doc_files ) throws Exception
  {
    Node node;
    String xmlFile=null, isdocFile=null, infile=null;

    // If several files match, the last .xml and the last .isdoc in list order are kept, and .isdoc
    // wins over .xml.
    for( String fname : doc_files.files )
    {
      // Vyber XML nebo ISDOC soubor
      if( fname.toLowerCase().endsWith( ".xml" ) )
        xmlFile=fname;
      else if( fname.toLowerCase().endsWith( ".isdoc" ) )
        isdocFile=fname;
    }

    if( isdocFile!=null )
      infile=isdocFile;
    else if( xmlFile!=null )
      infile=xmlFile;
    
    if( infile==null )
      return( null );

    DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
    // Externi entity a DTD se nenacitaji
    factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
    factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
    // This is a Xerces feature name. setFeature throws ParserConfigurationException if the parser
    // in use does not support it, which makes decode fail.
    factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
    DocumentBuilder builder=factory.newDocumentBuilder();
    // The file is read from disk by name; in-memory data in doc_files is not used.
    org.w3c.dom.Document document=builder.parse( new FileInputStream( infile ) );

    // Najdi Invoice element
    node=document.getFirstChild();
    // Comments or processing instructions may precede the root, so the top-level siblings are
    // scanned. The factory is not namespace-aware, so only the exact name Invoice matches, not a
    // prefixed one; without it there is no document.
    while( node!=null )
      if( !"Invoice".equals( node.getNodeName() ) )
        node=node.getNextSibling();
      else
        break;

    if( node==null )
      return( null );
    return( xml2doc( node,null ) );
  }

  /**
   * Konverze XML Node hierarchicke DOM struktury z parseru na Document.
   * Rekurzivni
   * @param node
   * @param doc
   * @return
   */
  public static Document xml2doc( Node node, Document doc )
  {
    // Every DOM child is copied with add, so repeated elements chain through nextOfSameType.
    // Attributes also become child Documents, not Document attributes. Text nodes become children
    // named "#text" with value "". Example: <ID>42</ID> gives a child ID with value "42" and its
    // own #text child.
    Node attr_node;
    NamedNodeMap attr_map;
    String value=node!=null ? getText( node,"#text" ) : null;

    // The root gets no value; only the nodes added below it carry their text.
    if( doc!=null )
      doc=doc.add( node.getNodeName(),value );
    else
      doc=new Document( node.getNodeName() );

    if( ( attr_map=node.getAttributes() )!=null )
      for( int n=0; n<attr_map.getLength(); n++ )
      {
        attr_node=attr_map.item( n );
        value=attr_node.getNodeValue();

        doc.add( attr_node.getNodeName(),value );
      }

    NodeList child_list=node.getChildNodes();
    if( child_list!=null )
      for( int n=0; n<child_list.getLength(); n++ )
      {
        node=child_list.item( n );
        xml2doc( node,doc );
      }

    return( doc );
  }

  @Override
  public String getPluginName()
  {
    return( "ISDOCInvoice decoder" );
  }

  @Override
  public String getPluginText()
  {
    return( "ISDOCInvoice decoder" );
  }
}
