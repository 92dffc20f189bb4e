/*
 * Builds UBL2 invoice documents from JUNO invoice tables and sends each one by mail, or adds it to
 * a shared PDF for printing when sending is skipped, fails or the document is marked invalid. send
 * drives a loop over the input rows. For each row, createDocument queries company registration,
 * invoice header, VAT sums and invoice lines, fills a Document tree, calls prepaidAmount for
 * prepayment deductions, and sets transport keys that name the encoder, sender, template and
 * recipients. getTemplatePath resolves the report template through a static cache, shared by all
 * instances, and falls back to a configured default. send records each outcome in sentDocuments,
 * which getSentDocumentList returns and which each send call clears.
 */
package click2post;

import fastx.FastXSql;

import freelance.cApplet;

import graphix.Resource;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

/**
 * Hromadné generování UBL2 faktur formou tisku / emailu z rozhraní JUNO
 */
public class JUNO_UBL2Invoice {
   /**
    * Seznam odeslaných a vytisknutých dokumentů.
    */
   StringBuffer sentDocuments = new StringBuffer();
   
   /**
    * Cache načtených šablon.
    */
   protected static HashMap<String, Resource> templateCache = new HashMap<>();
   /**
    * Fallback template that getTemplatePath loads at most once, the first time a requested
    * template is missing. Being static, it is shared by all instances and kept for the life of the
    * class.
    */
   protected static Resource defaultTemplate;

   /**
    * Vygeneruje faktury a odešle je; neodeslané zařadí do PDF pro tisk.
    * @param rows Vstupní doklady
    * @param printAll true - nic se neodesílá, všechny doklady se zařadí do tisku
    * @param signDocument false - dokumenty se nepodepisují
    */
   public void send(InputRows rows, boolean printAll, boolean signDocument) {
      // The list is cleared before the null check, so a call with null rows still leaves an empty
      // list rather than the previous batch.
      sentDocuments.setLength(0);
      if (rows==null)
         return;
      App.initProcessing();
      // A single PDF collects every invoice of the batch that ends up in print, so the user opens
      // one file at the end.
      GraphixRenderer g = App.pdfReportCreate("Click2Post.pdf");
      // Stays true until the first invoice is added to the PDF. It decides both how the PDF is
      // closed and whether the user is offered the file.
      boolean emptyPrintPdfPage = true;
      boolean error = false;
      for (int i=0; i<rows.getRowCount(); i++) {
         int rok=rows.getRok(i);
         String ddok=rows.getDDok(i);
         String pref=rows.getPrefix(i);
         int cdok=rows.getCdok(i);
         try {
            App.app.logRowStart("Faktura "+rok+"/"+ddok+"/"+pref+"/"+cdok);
            // Vygenerování faktury
            Document document = createDocument(rok, ddok, pref, cdok);
            // Signing is turned off per document through the transport key Sign. When signing is
            // requested, the key is left as createDocument set it.
            if (!signDocument) {
               document.setTransport("Sign","N");
            }
            // Odeslání nebo uloží pro tisk
            boolean sendOk = printAll ? false : App.app.sendDocument(document);
            // A document that XUBL2_payment marked as not valid to send is printed even when
            // sendDocument returned true.
            boolean toPrint = !sendOk || !document.validToSend;
            if (toPrint) {
               // createDocument stored this template path, either the requested one or the
               // fallback chosen by getTemplatePath.
               String templateName = document.getTransport("UBL2InvoiceEncoder.Renderer");
               Resource parentReport = GraphixRenderer.resourceFileLoad(templateName);
               Resource r = App.app.getGraphixResource(document, parentReport);
               // Passes the parent of the resource built for this document, or null when
               // getGraphixResource returns no resource.
               g.reinitialize(parentReport.child, r==null?r:r.parent);
               g.pdfReportAdd();
               emptyPrintPdfPage = false;
               App.app.logRowEnd("<font color=red>zařazeno do tisku</font>");
            } else {
               App.app.logRowEnd("odesláno");
            }
            // Uložení údajů o doručení
            if (!printAll) {
               // Only runs when sending was attempted, so in print-all mode getSentDocumentList
               // returns an empty string.
               assignSent(rok, ddok, pref, cdok, document, toPrint);
            }
            // Cleanup comes after assignSent because assignSent still reads the MailSender.TO
            // transport value from the document.
            document.clean();
            document = null;
         } catch (Exception e) {
            error = true;
            e.printStackTrace();
            cApplet.errText(e!=null?e.getMessage():"Null pointer exception.");
            e.printStackTrace();
            // After an error the batch counts as having no printable pages, so the user is not
            // offered the PDF even if earlier rows were added to it.
            emptyPrintPdfPage = true;
            // The first failing invoice stops the batch. Invoices handled before it stay sent and
            // stay listed in sentDocuments.
            break;
         }
      }
      // PDF se ukládá jen pokud nedošlo k chybě, po chybě se jen zavře.
      if (!error) {
         // Passes whether no invoice was added to the PDF. After an error, true is passed
         // regardless.
         g.pdfReportClose(emptyPrintPdfPage);
      } else {
         g.pdfReportClose(true);
      }
      if (!emptyPrintPdfPage) {
         cApplet.okBox("Bude otevřen PDF soubor s dokumenty, které byly zařazeny do tisku.", "Informace ");
         App.openLastPrinted();
      }
      App.app.showResult();
   }

