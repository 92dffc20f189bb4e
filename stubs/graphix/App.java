// Stand-in for the client's report library callback interface: the methods the renderer calls back.
package graphix;

import java.awt.event.MouseListener;
import java.net.URL;

public interface App
{
  String openFileDlg( String name, String exts, boolean autocomplete );
  boolean yesNoText( String message );
  void errText( String error );
  void pdfReport();
  String inputChoice( String message, String options );
  URL getURL( String filename );
  void saveData( String filename, String ext, StringBuffer sb );
  Resource fetchResourceLibrary( String name );
  void executeScript( String[] source, Object[] runtime, String scriptName );
  String open();
  void pdfReportCreate( String filename );
  void pdfReportAdd();
  void pdfReportClose( boolean nothingAdded );
  MouseListener getActionHandler( Renderer renderer );
}
