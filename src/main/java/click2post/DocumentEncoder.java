package click2post;

import graphix.Resource;

/**
 * Encoder zakoduje Document do externiho formatu.
 */
public interface DocumentEncoder extends Plugin
{
  public Resource getGraphixResource( Document doc, Resource report ) throws Exception;
  public DocumentFiles encode( Document doc ) throws Exception;
}