   /**
    * Appends one entry to sentDocuments in the form rok/ddok/prefix/cdok/recipient, with entries
    * separated by "~". A printed document gets "tisk" as its recipient. For example, rok 24, ddok
    * FV, prefix A, cdok 15 printed and then a mailed one give "24/FV/A/15/tisk~24/FV/A/16/x@y".
    * The recipient may itself contain commas when createDocument appended a copy address.
    */
   protected void assignSent(int rok, String ddok, String pref, int cdok, Document document, boolean toPrint) throws Exception {
      if (sentDocuments.length()>0) {
         sentDocuments.append("~");
      }
      String email=document.getTransport("MailSender.TO");
      if (toPrint) {
         email="tisk";
      }
      sentDocuments.append(rok+"/"+ddok+"/"+pref+"/"+cdok+"/"+email);
   }
   
   /**
    * @return Vrací seznam odeslaných a vytisknutých dokumentů.
    */
   public String getSentDocumentList() {
      // Returns the entries collected by the current or most recent send call.
      return sentDocuments.toString();
   }
      

   /**
    * Adds a PrepaidInvoice block for type "3" lines with a negative price, grouped by VAT
    * percentage. These deduction lines are stored as negatives, so every amount is negated before
    * output. For example, a group at DPHP 21 with CENA_C summing to -1000 yields TaxableAmount
    * 1000.0 and TaxAmount 210.0. The block is created only when at least one group exists. It
    * shares the caller's sql object, so the caller must read its current result before this runs.
    */
   protected void prepaidAmount(Document invoice, FastXSql sql, int rok, String ddok, String pref, int cdok) throws Exception {
      sql.SqlImmeRows("SELECT DPHP,SUM(CENA_C),SUM(CENA_C*(100.0+DPHP)/100),SUM(CENA_C*(DPHP)/100) FROM FA02 WHERE ROK="+rok+" AND DDOK='"+quote(ddok)+"' AND PREFIX='"+quote(pref)+"' AND CDOK="+cdok+" AND CENA_C<0 AND TYP_RAD='3' GROUP BY DPHP", 4, -1);
      Document prepaidInvoice=null;
      Document prepaidTax=null;
      double totalTax=0.0;
      double totalInclVat=0.0;
      double totalZero=0.0;
      double totalHigh=0.0;
      while (sql.result()) {
         double taxPerc=sql.SqlImmeNextDouble();
         double taxBase=sql.SqlImmeNextDouble();
         double totalVat=sql.SqlImmeNextDouble();
         double tax=sql.SqlImmeNextDouble();
         // The wrapper elements are created lazily on the first group, so an invoice without
         // deductions gets no PrepaidInvoice element at all.
         if (prepaidInvoice==null) {
            prepaidInvoice=invoice.create("PrepaidInvoice", false);
            prepaidTax=prepaidInvoice.create("cac:PrepaidTax", false);
         }
         Document taxSubTotal=prepaidTax.add("cac:TaxSubTotal", new String[]{"cbc:TaxableAmount", Double.toString(-taxBase), "cbc:TaxAmount", Double.toString(-tax)});
         taxSubTotal.setAttribute("cbc:TaxableAmount", "amountCurrencyID", "CZK");
         taxSubTotal.setAttribute("cbc:TaxableAmount", "amountCurrencyCodeListVersionID", "0.3");
         taxSubTotal.setAttribute("cbc:TaxAmount", "amountCurrencyID", "CZK");
         taxSubTotal.setAttribute("cbc:TaxAmount", "amountCurrencyCodeListVersionID", "0.3");
         taxSubTotal.add("cac:TaxCategory", new String[]{"cac:ID", "VAT", "cbc:Percent", Double.toString(taxPerc), "cac:TaxScheme|cac:TaxTypeCode", "VAT"});
         totalTax+=tax;
         totalInclVat+=totalVat;
         // Every non-zero rate is added to totalHigh, so the split only separates zero-rated from
         // taxed bases. Both are summed together below.
         if (taxPerc==0.0) {
            totalZero+=taxBase;
         } else {
            totalHigh+=taxBase;
         }
         sql.fetchNext();
      }
      if (prepaidInvoice!=null) {
         // TotalTaxAmount is omitted when all deduction groups are zero-rated.
         if (totalTax!=0.0) {
            prepaidTax.create("cac:TotalTaxAmount", false).set(Double.toString(-totalTax));
            prepaidTax.setAttribute("cac:TotalTaxAmount", "amountCurrencyID", "CZK");
            prepaidTax.setAttribute("cac:TotalTaxAmount", "amountCurrencyCodeListVersionID", "0.3");
         }
         prepaidInvoice.add("cac:PrepaidAmount", new String[]{"cbc:LineExtensionTotalAmount", Double.toString(-(totalZero+totalHigh)), "cbc:TaxExclusiveTotalAmount", Double.toString(-(totalZero+totalHigh)), "cbc:TaxInclusiveTotalAmount", Double.toString(-totalInclVat)});
         prepaidInvoice.setAttribute("cac:PrepaidAmount|cbc:LineExtensionTotalAmount", "amountCurrencyID", "CZK");
         prepaidInvoice.setAttribute("cac:PrepaidAmount|cbc:LineExtensionTotalAmount", "amountCurrencyCodeListVersionID", "0.3");
         prepaidInvoice.setAttribute("cac:PrepaidAmount|cbc:TaxExclusiveTotalAmount", "amountCurrencyID", "CZK");
         prepaidInvoice.setAttribute("cac:PrepaidAmount|cbc:TaxExclusiveTotalAmount", "amountCurrencyCodeListVersionID", "0.3");
         prepaidInvoice.setAttribute("cac:PrepaidAmount|cbc:TaxInclusiveTotalAmount", "amountCurrencyID", "CZK");
         prepaidInvoice.setAttribute("cac:PrepaidAmount|cbc:TaxInclusiveTotalAmount", "amountCurrencyCodeListVersionID", "0.3");
      }
   }

