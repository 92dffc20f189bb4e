/*
 * Turns an invoice Document into a UBL-style XML file and a PDF rendered from a report template.
 * It returns both paths, or null when the XML step fails with a checked exception or the document
 * is not valid to send. The XML path copies the Document's attributes and nested elements into a
 * DOM tree. Unless the Sign transport is "N", it adds an enveloped XML signature made with the
 * keystore's first alias. The PDF path loads a dataset through FastX, copies the Document into a
 * Resource tree under it, and fills derived keys such as document type, dates and per-rate VAT
 * totals. The VAT helpers are static and depend on the shared static settings ZAOK and ZPUS_DPH.
 */
package click2post;

import fastx.FastX;

import freelance.cApplet;

import graphix.Resource;
import graphix.Style;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UBL2InvoiceEncoder implements DocumentEncoder {
    /**
     * Set by encode and read by toXML and toPDF, so those two only work after encode has stored a
     * document.
     */
    Document document;
    /**
     * Base name shared by the XML and PDF outputs; the fileName parameters of toXML and toPDF
     * shadow it.
     */
    String fileName;
    /**
     * Each row holds a setting key, its Czech label and the kind of control, here a checkbox.
     */
    static final String fields[][] =
    {
        { "UBL2InvoiceEncoder.NOSIGN", "Nepodepisovat faktury", "checkbox" }
    };
    /**
     * Starts false and is switched on only in toXML, so it stays true for this instance once an
     * XML file has been built.
     */
    protected boolean convertToUtf = false;
    /**
     * VAT rows kept sorted by ascending rate; cleared at the start of each public
     * getGraphixResource call and filled by getDphsk.
     */
    protected Vector<Dphsk> dphsk = new Vector<>();
    
    /**
     * Overridable extension, used both when writing the XML and when listing it in the returned
     * DocumentFiles.
     */
    protected String xmlExtension()
    {
        return ".xml";
    }
    
    public DocumentFiles encode(Document document) throws Exception
   {
        this.document = document;
        // The DocumentIdentifier transport value names the files; without it the document name is
        // used.
        fileName = document.getTransport("DocumentIdentifier",document.getName());
        try
        {
            toXML(App.outputPath + fileName + xmlExtension());
        }
        catch(Exception e)
        {
            // Unchecked exceptions, including the wrapped encoding errors from copyAttr and
            // copyElem, propagate; checked ones end encoding with null and no file list.
            if (e instanceof RuntimeException) 
                throw e;
            return null;
        }
        // Checked after the XML has been written, so the XML file remains on disk even when null
        // is returned here.
        if (!document.validToSend)
        {
            return null;
        }

        // The PDF is produced only once the XML step has succeeded.
        toPDF(App.outputPath + fileName + ".pdf");
        DocumentFiles df = new DocumentFiles(document);
        
        df.add(App.outputPath + fileName + xmlExtension());
        df.add(App.outputPath + fileName + ".pdf");
        return df;
    }
    
    public String getPluginName()
    {
        return "UBL2InvoiceEncoder";
    }
    
    public String getPluginText()
    {
        return "Faktura, podepsané soubory PDF+UBL(XML)";
    }

    protected void toXML(String fileName) throws Exception  // vyrobí a případně podepíše UBL(XML)
    {
        // The namespace declarations are stored as ordinary attributes of the source Document, so
        // copyAttr writes them onto the root element like any other attribute.
        document.setAttribute("xmlns:qdt","urn:oasis:names:specification:ubl:schema:xsd:QualifiedDatatypes-2");
        document.setAttribute("xmlns:ccts","urn:oasis:names:specification:ubl:schema:xsd:CoreComponentParameters-2");
        document.setAttribute("xmlns:stat","urn:oasis:names:specification:ubl:schema:xsd:DocumentStatusCode-1.0");
        document.setAttribute("xmlns:cbc","urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2");
        document.setAttribute("xmlns:cac","urn:oasis:names:specification:ubl:schema:xsd:CommonAggregateComponents-2");
        document.setAttribute("xmlns:udt","urn:un:unece:uncefact:data:draft:UnqualifiedDataTypesSchemaModule:2");
        document.setAttribute("xmlns:ext","urn:oasis:names:specification:ubl:schema:xsd:CommonExtensionComponents-2");            
        document.setAttribute("xmlns","urn:oasis:names:specification:ubl:schema:xsd:Invoice-2");
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        DOMImplementation domImplementation = documentBuilder.getDOMImplementation();
        // With all arguments null the DOM document has no root element yet; the root is created
        // and appended below.
        org.w3c.dom.Document oDocument = domImplementation.createDocument(null,null,null);
        Element rootElement = oDocument.createElement(document.getName());
        // Signing is skipped only when the Sign transport is exactly "N"; a missing value means
        // the file is signed.
        boolean noSign = "N".equals(document.getTransport("Sign"));
        
        oDocument.appendChild(rootElement);
        // Set before copying so every attribute value and non-empty text passes through the
        // re-encoding in copyAttr and copyElem.
        convertToUtf = true;
        copyAttr(rootElement,document);
        copyElem(oDocument,rootElement,document);
        DOMSource domSource = new DOMSource(oDocument);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        transformer.setOutputProperty(OutputKeys.INDENT,"yes");
        transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
        // sign
        if (!noSign)
        {
            KeyStore ks = App.app.loadSigningCert();   // aktuálně načtený certifikát
            String passwd = App.app.getSigningCertificatePassword();
            // Only the first alias is used; a keystore with no aliases makes nextElement throw
            // NoSuchElementException, which encode rethrows.
            String alias = ks.aliases().nextElement();
            PrivateKey key = (PrivateKey) ks.getKey(alias, passwd.toCharArray());

            // načtení certifikátu a privátního klíče 
            X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
            // The private key from this entry is the one passed to the signing context.
            KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry( alias, new KeyStore.PasswordProtection(passwd.toCharArray()) );

            // vytvoření kontextu XML podpisovací továrny pro DOM framework
            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

            // vytvoření reference na element k podpisu
            Reference ref = fac.newReference	("", fac.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList( fac.newTransform( Transform.ENVELOPED, (TransformParameterSpec) null)),
                null, null);

                // Create the SignedInfo. Its canonical form takes no namespaces from the invoice,
                // whose xmlns attributes are plain attributes while it is signed.
            SignedInfo signedInfo = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(ref));
            
            // předání veřejného klíče
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            // The X509Data carries the certificate subject in canonical form together with the
            // certificate itself.
            List x509Content = new ArrayList();
            String subjectName = cert.getSubjectX500Principal().getName("CANONICAL");
            x509Content.add(subjectName);
            x509Content.add(cert);
            KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(x509Content)));
            
            // podpis dokumentu
            NodeList items = oDocument.getElementsByTagName("Invoice");
            // The signature is appended inside the first element named Invoice; if there is none,
            // item(0) is null and DOMSignContext throws NullPointerException.
            Node node = items.item(0);
            DOMSignContext dsc = new DOMSignContext(keyEntry.getPrivateKey(), node);
            // The generated signature elements are written with the prefix cac bound to the XML
            // Signature namespace.
            dsc.setDefaultNamespacePrefix("cac");

            XMLSignature signature = fac.newXMLSignature(signedInfo, ki, null, null, null);
            // Sign the document
            signature.sign(dsc);
            // Indenting would change the signed content, so a signed document is written as it is.
            transformer.setOutputProperty(OutputKeys.INDENT,"no");
        }
        // save
        try (FileWriter writer = new FileWriter(fileName))
        {
            // The writer is closed by the try block even when the transform fails.
            transformer.transform(domSource,new StreamResult(writer));     // uloží do souboru *.xml
        }
    }
  
    /**
     * Copies every attribute of the source Document onto the DOM element, re-encoding non-null
     * values while convertToUtf is set.
     */
    protected void copyAttr(Element el,Document doc)
    {
        try
        {
            // Any exception ends copying and is thrown on.
            Iterator<Entry<String,String>> attrs = doc.getAttributes();
            while (attrs.hasNext())
            {
                Entry<String,String> entry = attrs.next();
                String sData = entry.getValue();
                // Re-encoding takes the UTF-8 bytes and decodes them with the platform default
                // charset; with a UTF-8 default the text is unchanged.
                if (sData != null && convertToUtf)
                    sData = new String(sData.getBytes("UTF8"));
                el.setAttribute(entry.getKey(),sData);
            }
        }
        catch(UnsupportedEncodingException e)
        {
            // Wrapped as unchecked so encode rethrows it instead of returning null.
            throw new RuntimeException(e);
        }
    }

    /**
     * Recursively mirrors the source Document's child elements into the DOM, using each element
     * key as the tag name.
     */
    protected void copyElem(org.w3c.dom.Document d,Element el,Document doc)
    {
        try
        {
            Iterator<Entry<String,Document>> elements = doc.getElements();
            while (elements.hasNext())
            {
                Entry<String,Document> entry = elements.next();
                Document _doc = entry.getValue();
                Element elLast = null;
                // A child whose document is named "hidden" is left out together with its whole
                // same-type chain and subtree.
                if ("hidden".equals(_doc.getName())) continue;

                while (_doc != null)
                {
                    Element _el = d.createElement(entry.getKey());
                    String sData = _doc.get();
                    // Empty text skips re-encoding and is set as it is.
                    if (sData != null && convertToUtf && sData.length() > 0)
                       sData = new String(sData.getBytes("UTF8"));
                    _el.setTextContent(sData);

                    // Each later member of a chain is inserted before the previous one, so the
                    // order is reversed: a chain A, B, C is written as C, B, A.
                    if (elLast != null)
                        el.insertBefore(_el,elLast);
                    else
                        el.appendChild(_el);
                    elLast = _el;
                    // Attributes and children are copied separately for every member of the chain.
                    copyAttr(_el,_doc);
                    copyElem(d,_el,_doc);
                    _doc = _doc.nextOfSameType;
                }
            }
        }
        catch(UnsupportedEncodingException e)
        {
            throw new RuntimeException(e);
        } 
    }
    
    // graphix
    protected void toPDF(String fileName) throws Exception
    {
        // Prefers the document's separate pdfData content and falls back to the document itself.
        Document _document = document.pdfData;
        if (_document == null) _document = document;
        
        GraphixRenderer renderer = GraphixRenderer.create();

        // The UBL2InvoiceEncoder.Renderer transport can override the report file; otherwise
        // invoice.report from the templates path is used.
        String reportName = document.getTransport("UBL2InvoiceEncoder.Renderer");
        if (reportName == null)
            reportName = App.templatesPath + "invoice.report";
        Resource report = GraphixRenderer.resourceFileLoad(reportName);  
        // sestaví resource dat dle datasetu reportu
        Resource res = getGraphixResource(_document,report);
        // Dumps the data tree to out.res in the output folder, overwriting any earlier dump;
        // failures there are only logged.
        saveResource(res,App.outputPath + "out.res");   
        // Uses the same rule as toXML: the PDF is signed with signing.pfx unless the Sign
        // transport is "N".
        if (!"N".equals( document.getTransport("Sign") ))
            renderer.processData(report,res != null? res.parent: res,fileName,App.certsPath + "signing.pfx",App.app.getSigningCertificatePassword());
         else
            renderer.processData(report,res != null? res.parent: res,fileName,null,null); 
    }
  
    /**
     * Builds the report data: it fetches the dataset, copies the Document under it, then adds
     * derived display values.
     */
    public Resource getGraphixResource(Document _document,Resource report) throws Exception  
    {
        // The report can name its dataset under click2post|dataset; invoice_cz is the default.
        String dataSource = report.get("click2post|dataset");
        if (dataSource == null) dataSource = "invoice_cz";
        
        // The dataset text is downloaded through FastX with a path relative to the reports folder.
        String clientData = cApplet.fastX().fastxNoCompressed("dl",FastX.param("Data","../reports/" + App.templatesPath + dataSource + ".dataset"));
        // resource z datasetu
        char[] chars = clientData.toCharArray();
        Resource datasetResource = new Resource();
        Resource.load(datasetResource, chars, chars.length, 0);
        
        // The dataset needs at least two levels of children, because new data goes under the
        // second level; otherwise a RuntimeException reports a bad or missing dataset.
        if (datasetResource.child == null || datasetResource.child.child == null) throw new RuntimeException("Chybný nebo nenalezený dataset [" + dataSource + ".dataset].");  
        // dphsk is an instance field filled by accumulation, so it is emptied here to keep totals
        // from an earlier call out of this one.
        dphsk.clear();
        Resource resource = datasetResource.child.child;   // Invoice   
        getGraphixResource(_document,resource,false);
        updateGraphixResource(_document,resource);
        return resource;
    }
    
    /**
     * Adds a node for the Document under target_resource and recurses into its elements, so the
     * Resource tree follows the document's nesting.
     */
    protected void getGraphixResource(Document _document,Resource target_resource,boolean neindexuj) throws Exception
    {
        // A document without a name gets a node named "document".
        Resource res_current = target_resource.addChild(_document.getName() != null ? _document.getName() : "document",null,null,neindexuj);
        res_current.sData = _document.get();
        Iterator<Entry<String,Document>> elements = _document.getElements();
    
        Vector<Document> typeDocuments = new Vector<>();

        while (elements.hasNext())
        {
            Entry<String,Document> entry = elements.next();
            Document _doc = entry.getValue();
            Resource parent = res_current;
            typeDocuments.clear();
            boolean grouped = true;
            // Invoice lines get a group node, and each line becomes its child;
            // updateGraphixResource walks the lines through this group's children.
            if (_doc.getName().equals("cac:InvoiceLine"))  // nový resource
            {
                res_current = res_current.addChild(_doc.getName(),null,null,true);
            }
            else if (_doc.nextOfSameType != null)  // nový resource
            {
                // For other repeated elements an extra child is added, but res_current stays the
                // same, so the chain members attach to the current node itself.
                res_current.addChild(_doc.getName(),null,null,true);
            }
            else
            {
                grouped = false;
            }
            if (grouped)
            {
                typeDocuments.add(_doc);
                while (_doc.nextOfSameType != null)
                {
                    _doc = _doc.nextOfSameType;
                    typeDocuments.add(_doc);
                }
                // The chain members are added from the last one back to the first.
                for (int i = typeDocuments.size() - 1; i >= 0; i--)
                    getGraphixResource(typeDocuments.get(i),res_current,true);
            }
            else getGraphixResource(_doc,res_current,true);
            // Restores the node so the next element, and the attributes below, attach to this
            // document's own node.
            res_current = parent;
        }
        // atributy
        Iterator<Entry<String,String>> attrs = _document.getAttributes();
        // Attributes become plain keys on this document's node.
        while (attrs.hasNext())
        {
            Entry<String,String> entry = attrs.next();
            res_current.set(entry.getKey(),entry.getValue());
        }
    }
    
    /**
     * Normalises through App.getDateTimeString and keeps at most the first 10 characters, so a
     * 19-character date-time keeps only its date part.
     */
    String convertDate(String d)throws Exception
    {
        d = App.getDateTimeString(d);
        if (d != null && d.length() > 10)
            return d.substring(0,10);
        return d;
    }
    
    /**
     * Adds source to the number already stored under name and stores the sum as text; for example,
     * a stored "1.5" plus 2 becomes "3.5".
     */
    void xadd(Resource res,String name,double source)
    {
        res.set(name,Double.toString(source + cApplet.string2double(res.get(name))));
    }

     // konverze formátu měny na specifikaci UBL (pro PayableAmount)
    public static String XUBL2_currency(String format) throws Exception 
    {
        // Four spellings of the crown sign map to CZK, and any other value is returned unchanged;
        // a null format throws NullPointerException.
        if (format.equals("KČ") || format.equals("KC") || format.equals("Kč") || format.equals("Kc"))
            return "CZK";
        return format;
     }

     public static String XUBL2_unit(String format) throws Exception
     {    
          // Only "KG" and "kg" become KGM; other non-empty units pass through, and null or empty
          // becomes an empty string.
          if (format != null && format.length() != 0)
          {
            if("KG".equals(format) || "kg".equals(format))
                format = "KGM";
          }
          else  format = "";
          return format;
     }   
     
     public static String XUBL2_getNativeUnit(String format) throws Exception  // zpětná konverze na nativní jednotku
     {
          // KGM goes back to KG and every other non-empty code becomes "ks"; null or empty gives
          // an empty string.
          if (format != null && format.length() != 0)
          {
            if("KGM".equals(format))
                format = "KG";
            else
                format = "ks";
          }
          else  format = "";
          return format;
     } 
    protected void updateGraphixResource(Document _document,Resource resource)  throws Exception
    {
        String docType = resource.get("Invoice|cbc:InvoiceTypeCode");
        if (docType == null ) docType = "";
        // The checks run in this order, so a code that contains both "Prepayment" and "Tax" gets
        // the prepayment token.
        if (docType.indexOf("Prepayment")!= -1)
            docType = ":(TYPE_ZALOHOVA)";
        else 
        if (docType.indexOf("Tax")!= -1)
            docType = ":(TYPE_DANOVA)";
        else 
        if (docType.indexOf("Corrected")!= -1)
            docType = ":(TYPE_DOBROPIS)";
        else docType = ":(TYPE_COMMON)";
        // DOKLAD joins the type token and the invoice ID with a space.
        resource.set("Invoice|DOKLAD", docType + " " + resource.get("Invoice|cbc:ID"));
  
        resource.set("Invoice|DUZP", //konversní funkce
                convertDate(resource.get("Invoice|cbc:TaxPointDate")));
        resource.set("Invoice|DAT_SPLA",  
                convertDate(resource.get("Invoice|cac:PaymentMeans|cbc:PaymentDueDate")));
        resource.set("Invoice|DAT_VYS",
                convertDate(resource.get("Invoice|cbc:IssueDate")));

        // This key is set at the top level of the resource, without the Invoice| prefix used by
        // the others.
        if ("IBAN".equals(resource.get("Invoice|cac:PaymentMeans|cac:PaymentMeansChannel")))
            resource.set("L_UCET", "IBAN");

        //invoiceline
        Resource r = resource.findResource("Invoice|cac:InvoiceLine");
        // Steps from the group node to its first line, then follows next siblings.
        if (r !=null) r = r.child;  //cac:InvoiceLine
        while (r != null)
        {
            r.set("cbc:InvoicedQuantity|unitCode", XUBL2_getNativeUnit(r.get("cbc:InvoicedQuantity|unitCode")) );
            r.set("cbc:BaseQuantity|unitCode", XUBL2_getNativeUnit(r.get("cbc:BaseQuantity|unitCode")) );
            double v1 = cApplet.string2double(r.get("cbc:LineExtensionAmount"));  // částka řádku
            double v2 = cApplet.string2double(r.get("cac:TaxTotal|cbc:TaxSubtotal|cbc:TaxableAmount"));  // základ
            // Lines with a zero line amount add nothing to the VAT rows; a missing percent counts
            // as rate 0.
            if (v1 != 0)
            {
                String p = r.get("cac:TaxTotal|cbc:TaxSubtotal|cbc:Percent");
                if (p == null) p = "0";
                getDphsk(cApplet.string2double(p) ,v1, v2);
            }
            r = r.next;
        }
        // The amount to pay is the sum of getTotal over every row, the zero-rate row included; it
        // stays 0 when no line has an amount.
        double celkem = 0;
        // Each row is calculated exactly once here, after all lines have been collected, because
        // calculate changes ZAKLPLN in place.
        if (dphsk.size() > 0) 
        {
            for (int i = 0; i < dphsk.size(); i++) 
                dphsk.get(i).calculate(resource);

            int idx = 0;
            // Because the list is sorted, a zero rate can only be at index 0; it gets labelled
            // text keys and no numbered slot.
            if (dphsk.get(0).sazba == 0)                 // nulová sazba se vypisuje zvlášť
            {
                Dphsk r0 = dphsk.get(0);
                resource.set("Invoice|CELK_BEZ", "Celkem: " + Style.formatDoubleString(Double.toString(r0.CELK_CELK), 2, " ") );
                resource.set("Invoice|ZALBEZ",   "Zálohy: "  + Style.formatDoubleString(Double.toString(r0.ZAKLZAL), 2, " ") );
                resource.set("Invoice|OSTBEZ",   "Ostatní: " + Style.formatDoubleString(Double.toString(r0.ZAKLPLN), 2, " ") );
                celkem += r0.getTotal();
                idx = 1;
            }

            // Numbered keys start at 1 for the first non-zero rate; with rates 0, 10 and 21, rate
            // 10 fills the keys ending in 1 and rate 21 those ending in 2.
            for (int i=idx, j=1; i < dphsk.size(); j++) 
            {
                Dphsk r0 = dphsk.get(i);
                resource.set("Invoice|DPHP" + j    , Double.toString(r0.sazba) + " %");
                resource.set("Invoice|ZAKLZAL" + j , Double.toString(r0.ZAKLZAL) );
                resource.set("Invoice|DPHZAL" + j  , Double.toString(r0.DPHZAL) );
                resource.set("Invoice|CELK_ZAL" + j, Double.toString(r0.CELK_ZAL) );
                resource.set("Invoice|ZAKLPLN" + j , Double.toString(r0.ZAKLPLN) );
                resource.set("Invoice|DPHPLN" + j  , Double.toString(r0.DPHPLN) );
                resource.set("Invoice|CELK_PLN" + j, Double.toString(r0.CELK_PLN) );
                resource.set("Invoice|ZAKLCELK" + j, Double.toString(r0.ZAKLCELK) );
                resource.set("Invoice|DPHCELK" + j , Double.toString(r0.DPHCELK) );
                resource.set("Invoice|CELK_CELK" + j,Double.toString(r0.CELK_CELK) );
                celkem += r0.getTotal();
                i++;
            }
        }
        
        // celkem
        resource.set("Invoice|UHRADIT", Double.toString(celkem));

        // daňový režim
        r = resource.findResource("Invoice|cac:TaxTotal");
        if (r !=null) r = r.child;  //cac:TaxTotal
        String taxRegime = null;
        // Takes the first TaxTotal child whose TaxCategory name is not flagged by cApplet.nullStr.
        while (r != null && cApplet.nullStr(taxRegime))
        {
            taxRegime = r.get("cac:TaxCategory|cbc:Name");
            r = r.next;
        }
        // Can be stored as null when no TaxTotal child supplies a name.
        resource.set("Invoice|D_REZIM", taxRegime);
    }
    
    // ==== sazba DPH
    Dphsk getDphsk(double sdph,double lext,double zakl)
    {
        // Finds the row for rate sdph by a linear scan that keeps the list sorted; rates are
        // compared exactly as doubles.
        int pos = 0;
        int sz = dphsk.size();
        while (pos < sz && dphsk.get(pos).sazba < sdph) pos++;
        // No row with this rate exists yet, so a new one is inserted at pos, which keeps the
        // ascending order.
        if (pos >= sz || dphsk.get(pos).sazba != sdph)
        {
            Dphsk r = new Dphsk();
            r.sazba = sdph;
            r.ZAKLPLN = zakl;
            r.CELK_MENA = lext;
            // Any line whose taxable amount differs from its line amount makes the row total come
            // from CELK_MENA in getTotal.
            if (zakl != lext) r.totalByCELK_MENA = true;
            dphsk.insertElementAt(r,pos);
            return r;
        }
        Dphsk r = dphsk.get(pos);
        // Calls for the same rate accumulate: (21, 100, 100) then (21, 200, 180) leave ZAKLPLN
        // 280, CELK_MENA 300 and the flag set.
        r.ZAKLPLN += zakl;
        r.CELK_MENA += lext;
        if (zakl != lext) r.totalByCELK_MENA = true;
        return r;
    }
    
    // ==== forma úhrady
    String XUBL2payment(String code) throws Exception 
    {
        // Maps payment codes to Czech labels, with null treated as code 10; unknown codes are
        // returned unchanged.
        if ("10".equals(code) || code == null)
            return "Hotově";
        if ("42".equals(code))
            return "Převodním příkazem";
        if ("48".equals(code))
            return "Kartou";
        return code;
    }
    
    // statické metody pro výpočet
    public static double round2(double value)
    {
        // Adding .49 before rounding pushes almost any fraction of a cent up: 1.231 becomes 123.59
        // cents, which rounds to 124, giving 1.24; negatives are mirrored.
        return value >= 0 ?
        Math.round(value * 100 + .49) / 100.0 :
        -(Math.round(-value * 100 + .49) / 100.0);
    }

    public static double round0(double value)
    {
        // Rounds halves away from zero: 2.5 gives 3 and -2.5 gives -3.
        return value >= 0 ?
        Math.round(value) :
        -(Math.round(-value));
    }
    
    public static double round05(double value)
    {
        // Rounds to the nearest half unit: 1.26 doubles to 2.52, which rounds to 3, giving 1.5.
        return value >= 0 ?
                Math.round(value * 2) / 2.0 :
                -(Math.round(-value * 2) / 2.0);
    }
    
    /**
     * Both settings are static, so one value applies to every instance and every call of the
     * helpers below.
     */
    public static String ZAOK; // 4P zaokrouhleni na 0.50; 5K zaokrouhleni na 1.00; jinak standard na 0.01
    public static int ZPUS_DPH; // způsob výpočtu DPH: 0 = ze základu / jinak = koeficientem
    
    protected static double DPH_Koef(double x)
    {
        // Turns a rate into the share of VAT in a gross amount, kept to 4 decimals; 21 gives
        // 21/121, which becomes 0.1736.
        return Math.round(x / (100 + x) * 10000) / 10000.0;
    }
    
    protected static double _DPHRnd(double x)
    {
        // The rounding of every VAT amount depends on ZAOK at call time.
        if ("4P".equals(ZAOK))
            return round05(x);
        if ("5K".equals(ZAOK))
            return round0(x);            
        // provede standardní zaokrouhlení
        return x >= 0 ? Math.round(x * 100) / 100.0 : -(Math.round(-x * 100) / 100.0);
    }
    
    protected static double _DPH(double x,double sazba,boolean zeZakladu) 
    {
        // Computes VAT from the base as x*sazba/100, or from a gross amount through the
        // coefficient; either result is rounded by _DPHRnd.
        if (zeZakladu)
            return _DPHRnd(x * sazba / 100);
        else
            return _DPHRnd(x * DPH_Koef(sazba));
    }
    // Výpočet DPH ze základu a naopak
    public static double DPH_Zaklad(double x,double sazba) 
    {
        return _DPH(x,sazba,true);
    }
    
    public static double Celkem_Zaklad(double x,double sazba)
    {
        // With standard rounding, a base of 1000 at 21 gives 1000 + 210 = 1210.
        return x + DPH_Zaklad(x,sazba);
    }
    
    public static double DPH_Celkem(double x,double sazba)
    {
        return _DPH(x,sazba,false);
    }  
   
    public static double Zaklad_Celkem(double x,double sazba)
    {
        // A gross 1210 at 21 gives VAT 1210*0.1736 = 210.056, which rounds to 210.06, so the base
        // is 999.94.
        return x - DPH_Celkem(x,sazba);
    }

    // pomocna podmetoda pro debuging
    static StringBuffer _saveRes(Resource res,StringBuffer s,String indent)
    {
        // Writes a node with children as a braced block and indents its children by one more tab;
        // a node's own data is written only when it has no children.
        if (res.child != null)
        {
            s.append(indent + res.sName + "{\n");
            Resource ch = res.child;
            while (ch != null)
            {
                _saveRes(ch,s,indent + "\t");
                ch = ch.next;
            }
            s.append(indent + "}\n");

        }
        else
        if (res.sData != null)
        {
            // Leaves with null data are skipped entirely.
            s.append(indent + res.sName + "=" + res.sData + "\n");
        }
        return s;
    }
    
    public static void saveResource(Resource res,String fileName)
    {
        try
        {
            // The text is encoded with the platform default charset.
            StringBuffer buffer = new StringBuffer();
            FileOutputStream outStream = new FileOutputStream(fileName);
            _saveRes(res,buffer,"    ");
            outStream.write(buffer.toString().getBytes()); 
            outStream.close();
        }
        catch (Exception ex)
        {
            // Errors are only logged, so a failed dump never stops PDF creation.
            Logger.getLogger(UBL2InvoiceEncoder.class.getName()).log(Level.SEVERE,null,ex);
        }
    }
  
    /**
     * One VAT row for a single rate: getDphsk accumulates the raw sums, calculate derives the
     * rest, and getTotal gives the amount to pay.
     */
    protected class Dphsk     // DPH
    {
        public double sazba;
        public double ZAKLPLN;
        public double DPHPLN;
        public double CELK_PLN;
        public double ZAKLZAL;
        public double DPHZAL;
        public double CELK_ZAL;
        public double ZAKLCELK;
        public double DPHCELK;
        public double CELK_CELK;
        public double CELK_MENA;
        /**
         * Set when some line's taxable amount differed from its line amount.
         */
        boolean totalByCELK_MENA;

        public void calculate(Resource d) 
        {
            // The rate is matched as Java's text for a double, so a rate of 21 is looked up as
            // "21.0" and must appear in that exact form.
            String sazby = "" + this.sazba;  //DPH
            
            Resource p = d.findResource("Invoice|PrepaidInvoice");
            if (p != null)
            {
                // Only the first prepaid subtotal with a matching percent is used; the rest are
                // skipped.
                p = p.findResource("cac:PrepaidTax|cac:TaxSubTotal");
                while (p !=null) 
                {
                    if (sazby.equals(p.get("cac:TaxCategory|cbc:Percent"))) 
                    {
                        String skd_bz = p.get("cbc:TaxableAmount");
                        String skd_dph = p.get("cbc:TaxAmount");
                        
                        // Prepaid amounts are stored negated.
                        this.ZAKLZAL = round2(-cApplet.string2double(skd_bz));
                        this.DPHZAL  = round2(-cApplet.string2double(skd_dph));
                        this.CELK_ZAL = this.ZAKLZAL + this.DPHZAL;

                        // Because ZAKLZAL is negative, this raises the base: 800 with a prepaid
                        // base of 200 becomes 1000.
                        this.ZAKLPLN -= this.ZAKLZAL;
                        break;
                    }
                    p = p.next;
                }
            }

            // With ZPUS_DPH 0, ZAKLPLN is a base and VAT is added on top; otherwise the
            // accumulated value is treated as a gross amount.
            if (UBL2InvoiceEncoder.ZPUS_DPH == 0) 
            { 
               // základ * sazbaDPH = DPH
                this.ZAKLPLN = round2(this.ZAKLPLN);
                this.CELK_PLN = UBL2InvoiceEncoder.Celkem_Zaklad(this.ZAKLPLN, this.sazba);
            } 
            else 
            { 
                // celkem * KOEF = DPH
                this.CELK_PLN = round2(this.ZAKLPLN);
                // The base is recovered from the gross amount through the 4-decimal coefficient.
                this.ZAKLPLN = UBL2InvoiceEncoder.Zaklad_Celkem(this.CELK_PLN, this.sazba);
            }
            
            // Taking VAT as the difference makes base plus VAT equal the total exactly.
            this.DPHPLN = UBL2InvoiceEncoder.round2(this.CELK_PLN - this.ZAKLPLN);      
            // Example with ZPUS_DPH 0 at 21, base 1000 and prepaid amounts -200 and -42: CELK_PLN
            // is 1210, CELK_ZAL -242, CELK_CELK 968, ZAKLCELK 800 and DPHCELK 168.
            this.CELK_CELK = round2(this.CELK_PLN + this.CELK_ZAL);
            this.ZAKLCELK = round2(this.ZAKLPLN + this.ZAKLZAL);
            this.DPHCELK = round2(this.DPHPLN + this.DPHZAL);
        }
              
        public double getTotal()
        {
            // With the flag set, the total is CELK_MENA grossed up by the rate, so 300 at 21 gives
            // 363.0; otherwise it is CELK_CELK.
            return totalByCELK_MENA ?  UBL2InvoiceEncoder.round2((100 + sazba) * CELK_MENA / 100) : CELK_CELK;
        }
    }
}
