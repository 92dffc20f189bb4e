/*
 * Plugin that sends a document's files and returns a boolean outcome.
 */
package click2post;

/**
 * Zasilani dokumentu
 */
public interface DocumentSender extends Plugin
{
  public boolean send( DocumentFiles doc ) throws Exception;
}