   /**
    * Builds the whole invoice Document for one key in this order: registration and header queries,
    * per-rate VAT sums, parties, payment, tax totals, prepayments, lines, type code, then
    * transport settings. Invoice, partner and address rows are joined by the same filter
    * throughout. The method throws if the registration or invoice header row is missing. All SQL
    * runs through the single shared sql object, so each result is read completely before the next
    * query replaces it.
    */
   protected Document createDocument(int rok, String ddok, String pref, int cdok) throws Exception {
      Document invoice = App.createDocument("Invoice");
      double discount1=0.0;
      double discount2=0.0;
      double totalVat1=0;
      double totalVat2=0;
      double discount3=0.0;
      double totalVat3=0;
      FastXSql sql=cApplet.sql();
      String invoiceFilter="A.ROK="+rok+" AND A.DDOK='"+quote(ddok)+"' AND A.PREFIX='"+quote(pref)+"' AND A.CDOK="+cdok;
      // Two queries are sent in one batch separated by "~". res[0] holds the registration rows and
      // res[1] holds the invoice header with its VAT regime.
      String[] res=sql.SqlImmeBatch(
      "SELECT NAZEV,IC,DIC,ULICE,CPOP,OBEC,PSC,BUCET,BUSTAV,TEL,EMAIL,FAX,REJSTRIK,JMENO FROM REGDPH ORDER BY REG_OD DESC~"
     +"SELECT DR.DPH1_PROC,DR.DPH2_PROC,DR.DPH3_PROC,A.ZAOK,A.ZPUS_DPH,A.DAT_SPLA,C2P_VF_EMAIL,A.FORM,A.POZN,A.BAN_SPOJ,DR.NAZEV FROM FA01 A,NZA46 N,NZA47 S,NZA47 F,NZII10 DR WHERE "+invoiceFilter+" AND A.D_REZIM=DR.KOD AND A.SIDLO=S.A_KOD AND A.ADRESA=F.A_KOD AND A.PARTNER=N.KOD");
      // REGDPH is ordered by REG_OD descending, so only the first row, the latest registration, is
      // read.
      sql.SqlImmeSetBatchResult(res[0]);
      if (!sql.result()) {
         throw new RuntimeException("Registraci firmy (REGDPH) nelze na\ufffd\ufffdst.");
      }
      // Columns are read positionally in SELECT order. Adding or removing a column means adding or
      // removing the matching read at the same position.
      String companyName=sql.SqlImmeNext();
      String companyIco=sql.SqlImmeNext();
      String companyDic=sql.SqlImmeNext();
      String companyStreet=sql.SqlImmeNext();
      // The house number is skipped, so the supplier street is written without it.
      sql.SqlImmeNext(); // CPOP
      String companyCity=sql.SqlImmeNext();
      String companyZip=sql.SqlImmeNext();
      String companyAccount=sql.SqlImmeNext();
      String companyBank=sql.SqlImmeNext();
      String companyPhone=sql.SqlImmeNext();
      String companyEmailAddress=sql.SqlImmeNext();
      String companyFax=sql.SqlImmeNext();
      String companyRegister=sql.SqlImmeNext();
      String companyContact=sql.SqlImmeNext();
      // Součty DPH
      sql.SqlImmeSetBatchResult(res[1]);
      if (!sql.result()) {
         throw new RuntimeException("Faktura "+rok+"/"+ddok+"/"+pref+"/"+cdok+" nenalezena.");
      }
      double vatPerc1=sql.SqlImmeNextDouble();
      double vatPerc2=sql.SqlImmeNextDouble();
      double vatPerc3=sql.SqlImmeNextDouble();
      String roundingScheme=sql.SqlImmeNext();
      // The rounding scheme and VAT mode are stored in static fields of UBL2InvoiceEncoder, so
      // they keep the values of the last invoice processed.
      UBL2InvoiceEncoder.ZAOK=roundingScheme;
      int vatScheme=sql.SqlImmeNextInt();
      UBL2InvoiceEncoder.ZPUS_DPH=vatScheme;
      String payDate=sql.SqlImmeNext();
      String email=sql.SqlImmeNext();
      String templateSuffix=sql.SqlImmeNext();
      String note=sql.SqlImmeNext();
      String invoiceAccount=sql.SqlImmeNext();
      // An invoice without its own bank link falls back to the company account from the
      // registration.
      if (cApplet.nullStr(invoiceAccount)) {
         invoiceAccount=companyAccount;
      }
      String taxDescription=sql.SqlImmeNext();
      String bic="";
      String iban="";
      // IBAN and BIC stay empty strings when the account has no NZII6 row. They are used only for
      // foreign delivery and in the bank branch element.
      sql.SqlImme("SELECT IBAN,SWIFT FROM NZII6 WHERE BAN_SPOJ='"+quote(invoiceAccount)+"'", 2);
      if (sql.result()) {
         iban=sql.SqlImmeNext();
         bic=sql.SqlImmeNext();
      }
      // A rate equal to an earlier-checked rate is not summed again, so each percentage is counted
      // once. For example, rates 21, 21, 0 fill only totalVat2, and totalVat1 and totalVat3 stay
      // 0. Rate 2 is always summed when it is non-zero.
      if (vatPerc1!=0.0 && vatPerc2!=vatPerc1) {
         sql.SqlImme("SELECT SUM(CENA_C) FROM FA02 A WHERE "+invoiceFilter+" AND DPHP="+vatPerc1, 1);
         totalVat1=UBL2InvoiceEncoder.round2(sql.SqlImmeNextDouble());
      }
      if (vatPerc2!=0.0) {
         sql.SqlImme("SELECT SUM(CENA_C) FROM FA02 A WHERE "+invoiceFilter+" AND DPHP="+vatPerc2, 1);
         totalVat2=UBL2InvoiceEncoder.round2(sql.SqlImmeNextDouble());
      }
      if (vatPerc3!=0.0 && vatPerc2!=vatPerc3 && vatPerc1!=vatPerc3) {
         sql.SqlImme("SELECT SUM(CENA_C) FROM FA02 A WHERE "+invoiceFilter+" AND DPHP="+vatPerc3, 1);
         totalVat3=UBL2InvoiceEncoder.round2(sql.SqlImmeNextDouble());
      }
      sql.SqlImme("SELECT SUM(CENA_C) FROM FA02 A WHERE "+invoiceFilter+" AND DPHP=0", 1);
      UBL2InvoiceEncoder.round2(sql.SqlImmeNextDouble());

      double taxBase1, taxBase2, taxBase3;
      // When vatScheme > 0 the summed line prices are taken as totalVat and taxBase is derived from
      // them. Otherwise the sums are taken as taxBase and totalVat is derived. The rounding
      // differences below need both values.
      if (vatScheme>0) {
         // Cena vstupu bez DPH
         taxBase1=UBL2InvoiceEncoder.Zaklad_Celkem(totalVat1, vatPerc1);
         taxBase2=UBL2InvoiceEncoder.Zaklad_Celkem(totalVat2, vatPerc2);
         taxBase3=UBL2InvoiceEncoder.Zaklad_Celkem(totalVat3, vatPerc3);
      } else {
         // Cena vstupu včetně DPH
         taxBase1=totalVat1;
         taxBase2=totalVat2;
         taxBase3=totalVat3;
         totalVat1=UBL2InvoiceEncoder.Celkem_Zaklad(taxBase1, vatPerc1);
         totalVat2=UBL2InvoiceEncoder.Celkem_Zaklad(taxBase2, vatPerc2);
         totalVat3=UBL2InvoiceEncoder.Celkem_Zaklad(taxBase3, vatPerc3);
      }
      // DPH podle sazeb
      double tax1=UBL2InvoiceEncoder.round2(totalVat1-taxBase1);
      double tax2=UBL2InvoiceEncoder.round2(totalVat2-taxBase2);
      double tax3=UBL2InvoiceEncoder.round2(totalVat3-taxBase3);
      
      // No result check is made here. The same filter and joins already returned a header row in
      // the batch above.
      res=sql.SqlImmeBatch(
            "SELECT A.DAT_VYS,A.DAT_PLN,N.NAZEV,S.ULICE,S.MISTO,S.PSC,S.ZEME,A.DIC,A.OSOBA,F.ULICE,F.MISTO,F.PSC,F.ZEME,A.ZPUS_UHR,A.DAT_SPLA,A.KCDPH,A.MENA,A.KC,A.KURZ,A.DEV,N.ICO,N.EMAIL,DR.DPH1_PROC,DR.DPH2_PROC,DR.DPH3_PROC,A.PARC,A.OBJEDNAVKA FROM FA01 A,NZA46 N,NZA47 S,NZA47 F,NZII10 DR WHERE "
           +invoiceFilter
           +" AND A.D_REZIM=DR.KOD AND A.SIDLO=S.A_KOD AND A.ADRESA=F.A_KOD AND A.PARTNER=N.KOD ");
      
      sql.SqlImmeSetBatchResult(res[0]);
      String datVys=sql.SqlImmeNext();
      String datPl=sql.SqlImmeNext();
      
      String buyerName=sql.SqlImmeNext();
      String buyerStreet=sql.SqlImmeNext();
      String buyerCity=sql.SqlImmeNext();
      String buyerZip=sql.SqlImmeNext();
      String buyerCountry=sql.SqlImmeNext();
      String buyerVat=sql.SqlImmeNext();
      String buyerContact=sql.SqlImmeNext();
      String deliveryStreet=sql.SqlImmeNext();
      String deliveryCity=sql.SqlImmeNext();
      String deliveryZip=sql.SqlImmeNext();
      String deliveryCountry=sql.SqlImmeNext();
      String paymentType=sql.SqlImmeNext();
      String dueDate=sql.SqlImmeNext();
      // Skipped columns keep the positional reads aligned with the SELECT list.
      sql.SqlImmeNext(); // KCDPH
      String currency=sql.SqlImmeNext();
      sql.SqlImmeNext(); // KC
      double exchangeRate=sql.SqlImmeNextDouble();
      // The payable amount is kept as the raw column string and written unchanged into
      // LegalMonetaryTotal.
      String totalPayed=sql.SqlImmeNext();
      String buyerIco=sql.SqlImmeNext();
      String buyerEmail=sql.SqlImmeNext();
      sql.SqlImmeNext(); // DPH1_PROC
      sql.SqlImmeNext(); // DPH2_PROC
      sql.SqlImmeNext(); // DPH3_PROC
      String invoiceNumber=sql.SqlImmeNext();
      String orderNumber=sql.SqlImmeNext();

      String currencyCode=UBL2InvoiceEncoder.XUBL2_currency(currency);
      
      // Faktura - hlavička
      invoice.set(new String[]{"cbc:ID",invoiceNumber,"cbc:CopyIndicator","false","cbc:IssueDate",App.getISODateString(datVys),"cbc:TaxPointDate",App.getISODateString(datPl),"cac:OrderReference|cbc:ID",orderNumber,"cbc:Note",note});

      
      // Dodavatel (společnost)   -------------
      Document supplierParty=invoice.create("cac:AccountingSupplierParty", false);
      Document party=supplierParty.create("cac:Party", false);
      party.set(new String[]{"cac:PartyIdentification|cbc:ID",companyIco, "cac:PartyName|cbc:Name", companyName});
      party.setAttribute("cac:PartyIdentification|cbc:ID", "schemeAgencyName", companyRegister);
      party.set("cac:PostalAddress", new String[]{"cbc:StreetName",companyStreet, "cbc:CityName", companyCity, "cbc:PostalZone", companyZip, "cac:Country|cbc:IdentificationCode", "CZ"});
      party.set("cac:PartyTaxScheme", new String[]{"cbc:RegistrationName",companyName, "cbc:CompanyID", companyDic, "cac:TaxScheme|cbc:ID", "platce DPH"});
      party.set("cac:Contact", new String[]{"cbc:Name",companyContact, "cbc:Telephone", companyPhone, "cbc:Telefax", companyFax, "cbc:ElectronicMail", companyEmailAddress});
      supplierParty.set("cac:AccountingContact|cbc:ID", "AUTOMAT");

      
      // Odběratel (klient)   -------------
      Document customerParty=invoice.create("cac:AccountingCustomerParty", false);
      party=customerParty.create("cac:Party", false);
      party.set(new String[]{"cac:PartyIdentification|cbc:ID",buyerIco, "cac:PartyName|cbc:Name", buyerName});
      // Adresa
      party.set("cac:PostalAddress", new String[]{"cbc:StreetName",buyerStreet, "cbc:CityName", buyerCity, "cbc:PostalZone", buyerZip, "cac:Country|cbc:IdentificationCode", buyerCountry});
      // Vat number
      party.set("cac:PartyTaxScheme", new String[]{"cbc:CompanyID",buyerVat, "cac:TaxScheme|cbc:Name", "pl\ufffdtce DPH"});
      // Contact
      party.set("cac:Contact", new String[]{"cbc:Name",buyerContact, "cbc:ElectronicMail", buyerEmail});
      
      
      
      // Doručovací adresa -------
      if (cApplet.nullStr(deliveryCountry)) deliveryCountry="CZ";
      invoice.set("cac:Delivery|cac:DeliveryAddress", new String[]{"cbc:StreetName",deliveryStreet, "cbc:CityName", deliveryCity, "cbc:PostalZone", deliveryZip, "cac:Country|cbc:IdentificationCode", deliveryCountry});

      String paymentChannel;
      // The test is a substring search in "CZ,CR", so CZ, CR and any fragment such as C count as
      // domestic. Any other country, for example SK, switches to IBAN and replaces the account
      // with the IBAN looked up above, which may be empty.
      if ("CZ,CR".indexOf(deliveryCountry)==-1) {
         paymentChannel="IBAN";
         invoiceAccount=iban;
      } else paymentChannel="BBAN";

      // Typ platby   -------------
      String paymentCode=XUBL2_payment(invoice, paymentType);
      invoice.set("cac:PaymentMeans", new String[]{"cbc:PaymentMeansCode",paymentCode, "cbc:InstructionNote",paymentType,"cbc:PaymentChannelCode",paymentChannel,"cbc:PaymentDueDate",App.getISODateString(dueDate)});
      invoice.setAttribute("cac:PaymentMeans|cbc:PaymentChannelCode", "languageID", "cs-CZ");
      invoice.set("cac:PaymentMeans|cac:PayeeFinancialAccount", new String[]{"cbc:ID", invoiceAccount, "cbc:Name",companyBank,"cbc:AccountTypeCode","Current", "cbc:CurrencyCode", currencyCode, "cac:Country|cbc:IdentificationCode", "CZ"});
      invoice.set("cac:PaymentMeans|cac:PayeeFinancialAccount|cac:FinancialInstitutionBranch|cac:FinancialInstitution", new String[]{"cbc:ID",bic, "cbc:Name", companyBank});

      invoice.set("cac:PaymentTerms|cbc:Note",payDate);

      // Sleva na fakturu
      if ( discount1!=0.0 ) {
         invoice.add("cac:AllowanceCharge", new String[]{
            "cbc:ID", Double.toString(vatPerc1)
            ,"cbc:ChargeIndicator", "false"
            ,"cbc:AllowanceChargeReasonCode", "19"
            ,"cbc:Amount", Double.toString(discount1)
            ,"cac:TaxCategory|cbc:Percent", Double.toString(vatPerc1)
            ,"cac:TaxCategory|cac:TaxScheme|cbc:Name", "DPH"});
      }
      if ( discount2!=0.0 ) {
         invoice.add("cac:AllowanceCharge", new String[]{
            "cbc:ID", Double.toString(vatPerc2)
            ,"cbc:ChargeIndicator", "false"
            ,"cbc:AllowanceChargeReasonCode", "19"
            ,"cbc:Amount", Double.toString(discount2)
            ,"cac:TaxCategory|cbc:Percent", Double.toString(vatPerc2)
            ,"cac:TaxCategory|cac:TaxScheme|cbc:Name", "DPH"});
      }
      if ( discount3!=0.0 ) {
         invoice.add("cac:AllowanceCharge", new String[]{
            "cbc:ID", Double.toString(vatPerc3)
            ,"cbc:ChargeIndicator", "false"
            ,"cbc:AllowanceChargeReasonCode", "19"
            ,"cbc:Amount", Double.toString(discount3)
            ,"cac:TaxCategory|cbc:Percent", Double.toString(vatPerc3)
            ,"cac:TaxCategory|cac:TaxScheme|cbc:Name", "DPH"});
      }
      
      // Celkové hodnoty dokladu
      double taxHome1=tax1*exchangeRate;
      double taxHome2=tax2*exchangeRate;
      double taxHome3=tax3*exchangeRate;
      double taxBaseHome1=taxBase1*exchangeRate;
      double taxBaseHome2=taxBase2*exchangeRate;
      double taxBaseHome3=taxBase3*exchangeRate;

      // Only home-currency tax amounts are rounded: "4P" uses round05 and "5K" uses round0. Any
      // other scheme, and all tax bases, stay unrounded.
      if ("4P".equals(roundingScheme)) {
         taxHome1=UBL2InvoiceEncoder.round05(taxHome1);
         taxHome2=UBL2InvoiceEncoder.round05(taxHome2);
         taxHome3=UBL2InvoiceEncoder.round05(taxHome3);
      } else if ("5K".equals(roundingScheme)) {
         taxHome1=UBL2InvoiceEncoder.round0(taxHome1);
         taxHome2=UBL2InvoiceEncoder.round0(taxHome2);
         taxHome3=UBL2InvoiceEncoder.round0(taxHome3);
      }
 
      // The total is the sum of the three home-currency taxes after rounding, so it matches the
      // three subtotals below.
      Document total=invoice.set("cac:TaxTotal", new String[]{"cbc:TaxAmount",Double.toString(taxHome1+taxHome2+taxHome3), "cbc:TaxEvidenceIndicator", "true"});
      total.setAttribute("cbc:TaxAmount", "currencyID", "CZK");

      // Celková hodnota dle sazeb
      Document subTotal=total.add("cbc:TaxSubtotal", new String[]{"cbc:TaxAmount",Double.toString(taxHome1), "cbc:TaxableAmount", Double.toString(taxBaseHome1)
          ,"cbc:Percent",Double.toString(vatPerc1),"cac:TaxCategory|cbc:Name",taxDescription,"cac:TaxCategory|cbc:Percent",Double.toString(vatPerc1),"cac:TaxCategory|cac:TaxScheme|cbc:Name","DPH"});
      subTotal.setAttribute("cbc:TaxAmount", "currencyID", "CZK");
      subTotal.setAttribute("cbc:TaxableAmount", "currencyID", "CZK");
      subTotal=total.add("cbc:TaxSubtotal", new String[]{"cbc:TaxAmount",Double.toString(taxHome2), "cbc:TaxableAmount", Double.toString(taxBaseHome2)
          ,"cbc:Percent",Double.toString(vatPerc2),"cac:TaxCategory|cbc:Name",taxDescription,"cac:TaxCategory|cbc:Percent",Double.toString(vatPerc2),"cac:TaxCategory|cac:TaxScheme|cbc:Name","DPH"});
      subTotal.setAttribute("cbc:TaxAmount", "currencyID", "CZK");
      subTotal.setAttribute("cbc:TaxableAmount", "currencyID", "CZK");
      subTotal=total.add("cbc:TaxSubtotal", new String[]{"cbc:TaxAmount",Double.toString(taxHome3), "cbc:TaxableAmount", Double.toString(taxBaseHome3)
          ,"cbc:Percent",Double.toString(vatPerc3),"cac:TaxCategory|cbc:Name",taxDescription,"cac:TaxCategory|cbc:Percent",Double.toString(vatPerc3),"cac:TaxCategory|cac:TaxScheme|cbc:Name","DPH"});
      subTotal.setAttribute("cbc:TaxAmount", "currencyID", "CZK");
      subTotal.setAttribute("cbc:TaxableAmount", "currencyID", "CZK");

      // Celkem k úhradě
      total=invoice.set("cac:LegalMonetaryTotal", new String[]{"cbc:PayableAmount", totalPayed});
      // The payable amount carries the invoice currency code, while the tax totals are always in
      // CZK.
      total.setAttribute("cbc:PayableAmount", "currencyID", currencyCode);

      // Called here so that the PrepaidInvoice element follows LegalMonetaryTotal and precedes the
      // invoice lines in the tree.
      prepaidAmount(invoice,sql,rok,ddok,pref,cdok);

      // Řádky faktury
      sql.SqlImmeRows("SELECT"
                     +" POCET_MJ,"
                     +"CENA_C,"
                     +"CENA_C*(100.0+DPHP)/100 AS CENA_S_DPH,"
                     +"CENA_C*(DPHP)/100 AS DPH,"
                     +"DPHP,"
                     +"TEXT,"
                     +"CENIK,"
                     +"CENA_MJ,"
                     +"MJ,"
                     +"TYP_RAD"
                     +" FROM FA02 WHERE ROK="+rok+" AND DDOK='"+quote(ddok)+"' AND PREFIX='"+quote(pref)+"' AND CDOK="+cdok+" ORDER BY ORD", 10, -1);
      
      boolean prepaymentInvoice=false;
      boolean hasVat=false;
      boolean correctionOnly=true;
      int idx=1;
      double priceSum=0;
      while (sql.result()) {
         String count=sql.SqlImmeNext(); /* Počet MJ */
         String price=sql.SqlImmeNext(); /* Cena bez dph diskont */
         String priceVat=sql.SqlImmeNext(); /* Součet za položku */
         String vat=sql.SqlImmeNext();   /* DPH */
         String percVat=sql.SqlImmeNext(); /* % DPH */
         String name=sql.SqlImmeNext(); /* Název položky */
         String catno=sql.SqlImmeNext();
         String unitPrice=sql.SqlImmeNext();
         String mj=sql.SqlImmeNext();
         String typRad=sql.SqlImmeNext();

         String unit=UBL2InvoiceEncoder.XUBL2_unit(mj);
         
         Document invoiceLine=invoice.add("cac:InvoiceLine", new String[]{"cbc:ID", Integer.toString(idx), "cbc:InvoicedQuantity", count, "cbc:LineExtensionAmount", price,"cac:PaymentTerms|cbc:Amount", priceVat, "cac:Price|cbc:PriceAmount", unitPrice});
         invoiceLine.setAttribute("cbc:InvoicedQuantity", "unitCode", unit);
         invoiceLine.setAttribute("cbc:LineExtensionAmount", "currencyID", currencyCode);
         invoiceLine.setAttribute("cac:PaymentTerms|cbc:Amount", "currencyID", currencyCode);
         
         // Line tax and base are converted to CZK through the header exchange rate. The line
         // amounts stay in the invoice currency.
         double dphCzk=exchangeRate*cApplet.string2double(vat);
         double priceCzk=exchangeRate*cApplet.string2double(price);
         Document tt=invoiceLine.set("cac:TaxTotal",new String[]{"cbc:TaxAmount",cApplet.double2string(dphCzk)}).add("cbc:TaxSubtotal", new String[]{"cbc:TaxAmount",cApplet.double2string(dphCzk), "cbc:TaxableAmount", cApplet.double2string(priceCzk), "cbc:Percent", percVat
               ,"cac:TaxCategory|cbc:Percent",percVat, "cac:TaxCategory|cac:TaxScheme|cbc:Name", "DPH" });
         tt.setAttribute("cbc:TaxAmount", "currencyID", "CZK");
         tt.setAttribute("cbc:TaxableAmount", "currencyID", "CZK");
         invoiceLine.set("cac:Item", new String[]{"cbc:Name", name, "cac:SellersItemIdentification|cbc:ID", catno});
         invoiceLine.set("cac:Price", new String[]{"cbc:PriceAmount", unitPrice, "cbc:BaseQuantity", count}).setAttribute("cbc:BaseQuantity","unitCode", unit);

         // Each flag only ever moves one way per invoice: the first two are set once, and
         // correctionOnly is cleared once.
         if (!prepaymentInvoice && "3".equals(typRad) && cApplet.string2double(price)>0) {
            prepaymentInvoice = true;
         }
         if (!hasVat && cApplet.string2double(vat)>0) {
            hasVat = true;
         }
         if (correctionOnly && cApplet.string2double(price)>0 && !"4".equals(typRad)) {
            correctionOnly = false;
         }
         
         // Every line price counts, including negative deductions, so priceSum is the net price of
         // the invoice.
         priceSum+=cApplet.string2double(price);
         idx++;
         sql.fetchNext();
      }
      // A zero price sum, for example an invoice with no lines, must not be labelled as corrected
      // even though correctionOnly was never cleared.
      if (priceSum==0) {
         correctionOnly=false;
      }
      // Type code priority: any type "3" line with a positive price makes "Prepayment Invoice".
      // Otherwise "Corrected Invoice" needs every positive-price line to be type "4" and a
      // non-zero price sum. Otherwise any positive VAT gives "Tax Invoice", else "Invoice". With
      // no lines at all, priceSum is 0, correctionOnly is cleared and the result is "Invoice".
      invoice.set(new String[]{"cbc:InvoiceTypeCode", prepaymentInvoice?"Prepayment Invoice":correctionOnly?"Corrected Invoice":hasVat?"Tax Invoice":"Invoice"});
      invoice.setTransport("DocumentEncoder","UBL2InvoiceEncoder");
      invoice.setTransport("DocumentSender","MailSender");
      invoice.setTransport("DocumentIdentifier","invoice"+invoiceNumber);
      // A missing template suffix gives the plain name "invoice". A suffix such as EN gives
      // "invoiceEN", which getTemplatePath may replace with the default.
      if (templateSuffix==null) templateSuffix="";
      invoice.setTransport("UBL2InvoiceEncoder.Renderer", getTemplatePath("invoice"+templateSuffix));
      // The configured copy address is appended only when the invoice has a recipient, so an
      // invoice without an email is never sent only to the copy address.
      String copyEmail=App.getConfig("JUNO_InvoiceConnector.EMAIL_COPY");
      if (!cApplet.nullStr(email) && !cApplet.nullStr(copyEmail)) {
         email+=","+copyEmail;
      }
      invoice.setTransport("MailSender.TO",email);
      return invoice;
   }

