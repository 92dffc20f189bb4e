/*
 * Plugin that receives a document and returns its files as DocumentFiles.
 */
package click2post;

/**
 * Prijimani dokumentu
 */
public interface DocumentReceiver extends Plugin
{
  public DocumentFiles receive() throws Exception;
}
