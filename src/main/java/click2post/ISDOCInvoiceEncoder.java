package click2post;

import fastx.FastXSql;

import freelance.cApplet;

import graphix.Resource;
import graphix.Style;

import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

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
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;

/**
 * Třída vyplňující šablonu ActiveX modulu Graphix podle XML pro podepsané faktury PDF+ISDOC.
 *
 */
public class ISDOCInvoiceEncoder extends UBL2InvoiceEncoder
{
  static final String[][] fields2 =
  {
    { "ISDOCInvoiceEncoder.NOSIGN", "Nepodepisovat faktury", "checkbox" }
  };

  public String getPluginName()
  {
    return "ISDOCInvoiceEncoder";
  }

  /**
   * Vrací koncovku XML souboru.
   *
   * @return koncovka XML souboru
   */
  protected String xmlExtension()
  {
    return ".isdoc";
  }

  public String getPluginText()
  {
    return ("Faktura, podepsané soubory PDF+ISDOC(XML)");
  }

  /**
   * Převede dokument na XML, případně ho digitálně podepíše, a uloží do souboru.
   *
   * @param pathName úplná cesta k souboru XML
   * @throws Exception vyhazuje je vzniku chyby
   */
  protected void toXML(String pathName) throws Exception
  {
    document.setAttribute("xmlns", "http://isdoc.cz/namespace/invoice");
    document.setAttribute("version", "5.3");
    org.w3c.dom.Document top =
      DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation().createDocument(null, null, null);
    Element root = top.createElement(document.getName());
    boolean nosign = "N".equals(document.getTransport("Sign"));

    top.appendChild(root);

    // převeď data dokumentu na DOM
    copyAttr(root, document);
    copyElem(top, root, document);

    if (!nosign)
    {
      // Dokument se nejprve uloží do souboru...
      FileOutputStream fos = new FileOutputStream(pathName);
      StreamResult res = new StreamResult(fos);
      Transformer t = TransformerFactory.newInstance().newTransformer();

      t.setOutputProperty(OutputKeys.METHOD, "xml");
      t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
      t.transform(new DOMSource(top), res);
      fos.flush();
      fos.close();

      // ...a znovu ho načíst a podepsat
      top = XMLSignatureVerifier.load(pathName);

      KeyStore keyStore = App.app.loadSigningCert();
      String password = App.app.getSigningCertificatePassword();
      String alias = keyStore.aliases().nextElement();
      // Klíč a certifikát pro digitální podpis XML
      PrivateKey privateKey = (PrivateKey)keyStore.getKey(alias, password.toCharArray());
      X509Certificate cert = (X509Certificate)keyStore.getCertificate(alias);

      KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));

      // create XMLSignatureFactory that will be used to
      // generate the enveloped signature
      XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