   /**
    * Zdvojí apostrofy, aby hodnota šla bezpečně vložit do SQL řetězce.
    */
   private static String quote(String value) {
      return value==null ? null : value.replace("'", "''");
   }

   /**
    * Zkonvertuje platbu z formátu JUNO
    * @param invoice Faktura, při nepodporované platbě se označí jako neodeslatelná
    * @param paymentType Typ platby
    * @return Číselník UBL2
    * @throws Exception
    */
   String XUBL2_payment(Document invoice, String paymentType) throws Exception {
      // A null or empty payment type is treated as cash.
      if ("Hotově".equals(paymentType) || cApplet.nullStr(paymentType)) {
         return "10";
      } else if ("Převodním příkazem".equals(paymentType)) {
         return "42";
      } else if ("Kartou".equals(paymentType)) {
         return "48";
      } else {
         // For an unsupported type, the original text is returned as the code and the invoice is
         // marked so that send prints it instead of relying on sending.
         invoice.validToSend = false;
         cApplet.errText("UBL_payment: Úhrada " + paymentType + " není podporována.");
         return paymentType;
      }
   }

   /**
    * Reverse mapping from UBL2 payment codes to JUNO texts. It also knows 20 and 97, which
    * XUBL2_payment never produces. An unknown code, including null, is returned unchanged.
    */
   public static String JUNO_payment(String x) throws Exception {
      if ("10".equals(x)) {
         return "Hotově";
      } else if ("42".equals(x)) {
         return "Převodním příkazem";
      } else if ("48".equals(x)) {
         return "Kartou";
      } else if ("20".equals(x)) {
         return "Šekem";
      } else if ("97".equals(x)) {
         return "Zaúčtování mezi partnery";
      }
      return x;
   }
   
