package click2post;

/**
 * Rozhrani pro modul dekoderu do interni podoby dokumentu Document
 */
public interface DocumentDecoder extends Plugin
{  
  /**
   * Returns null when none of the files can be decoded, as ISDOCInvoiceDecoder does.
   */
  public Document decode( DocumentFiles dokfiles ) throws Exception;
}