      // create a Reference to the whole document (NOTE URI="" which means whole doc including the
      // <signature> element), and specify SHA-256 digest algorithm and enveloped signature transform.
      Reference ref = fac
        .newReference("", fac.newDigestMethod(DigestMethod.SHA256, null), Collections
          .singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null)),
          null, null);

      // Create the SignedInfo
      SignedInfo si = fac.newSignedInfo(
        // canonicalization method - inclusive XML canonicalization 1.0 without comments
        fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec)null),
        // signature method
        fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
        Collections.singletonList(ref));

      KeyInfoFactory kif = fac.getKeyInfoFactory();
      List x509Content = new ArrayList();
      x509Content.add(cert);
      X509Data xd = kif.newX509Data(x509Content);
      KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

      // create the signing context with the private key and the document root as parent of the signature
      DOMSignContext dsc = new DOMSignContext(keyEntry.getPrivateKey(), top.getDocumentElement());

      // Create the XMLSignature, but don't sign it yet.
      XMLSignature signature = fac.newXMLSignature(si, ki, null, null, null);

      // Sign the document and insert the signature into document
      signature.sign(dsc);
    }
    // Save document to XML file
    FileOutputStream fos = new FileOutputStream(pathName);
    StreamResult res = new StreamResult(fos);
    Transformer t = TransformerFactory.newInstance().newTransformer();

    t.setOutputProperty(OutputKeys.METHOD, "xml");
    t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
    t.transform(new DOMSource(top), res);
    fos.flush();
    fos.close();
  }

  /**
   * Doplní do resource odvozené údaje faktury (typ dokladu, data, součty podle sazeb DPH a režim DPH).
   *
   * @param document dokument k převedení na XResource
   * @param resource resource faktury k doplnění
   */
  protected void updateGraphixResource(Document document, Resource resource) throws Exception
  {
    String docType = resource.get("Invoice|DocumentType");

    if (docType == null)
      docType = "1";
    // Typ dokladu pro řádek "DOKLAD" podle typu dokl.
    String DOKLAD = (docType.equals("5") || docType.equals("4")) ? ":(TYPE_ZALOHOVA)" :
      docType.equals("1") ? ":(TYPE_DANOVA)" : (docType.equals("6") || docType.equals("2")) ? ":(TYPE_DOBROPIS)" : ":(TYPE_COMMON)";

    resource.set("Invoice|DOKLAD", DOKLAD + " " + resource.get("Invoice|ID"));

    resource.set("Invoice|DUZP", convertDate(resource.get("Invoice|TaxPointDate")));

    resource.set("Invoice|DAT_SPLA", convertDate(resource.get("Invoice|PaymentMeans|Payment|Details|PaymentDueDate")));

    resource.set("Invoice|DAT_VYS", convertDate(resource.get("Invoice|IssueDate")));

    if ("IBAN".equals(resource.get("Invoice|PaymentMeans|PaymentMeansChannel")))
      resource.set("L_UCET", "IBAN");

    double celkem = 0.0;
    Resource rezim = null;

    Resource item = resource.findResource("Invoice|InvoiceLines");
    if (item != null)
      item = item.child;

    for (; item != null; item = item.next)
    {
      item.set("InvoicedQuantity|unitCode", XUBL2_getNativeUnit(item.get("InvoicedQuantity|unitCode")));
      item.set("BaseQuantity|unitCode", XUBL2_getNativeUnit(item.get("BaseQuantity|unitCode")));

      double FULL_AMNT = cApplet.string2double(item.get("LineExtensionAmountCurr"));
      double PRICE_AMNT = cApplet.string2double(item.get("LineExtensionAmountCurr"));

      if (FULL_AMNT != 0)
      {
        String vatTmp = item.get("ClassifiedTaxCategory|Percent");
        
        if (vatTmp == null) vatTmp = "0";

        getDphsk(cApplet.string2double(vatTmp), FULL_AMNT, PRICE_AMNT);
      }
    }

    celkem = 0.0;
    if (dphsk.size() > 0)
    {
      int o = 1;
      int i = 0;
      // Pro každou sazbu DPH vypočítej součty
      for (i = 0; i < dphsk.size(); i++)
        dphsk.get(i).calculate(resource);

      // Nejdříve zpracuj sazbu 0%
      if (dphsk.get(0).sazba == 0.0)
      {
        UBL2InvoiceEncoder.Dphsk dphTmp = dphsk.get(0);

        resource.set("Invoice|CELK_BEZ", "Celkem: " + Style.formatDoubleString(Double.toString(dphTmp.CELK_CELK), 2, " "));
        resource.set("Invoice|ZALBEZ", "Zálohy: " + Style.formatDoubleString(Double.toString(dphTmp.ZAKLZAL), 2, " "));
        resource.set("Invoice|OSTBEZ", "Ostatní: " + Style.formatDoubleString(Double.toString(dphTmp.ZAKLPLN), 2, " "));
        celkem += dphTmp.getTotal();
        i = 1;
      }
      else
        i = 0;
      
      // Pak ostatní sazby
      for (; i < dphsk.size(); i++)
      {
        UBL2InvoiceEncoder.Dphsk dphTmp = dphsk.get(i);

        resource.set("Invoice|DPHP" + o, cApplet.double2string(dphTmp.sazba) + " %");
        resource.set("Invoice|ZAKLZAL" + o, Double.toString(dphTmp.ZAKLZAL));
        resource.set("Invoice|DPHZAL" + o, Double.toString(dphTmp.DPHZAL));
        resource.set("Invoice|CELK_ZAL" + o, Double.toString(dphTmp.CELK_ZAL));
        resource.set("Invoice|ZAKLPLN" + o, Double.toString(dphTmp.ZAKLPLN));
        resource.set("Invoice|DPHPLN" + o, Double.toString(dphTmp.DPHPLN));
        resource.set("Invoice|CELK_PLN" + o, Double.toString(dphTmp.CELK_PLN));
        resource.set("Invoice|ZAKLCELK" + o, Double.toString(dphTmp.ZAKLCELK));
        resource.set("Invoice|DPHCELK" + o, Double.toString(dphTmp.DPHCELK));
        resource.set("Invoice|CELK_CELK" + o, Double.toString(dphTmp.CELK_CELK));
        celkem += dphTmp.getTotal();
        o++;
      }
    }

    // Celková částka k úhradě
    resource.set("Invoice|UHRADIT", Double.toString(celkem));

    rezim = resource.findResource("Invoice|TaxTotal");
    if (rezim != null)
      rezim = rezim.child;

    // První neprázdný název daňové kategorie
    String V_MEMO = null;
    for (; (rezim != null) && cApplet.nullStr(V_MEMO); rezim = rezim.next)
      V_MEMO = rezim.get("TaxCategory|Name");

    resource.set("Invoice|D_REZIM", V_MEMO);
  }

  /**
   * Rekurzivní metoda generující strukturu ActiveX resource ekvivalentní stromu dokumentu
   * uloženému v instanci {@link Document}. V případě potřeby se zde vloží číselné indexy
   * k odstavcům pro možnost předání iterace dokladů tiskové šabloně.
   *
   * @param document dokument k převedení na resource
   * @param resource resource, do kterého se uloží obsah předaného dokumentu
   * @param neindexuj true zakáže indexování odstavců při konverzi na resource
   */
  protected void getGraphixResource(Document document, Resource resource, boolean neindexuj) throws Exception
  {
    Resource child = resource.addChild(document.getName() != null ? document.getName() : "document", null, null, neindexuj);

    child.sData = document.get();

    Iterator<Map.Entry<String, Document>> el = document.getElements();
    Vector<Document> v = new Vector<Document>();

    while (el.hasNext())
    {
      Document item = el.next().getValue();
      Resource parent = child;
      boolean uprav = false;

      v.clear();
      if (item.nextOfSameType != null)
        // Je to první ze skupiny stejných odstavců za sebou? Přidej "průhledný" odstavec ("|0").
        {
        uprav = true;
        child.addChild(item.getName(), null, null, true);
      }
      if (uprav)
      // uprav true => item je první odstavec v poli.
      // Polož ho na začátek vektoru k zařazení pod parent.
      {
        v.add(item);
        // Jsou tam ještě nějaké?
        while (item.nextOfSameType != null)
          // Vlož je do vektoru odzadu.
        {
          item = item.nextOfSameType;
          v.add(item);
        }
        // Postupuj od konce pole.
        for (int i = v.size() - 1; i >= 0; i--)
          getGraphixResource(v.get(i), child, true);
      }
      else
        getGraphixResource(item, child, true);
      child = parent;
    }
    Iterator<Map.Entry<String, String>> attrs = document.getAttributes();

    while (attrs.hasNext())
    {
      Map.Entry<String, String> entry = attrs.next();

      child.set(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Vrací textový řetězec jednoznačně identifikující daný doklad v rámci roku.
   * Řetězec se skládá z roku, označení "VF", kódu dokladu a pořadového čísla.
   * Výsledný tvar závisí na masce (NZI1.MASKA, NZI1.MASKA2 nebo parametr ECOTRON|fa_parcmask)
   * a na pořadí částí (NZI1.ID_PORADI nebo parametr ECOTRON|fa_parcid_poradi).
   *
   * @param rok rok, ze kterého pochází daný doklad
   * @param kod textový kod dokladu
   * @param cdok pořadové číslo dokumentu v rámci druhu dokladu a roku
   * @return formátovaný textový řetězec jednoznačně identifikující daný doklad od ostatních dokladů
   */
  public static String VF_parcByPrefix(int rok, String kod, int cdok)
  {
    String CDOK = "";
    String V_TMP;
    StringBuffer s = new StringBuffer();

    V_TMP = Integer.toString(cdok);

    while (V_TMP.length() < 5)
    {
      V_TMP = "0" + V_TMP;
    }

    CDOK = Integer.toString(rok) + "VF" + kod + V_TMP;

    FastXSql conn = cApplet.sql();
    String parc_fmt = null;
    String parc_id = null;

    conn.SqlImme("SELECT MASKA,MASKA2,ID_PORADI FROM NZI1 WHERE MASKA IS NOT NULL AND KOD='" + String.valueOf(kod).replace("'", "''") + "'", 3);
    parc_fmt = conn.SqlImmeNext();
    String maska2 = conn.SqlImmeNext();

    parc_id = conn.SqlImmeNext();

    if (rok > 2009 && !App.nullStr(maska2))
      parc_fmt = maska2;
    if (App.nullStr(parc_fmt))
      parc_fmt = cApplet.getDBParamText("ECOTRON|fa_parcmask");
    if (App.nullStr(parc_id))
      parc_id = cApplet.getDBParamText("ECOTRON|fa_parcid_poradi");

    if (!App.nullStr(parc_id))
    {
      if (parc_id.length() == 4 && parc_id.indexOf('R') != -1 && parc_id.indexOf('D') != -1 && parc_id.indexOf('P') != -1 && parc_id.indexOf('C') != -1)
      {
        CDOK = "";
        for (int i = 0; i < 4; i++)
        {

          switch (parc_id.charAt(i))
          {
            case 'R':
              CDOK = CDOK + Integer.toString(rok);
              break;
            case 'C':
              CDOK = CDOK + V_TMP;
              break;
            case 'P':
              CDOK = CDOK + kod;
              break;
            case 'D':
              CDOK = CDOK + "VF";
              break;
          }
        }
      }
      else
      {
        // chybný formát - zůstává výchozí pořadí částí
      }
    }
    if (App.nullStr(parc_fmt))
      parc_fmt = "+--+--++-++++";
    int len = parc_fmt.length();
    if (len > 13)
      len = 13; // maska má nejvýše 13 znaků

    for (int i = 0; i < len; i++)
    {
      char c = parc_fmt.charAt(i);
      if (c == '+')
      {
        s.append(CDOK.charAt(i));
      }
      else
      {
        if (c == '-')
          ;
        else
        {
          s.append(c);
        }
      }
    }

    return s.toString();
  }
}