   public boolean writeDocument(Document document) throws Exception {
      throw new UnsupportedOperationException("Not supported yet.");
   }

   public String getPluginName() {
      return "JUNO_UBL2Invoice_ODBCConnector";
   }

   public String getPluginText() {
      return "Elektronická fakturace JUNO, formát UBL2.0";
   }
   
   
   /**
    * Returns a template path, not the resource. Paths are built as templatesPath plus name plus
    * ".report", for example "invoiceEN" becomes templatesPath + "invoiceEN.report". Only
    * successfully loaded templates are cached under their own path. A missing template is tried
    * again and reported again on every call, and the path of the configured default, "invoice"
    * unless configured otherwise, is returned instead.
    */
   public static String getTemplatePath(String templateName) throws Exception {
      String templateFile=App.templatesPath+templateName+".report";
      Resource res=templateCache.get(templateFile);
      // On a cache hit the path is returned without touching the file again.
      if (res!=null) {
         return templateFile;
      }
      res=GraphixRenderer.resourceFileLoad(templateFile);
      if (res==null) {
         String invoiceTemplate=App.getConfig("JUNO_InvoiceConnector.TEMPLATE", "invoice");
         // The default is loaded once and kept in the static field. If it cannot be loaded, the
         // exception stops createDocument for this invoice.
         if (defaultTemplate==null) {
            defaultTemplate=GraphixRenderer.resourceFileLoad(App.templatesPath+invoiceTemplate+".report");
            if (defaultTemplate==null) {
               throw new RuntimeException("Nenalezena implicitní šablona "+invoiceTemplate);
            }
         }
         res=defaultTemplate;
         templateFile=App.templatesPath+invoiceTemplate+".report";
         cApplet.errText("Šablona "+templateName+" neexistuje, použita implicitní.");
      } else {
         templateCache.put(templateFile, res);
      }
      return templateFile;
   }

   /**
    * Filename filter that matches names ending in "log" regardless of case. It checks the suffix
    * only, so a name such as changelog also matches.
    */
   static class DelLogFilter implements FilenameFilter {
      protected String pattern="log";

      public DelLogFilter() {}

      public boolean accept(File dir, String name) {
         return name.toLowerCase().endsWith(pattern);
      }

      /**
       * Smaže v aktuálním adresáři všechny soubory končící na "log".
       */
      public static void delete() {
         DelLogFilter dd=new DelLogFilter();
         // Lists the current working directory. Each returned name is relative, so new File(name)
         // points back into that same directory. The result of delete is not checked.
         String[] lst=new File(".").list(dd);
         for (int i=0;i<lst.length;i++) {
            File d=new File(lst[i]);
            d.delete();
         }
      }
   }


}
