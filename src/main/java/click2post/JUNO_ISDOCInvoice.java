/*
 * Builds the outgoing invoice Document for one invoice, keyed by rok, ddok, prefix and cdok. It
 * reads the company registration, the invoice's rate and payment parameters, the header, partner
 * and addresses, and then the item rows. Item rows become InvoiceLines, and negative type "3" rows
 * become deposits. Per-rate bases, totals and deposits then feed the TaxTotal, LegalMonetaryTotal,
 * PaymentMeans and transport settings. One FastXSql connection runs every query in turn, so each
 * result must be read in SELECT column order before the next query. ZAOK and ZPUS_DPH are also
 * copied into static fields of UBL2InvoiceEncoder.
 */
package click2post;

import fastx.FastXSql;

import freelance.cApplet;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Inherits from JUNO_UBL2Invoice and overrides document creation and the plugin name and text;
 * XUBL2_payment and getTemplatePath come from outside this class.
 */
public class JUNO_ISDOCInvoice extends JUNO_UBL2Invoice {

	/**
	 * Returns a fully populated Document and throws a RuntimeException when the company
	 * registration or the invoice header cannot be read. The steps run in a fixed order: per-rate
	 * sums need DPH1..DPH3 from the second query, and the item loop needs KURZ and the rates
	 * before it can bucket amounts.
	 */
	@Override
	protected Document createDocument(int rok, String ddok, String prefix, int cdok) throws Exception {
		// Root element is named Invoice; every later set, add and create hangs under it.
		Document invoice = App.createDocument("Invoice");

		// Per-rate sums of CENA_C for rates DPH1, DPH2 and DPH3; they stay 0 for a rate that is
		// zero or duplicated.
		double celkem1 = 0, celkem2=0, celkem3=0;

		// Single shared connection; each SqlImme call replaces the current result, so values are
		// read out right after each query.
		FastXSql db = cApplet.sql();
		// Filter reused for FA01 and FA02, both aliased A. The numeric keys go in unquoted, and
		// the string keys pass through sqlLiteral so an embedded quote is doubled.
		String invoiceFilter = "A.ROK="+rok+" AND A.DDOK='"+sqlLiteral(ddok)+"' AND A.PREFIX='"+sqlLiteral(prefix)+"' AND A.CDOK="+cdok;
		// The three queries are joined with "~" and their results come back in the same order as
		// results[0..2]. REGDPH is sorted by REG_OD descending so the first row read is the latest
		// registration.
		String[] results = db.SqlImmeBatch(
		  "SELECT NAZEV,IC,DIC,ULICE,CPOP,OBEC,PSC,BUCET,BUSTAV,TEL,EMAIL,FAX,REJSTRIK,OPOS_JMENO ## ' ' ## OPOS_PRIJM,REG_OD FROM REGDPH ORDER BY REG_OD DESC" + "~" +
		  "SELECT DR.DPH1_PROC,DR.DPH2_PROC,DR.DPH3_PROC,A.ZAOK,A.ZPUS_DPH,A.DAT_SPLA,A.C2P_VF_EMAIL,A.FORM,A.POZN,A.BAN_SPOJ,DR.NAZEV,DR.TISK FROM FA01 A,NZA46 N,NZA47 S,NZA47 F,NZII10 DR WHERE "+invoiceFilter+" AND A.D_REZIM=DR.KOD AND A.SIDLO=S.A_KOD AND A.ADRESA=F.A_KOD AND A.PARTNER=N.KOD" + "~" +
		  "SELECT MIN(REG_OD) FROM REGDPH"
		);

		/* firma */
		db.SqlImmeSetBatchResult(results[0]);
		// With no REGDPH row there is no supplier data, so building stops here.
		if (!db.result()) throw new RuntimeException("Registraci firmy (REGDPH) nelze načíst.");

		// SqlImmeNext returns columns left to right, so these reads must match the SELECT list
		// exactly.
		String NAZEV = db.SqlImmeNext();  String IC = db.SqlImmeNext();  String DIC = db.SqlImmeNext();  String ULICE = db.SqlImmeNext();
		String CPOP = db.SqlImmeNext();  String MISTO = db.SqlImmeNext();  String PSC = db.SqlImmeNext();  String BUCET = db.SqlImmeNext();  String BUSTAV = db.SqlImmeNext();
		// The FAX value is read and dropped only to keep the following columns aligned.
		String TEL = db.SqlImmeNext();  String EMAIL = db.SqlImmeNext();  db.SqlImmeNext(); // FAX
		String REJSTRIK = db.SqlImmeNext();  String OSOBA = db.SqlImmeNext();
		// REG_OD here is the latest registration date; the MIN(REG_OD) result below replaces it
		// when not empty.
		String REG_OD = db.SqlImmeNext();

		/* unikatni parametry faktury */
		db.SqlImmeSetBatchResult(results[1]);
		// The invoice query uses inner joins to partner, both addresses and the rate table, so a
		// missing joined row also ends up here.
		if (!db.result()) throw new RuntimeException("Faktura "+rok+"/"+ddok+"/"+prefix+"/"+cdok+" nenalezena.");

		double DPH1 = db.SqlImmeNextDouble();  double DPH2 = db.SqlImmeNextDouble();  double DPH3 = db.SqlImmeNextDouble();
		// Static fields on UBL2InvoiceEncoder, overwritten on every call, so they hold the values
		// of the invoice built last.
		String ZAOK = db.SqlImmeNext();  UBL2InvoiceEncoder.ZAOK = ZAOK;
		// ZPUS_DPH decides whether summed amounts are read as tax-inclusive totals or as bases,
		// both here and after the item loop.
		int    ZPUS_DPH = db.SqlImmeNextInt(); UBL2InvoiceEncoder.ZPUS_DPH = ZPUS_DPH;
		String DAT_SPLA = db.SqlImmeNext();
		String VF_EMAIL = db.SqlImmeNext();
		String FORM = db.SqlImmeNext();
		String POZN = db.SqlImmeNext();
		String BAN_SPOJ = db.SqlImmeNext();
		// With no bank connection on the invoice, the company account BUCET is used for the
		// payment details and the IBAN lookup.
		if (cApplet.nullStr(BAN_SPOJ)) BAN_SPOJ = BUCET;
		String REZIM = db.SqlImmeNext();
		String DPH1_POZN = db.SqlImmeNext();

		String IBAN = "", SWIFT="";
		// Earliest registration date: if MIN(REG_OD) is non-empty it overrides the latest one read
		// above.
		db.SqlImmeSetBatchResult(results[2]);
		if (db.result()) {
			String datReg = db.SqlImmeNext();
			if (!App.nullStr(datReg)) REG_OD = datReg;
		}
		// IBAN and SWIFT stay empty strings when NZII6 has no row for this bank connection.
		db.SqlImme("SELECT IBAN,SWIFT FROM NZII6 WHERE BAN_SPOJ='"+sqlLiteral(BAN_SPOJ)+"'", 2);
		if (db.result()) { IBAN = db.SqlImmeNext(); SWIFT = db.SqlImmeNext(); }

		/* celkove soucty podle sazby dph */
		if (DPH1!=0.0 && DPH2!=DPH1) {
			// A rate is summed only when nonzero and not equal to an earlier-checked one. DPH2 is
			// checked unconditionally, DPH1 only if it differs from DPH2, and DPH3 only if it
			// differs from both. Example: DPH1=21, DPH2=21, DPH3=12 puts the 21% sum in celkem2,
			// leaves celkem1 at 0 and puts the 12% sum in celkem3.
			db.SqlImme("SELECT SUM(CENA_C) FROM FA02 A WHERE "+invoiceFilter+" AND DPHP="+DPH1, 1);
			celkem1 = UBL2InvoiceEncoder.round2(db.SqlImmeNextDouble());
		}
		if (DPH2!=0.0) {
			db.SqlImme("SELECT SUM(CENA_C) FROM FA02 A WHERE "+invoiceFilter+" AND DPHP="+DPH2, 1);
			celkem2 = UBL2InvoiceEncoder.round2(db.SqlImmeNextDouble());
		}
		if (DPH3!=0.0 && DPH2!=DPH3 && DPH1!=DPH3) {
			db.SqlImme("SELECT SUM(CENA_C) FROM FA02 A WHERE "+invoiceFilter+" AND DPHP="+DPH3, 1);
			celkem3 = UBL2InvoiceEncoder.round2(db.SqlImmeNextDouble());
		}

		/* DPH podle sazby DPH */
		double zaklad1, zaklad2, zaklad3;
		// For ZPUS_DPH > 0 the sums stay in celkem and bases come from Zaklad_Celkem. Otherwise
		// the sums become the bases and celkem is recomputed with Celkem_Zaklad. The tax amount is
		// the rounded difference in both cases.
		if (ZPUS_DPH > 0) {
			zaklad1 = UBL2InvoiceEncoder.Zaklad_Celkem(celkem1, DPH1);
			zaklad2 = UBL2InvoiceEncoder.Zaklad_Celkem(celkem2, DPH2);
			zaklad3 = UBL2InvoiceEncoder.Zaklad_Celkem(celkem3, DPH3);
		} else {
			// The assignment order matters: zaklad must take the raw sum before celkem is
			// overwritten.
			zaklad1 = celkem1;    celkem1 = UBL2InvoiceEncoder.Celkem_Zaklad(zaklad1, DPH1);
			zaklad2 = celkem2;    celkem2 = UBL2InvoiceEncoder.Celkem_Zaklad(zaklad2, DPH2);
			zaklad3 = celkem3;    celkem3 = UBL2InvoiceEncoder.Celkem_Zaklad(zaklad3, DPH3);
		}
		// dan values are rounded to two places after subtracting, so a base of 1000.00 and a total
		// of 1210.00 give 210.00.
		double dan1 = UBL2InvoiceEncoder.round2(celkem1-zaklad1);
		double dan2 = UBL2InvoiceEncoder.round2(celkem2-zaklad2);
		double dan3 = UBL2InvoiceEncoder.round2(celkem3-zaklad3);

		/* hlavicka faktury */
		String[] results2 = db.SqlImmeBatch(
			"SELECT A.DAT_VYS,A.DAT_PLN,N.NAZEV,S.ULICE,S.MISTO,S.PSC,S.ZEME,A.DIC,A.OSOBA,F.ULICE,F.MISTO,F.PSC,F.ZEME,A.ZPUS_UHR,A.DAT_SPLA,A.KCDPH,A.MENA,A.KC,A.KURZ,A.DEV,N.ICO,N.EMAIL,DR.DPH1_PROC,DR.DPH2_PROC,DR.DPH3_PROC,A.PARC,A.OBJEDNAVKA,DF.ZALOHY,A.PARC_ZF FROM FA01 A,NZA46 N,NZA47 S,NZA47 F,NZII10 DR,NZI1 DF WHERE "+invoiceFilter+" AND A.PREFIX=DF.KOD AND A.D_REZIM=DR.KOD AND A.SIDLO=S.A_KOD AND A.ADRESA=F.A_KOD AND A.PARTNER=N.KOD "
		);
		// Header result is read without checking db.result(); the invoice query above already
		// proved the row exists under the same filter.
		db.SqlImmeSetBatchResult(results2[0]);

		String DAT_VYS = db.SqlImmeNext();
		String DAT_PLN = db.SqlImmeNext();
		String CNAZEV = db.SqlImmeNext();
		String CNAZEV_ULICE = db.SqlImmeNext();
		String CNAZEV_MISTO = db.SqlImmeNext();
		String CNAZEV_PSC = db.SqlImmeNext();
		String CNAZEV_ZEME = db.SqlImmeNext();
		String DIC2 = db.SqlImmeNext();
		String OSOBA2 = db.SqlImmeNext();
		String C_ULICE = db.SqlImmeNext();
		String C_MISTO = db.SqlImmeNext();
		String C_PSC = db.SqlImmeNext();
		String C_ZEME = db.SqlImmeNext();
		String ZPUS_UHR = db.SqlImmeNext();
		// Placeholder reads keep the column position aligned with the SELECT list; these values
		// are not used.
		db.SqlImmeNext(); // DAT_SPLA
		db.SqlImmeNext(); // KCDPH
		String MENA = db.SqlImmeNext();
		String KC = db.SqlImmeNext();
		double KURZ = db.SqlImmeNextDouble();
		db.SqlImmeNext(); // DEV
		String CICO = db.SqlImmeNext();
		String CEMAIL = db.SqlImmeNext();
		db.SqlImmeNext(); // DPH1_PROC
		db.SqlImmeNext(); // DPH2_PROC
		db.SqlImmeNext(); // DPH3_PROC
		String PARC = db.SqlImmeNext();
		String OBJEDNAVKA = db.SqlImmeNext();
		// Only the exact value "A" marks the prefix as a deposit series; anything else, including
		// null, is false.
		boolean ZALOHY = "A".equals(db.SqlImmeNext());
		String PARC_ZF = db.SqlImmeNext();

		// currency
		String currency = UBL2InvoiceEncoder.XUBL2_currency(MENA);

		// doc type
		String doc_type = "1", doc_type_SubDocumentNumber = "";
		// Document type choice: negative KC with empty PARC_ZF gives "2" referencing PARC.
		// Negative KC with PARC_ZF set gives "6" referencing PARC_ZF. Non-negative with PARC_ZF
		// gives "5". Otherwise a deposit prefix gives "4", and everything else stays "1".
		if (App.string2double(KC) < 0) {
			if (App.nullStr(PARC_ZF)) {
				doc_type = "2"; doc_type_SubDocumentNumber = PARC;
			} else {
				doc_type = "6"; doc_type_SubDocumentNumber = PARC_ZF;
			}
		} else if (!App.nullStr(PARC_ZF)) {
			doc_type = "5";
		} else if (ZALOHY) {
			// zalohova faktura
			doc_type = "4";
		}

		// country names
		String CNAZEV_ZEME_NAZEV = sqlString(db, "SELECT NAZEV FROM NZ105 WHERE KOD='"+sqlLiteral(CNAZEV_ZEME)+"'");
		// sqlString returns the first column of the first row, so each country name is taken from
		// the NZ105 row matching the code.
		String C_ZEME_NAZEV = sqlString(db, "SELECT NAZEV FROM NZ105 WHERE KOD='"+sqlLiteral(C_ZEME)+"'");

		// root
		invoice.set(new String[] {
		  "DocumentType", doc_type,
		  "ID", ISDOCInvoiceEncoder.VF_parcByPrefix(rok, prefix, cdok),
		  "UUID", "n/a",
		  "IssueDate", App.getISODateString(DAT_VYS),
		  "TaxPointDate", App.getISODateString(DAT_PLN),
		  "Note", POZN,
		  "LocalCurrencyCode", "CZK"
		});
		// Order reference is written only when the order number is non-empty, and its IssueDate
		// reuses the taxable supply date.
		if (!App.nullStr(OBJEDNAVKA)) invoice.set(new String[] {
		  "OrderReferences|OrderReference|SalesOrderID", OBJEDNAVKA,
		  "OrderReferences|OrderReference|ExternalOrderID", null,
		  "OrderReferences|OrderReference|IssueDate", App.getISODateString(DAT_PLN)
		});
		// CurrRate is KURZ and RefCurrRate is 1. Throughout the document, each amount without the
		// Curr suffix is its Curr counterpart multiplied by KURZ.
		invoice.set(new String[] {
		  "ForeignCurrencyCode", currency,
		  "CurrRate", Double.toString(KURZ),
		  "RefCurrRate", "1"
		});

		// jen cislo
		if ("236".indexOf(doc_type)!=-1) {
			// Reached for types "2" and "6" set above; the reference carries only the number, with
			// a fixed epoch date and "n/a" UUID.
			invoice.set(
			  "OriginalDocumentReference", new String[] {
			    "ID", doc_type_SubDocumentNumber,
			    "IssueDate", "1970-01-01",
			    "UUID", "n/a"
			});
		}

		// supplier
		Document p = invoice.create("AccountingSupplierParty", false).create("Party", false);
		// Supplier identity, address and contact come from the REGDPH row. The country is always
		// fixed to CZ, and IC fills both UserID and ID.
		p.set(
		  "PartyIdentification", new String[] {"UserID", IC, "CatalogFirmIdentification", DIC, "ID", IC}
		);
		p.set(
		  "PartyName", new String[] {"Name", NAZEV}
		);
		p.set(
		  "PostalAddress", new String[] {"StreetName", ULICE, "BuildingNumber", CPOP, "CityName", MISTO, "PostalZone", PSC,
		    "Country|IdentificationCode", "CZ", "Country|Name", "Česká republika"}
		);
		p.set(
		  "PartyTaxScheme", new String[] {"CompanyID", DIC, "TaxScheme", "VAT"}
		);
		// A missing registration date falls back to 1970-01-01; this value is reused for the
		// seller block.
		String dat = App.nullStr(REG_OD) ? "1970-01-01" : App.getISODateString(REG_OD);
		p.set(
		  "RegisterIdentification", new String[] {"RegisterKeptAt", REJSTRIK, "RegisterFileRef", "", "RegisterDate", dat}
		);
		p.set(
		  "Contact", new String[] {"Name", OSOBA, "Telephone", TEL, "ElectronicMail", EMAIL}
		);

		// seller
		p = invoice.create("SellerSupplierParty", false).create("Party", false);
		// Seller is built with exactly the same values as the accounting supplier.
		p.set(
		  "PartyIdentification", new String[] {"UserID", IC, "CatalogFirmIdentification", DIC, "ID", IC}
		);
		p.set(
		  "PartyName", new String[] {"Name", NAZEV}
		);
		p.set(
		  "PostalAddress", new String[] {"StreetName", ULICE, "BuildingNumber", CPOP, "CityName", MISTO, "PostalZone", PSC,
		    "Country|IdentificationCode", "CZ", "Country|Name", "Česká republika"}
		);
		p.set(
		  "PartyTaxScheme", new String[] {"CompanyID", DIC, "TaxScheme", "VAT"}
		);
		p.set(
		  "RegisterIdentification", new String[] {"RegisterKeptAt", REJSTRIK, "RegisterFileRef", "", "RegisterDate", dat}
		);
		p.set(
		  "Contact", new String[] {"Name", OSOBA, "Telephone", TEL, "ElectronicMail", EMAIL}
		);

		// customer
		p = invoice.create("AccountingCustomerParty", false).create("Party", false);
		// Customer address comes from the SIDLO address (S) with no default country; UserID and
		// BuildingNumber are left empty.
		p.set(
		  "PartyIdentification", new String[] {"UserID", "", "CatalogFirmIdentification", DIC2, "ID", CICO}
		);
		p.set(
		  "PartyName", new String[] {"Name", CNAZEV}
		);
		p.set(
		  "PostalAddress", new String[] {"StreetName", CNAZEV_ULICE, "BuildingNumber", "", "CityName", CNAZEV_MISTO, "PostalZone", CNAZEV_PSC,
		    "Country|IdentificationCode", CNAZEV_ZEME, "Country|Name", CNAZEV_ZEME_NAZEV}
		);
		p.set(
		  "PartyTaxScheme", new String[] {"CompanyID", DIC2, "TaxScheme", "VAT"}
		);
		p.set(
		  "Contact", new String[] {"Name", OSOBA2, "Telephone", "", "ElectronicMail", CEMAIL}
		);

		// buyer
		if (App.nullStr(C_ZEME)) { C_ZEME = "CZ"; C_ZEME_NAZEV = "Česká republika"; }
		// Buyer and delivery use the ADRESA address (F); the CZ default set just before applies
		// only to these two blocks.
		p = invoice.create("BuyerCustomerParty", false).create("Party", false);
		p.set(
		  "PartyIdentification", new String[] {"UserID", "", "CatalogFirmIdentification", DIC2, "ID", CICO}
		);
		p.set(
		  "PartyName", new String[] {"Name", CNAZEV}
		);
		p.set(
		  "PostalAddress", new String[] {"StreetName", C_ULICE, "BuildingNumber", "", "CityName", C_MISTO, "PostalZone", C_PSC,
		    "Country|IdentificationCode", C_ZEME, "Country|Name", C_ZEME_NAZEV}
		);
		p.set(
		  "PartyTaxScheme", new String[] {"CompanyID", DIC2, "TaxScheme", "VAT"}
		);
		p.set(
		  "Contact", new String[] {"Name", OSOBA2, "Telephone", "", "ElectronicMail", CEMAIL}
		);

		// delivery
		p = invoice.create("Delivery", false).create("Party", false);
		// Delivery party repeats the buyer's identification, name, address and contact.
		p.set(
		  "PartyIdentification", new String[] {"UserID", "", "CatalogFirmIdentification", DIC2, "ID", CICO}
		);
		p.set(
		  "PartyName", new String[] {"Name", CNAZEV}
		);
		p.set(
		  "PostalAddress", new String[] {"StreetName", C_ULICE, "BuildingNumber", "", "CityName", C_MISTO, "PostalZone", C_PSC,
		    "Country|IdentificationCode", C_ZEME, "Country|Name", C_ZEME_NAZEV}
		);
		p.set(
		  "PartyTaxScheme", new String[] {"CompanyID", DIC2, "TaxScheme", "VAT"}
		);
		p.set(
		  "Contact", new String[] {"Name", OSOBA2, "Telephone", "", "ElectronicMail", CEMAIL}
		);

		// items totals - prepare
		double tvat_d1 = dan1*KURZ, tvat_d2 = dan2*KURZ;
		double tvat_c1 = zaklad1*KURZ, tvat_c2 = zaklad2*KURZ;
		double tvat_d3 = dan3*KURZ, tvat_c3 = zaklad3*KURZ;

		// rounding according to ZAOK
		if ("4P".equals(ZAOK)) 
		{ UBL2InvoiceEncoder.round05(tvat_d1); UBL2InvoiceEncoder.round05(tvat_d2); UBL2InvoiceEncoder.round05(tvat_d3); }
		else if ("5K".equals(ZAOK)) 
		{ UBL2InvoiceEncoder.round0(tvat_d1); UBL2InvoiceEncoder.round0(tvat_d2); UBL2InvoiceEncoder.round0(tvat_d3); }

		// items
		db.SqlImmeRows(
		    "SELECT POCET_MJ,CENA_C,CENA_C*(100.0+DPHP)/100,CENA_C*(DPHP)/100,DPHP,TEXT,CENIK,CENA_MJ,MJ,TYP_RAD,PARC_ZAL,DPHP_RC " + // 0-11
		    "FROM FA02 WHERE ROK="+rok+" AND DDOK='"+sqlLiteral(ddok)+"' AND PREFIX='"+sqlLiteral(prefix)+"' AND CDOK="+cdok+" ORDER BY ORD"
		  , 12, -1
		);
		// sums of item amounts: zero rate and per VAT rate
		double vat0 = 0.0, base1 = 0.0, base2 = 0.0, base3 = 0.0;
		// The item query run just above returns 12 columns ordered by ORD. It computes the
		// tax-inclusive amount and the tax in SQL: CENA_C 100 at DPHP 21 gives 121 and 21. The
		// line counter advances for every row, deposit rows included, so an item, a deposit and
		// another item get IDs 1 and 3.
		int line = 1;
		// Deposit accumulators: prijato_vatN sums the positive deposit amounts per rate, and
		// prijato_totalN sums their tax-inclusive values.
		double prijato_vat0 = 0, prijato_vat1 = 0, prijato_total1 = 0, prijato_vat2 = 0, prijato_total2 = 0, prijato_vat3 = 0, prijato_total3 = 0;
		// All InvoiceLine elements are added under this one container.
		Document InvoiceLines = invoice.create("InvoiceLines", true);
		// Loops until fetchNext leaves no current row; fetchNext at the bottom must run on every
		// path or the loop never ends.
		while (db.result()) {
			String POCET_MJ = db.SqlImmeNext();
			String  CENA_C = db.SqlImmeNext();
			String  CENA_S_DPH = db.SqlImmeNext();
			String CENA_DPH = db.SqlImmeNext();
			String DPHP = db.SqlImmeNext();
			String TEXT = db.SqlImmeNext();
			String NOM_IDENT = db.SqlImmeNext();
			String CENA_MJ = db.SqlImmeNext();
			String MJ = db.SqlImmeNext();
			String TYP_RAD = db.SqlImmeNext();
			String PARC_ZAL = db.SqlImmeNext();
			String DPHP_RC = db.SqlImmeNext();

			double POCET = App.string2double(POCET_MJ);
			double CENA_C2 = App.string2double(CENA_C);
			// CENA_C_CZK is recomputed in the deposit branch after the sign flip.
			double CENA_C_CZK = CENA_C2*KURZ;
			double CENA_C2_DPH = App.string2double(CENA_S_DPH);
			// Tax-inclusive unit price is the line total divided by the quantity, so 242 for 2
			// units gives 121. A zero quantity yields 0 instead of dividing by zero.
			double CENA_C4 = POCET != 0.0 ? CENA_C2_DPH/POCET : 0.0;
			double DPH_PROC = App.string2double(DPHP);

			// A type "3" row with a negative amount is a deducted deposit, not an invoice line.
			// Its sign is flipped so the deposit is reported as a positive amount. A zero rate
			// goes to NonTaxedDeposits. A rate equal to DPH1, DPH2 or DPH3 goes to TaxedDeposits.
			// Any other rate adds no element.
			if ("3".equals(TYP_RAD) && CENA_C2<0.0) {
				CENA_C2 = -CENA_C2; CENA_C_CZK = CENA_C2*KURZ;
				// Deposit tax-inclusive value is negated too: CENA_C -1000 at 21% gives a SQL
				// value of -1210, stored here as 1210.
				double CENA_C2_ZAOK2 = -App.string2double(CENA_S_DPH);
				double CENA_C2_CZK_ZAOK2 = CENA_C2_ZAOK2*KURZ;
				// CENA_C is replaced by the positive amount so the Curr attributes below are
				// positive as well.
				CENA_C = Double.toString(CENA_C2);

				if (DPH_PROC == 0.0) {
					invoice.add("NonTaxedDeposits|NonTaxedDeposit", new String[] {"ID",PARC_ZAL, "VariableSymbol",PARC_ZAL, "DepositAmountCurr",CENA_C, "DepositAmount",Double.toString(CENA_C_CZK)});
					prijato_vat0 += CENA_C2;
				} else if (DPH2 == DPH_PROC || DPH1 == DPH_PROC || DPH3 == DPH_PROC) {
					     // With coinciding rates DPH2 wins, then DPH3, then DPH1, matching the
					     // order of the per-rate sums above; DPH1=DPH2=21 sends a 21% deposit to
					     // bucket 2.
					     if (DPH2 == DPH_PROC) { prijato_vat2 += CENA_C2; prijato_total2+=CENA_C2_ZAOK2; }
					else if (DPH3 == DPH_PROC) { prijato_vat3 += CENA_C2; prijato_total3+=CENA_C2_ZAOK2; }
					else { prijato_vat1 += CENA_C2; prijato_total1+=CENA_C2_ZAOK2; }

					Document deposit = invoice.add("TaxedDeposits|TaxedDeposit", new String[] {"ID",PARC_ZAL, "VariableSymbol",PARC_ZAL, 
					  "TaxableDepositAmountCurr",CENA_C, "TaxableDepositAmount",Double.toString(CENA_C_CZK),
					  "TaxInclusiveDepositAmountCurr",Double.toString(CENA_C2_ZAOK2), "TaxInclusiveDepositAmount",Double.toString(CENA_C2_CZK_ZAOK2)
					});

					String args[];
					// When DPHP_RC is set, its rate is written instead of DPHP and
					// LocalReverseCharge is flagged "1".
					if (cApplet.nullStr(DPHP_RC)) {
						args = new String[] {
							"ClassifiedTaxCategory|Percent",DPHP,
							"ClassifiedTaxCategory|VATCalculationMethod",Integer.toString(ZPUS_DPH)
						};
					} else{
						args = new String[] {
							"ClassifiedTaxCategory|Percent",DPHP_RC,
							"ClassifiedTaxCategory|VATCalculationMethod",Integer.toString(ZPUS_DPH),
							"ClassifiedTaxCategory|LocalReverseCharge","1"
						};
					}

					deposit.set(args);
				}
			} else {
				// Unit code is mapped through XUBL2_unit and written as the unitCode attribute of
				// InvoicedQuantity.
				MJ = UBL2InvoiceEncoder.XUBL2_unit(MJ);
				// Curr amounts are the raw database strings; the local amounts are those values
				// parsed and multiplied by KURZ.
				Document Item = InvoiceLines.add("InvoiceLine", new String[] {
				  "ID",Integer.toString(line),
				  "InvoicedQuantity",POCET_MJ, 
				  "LineExtensionAmountCurr",CENA_C,
				  "LineExtensionAmount",Double.toString(CENA_C2*KURZ),
				  "LineExtensionAmountTaxInclusiveCurr",CENA_S_DPH,
				  "LineExtensionAmountTaxInclusive",Double.toString(App.string2double(CENA_S_DPH)*KURZ),
				  "LineExtensionTaxAmount",Double.toString(App.string2double(CENA_DPH)*KURZ),
				  "UnitPrice",Double.toString(App.string2double(CENA_MJ)*KURZ),
				  "UnitPriceTaxInclusive",Double.toString(CENA_C4*KURZ)
				});
				Item.setAttribute("InvoicedQuantity", "unitCode", MJ);
				Item.add("ClassifiedTaxCategory", new String[] {
				  "Percent",DPHP,
				  "VATCalculationMethod",Integer.toString(ZPUS_DPH)
				});
				Item.set(new String[] {"Note", ""});
				Item.add("Item", new String[] {"Description",TEXT, "CatalogueItemIdentification|ID",NOM_IDENT});

				// The VATNote text comes from the TISK column of the rate table and is added only
				// to zero-rate lines.
				if (DPH_PROC == 0.0) {
					if (!cApplet.nullStr(DPH1_POZN)) Item.set(new String[] {"VATNote",DPH1_POZN});
				}

				// Items are bucketed in the order DPH2, DPH3, DPH1, as the deposits are. vat0 holds
				// the base of zero-rate items. A rate matching none of the three lands in no bucket
				// and is missing from every subtotal.
				if (0.0==DPH_PROC) vat0+=CENA_C2;
				else if (DPH2==DPH_PROC) base2+=CENA_C2;
				else if (DPH3==DPH_PROC) base3+=CENA_C2;
				else if (DPH1==DPH_PROC) base1+=CENA_C2;
			}

			// Runs for deposit rows too, so line numbers count every fetched row.
			line++;
			db.fetchNext();
		}

		// Sums are rounded to two places before bases, totals and tax are derived from them.
		vat0 = UBL2InvoiceEncoder.round2(vat0);
		base1 = UBL2InvoiceEncoder.round2(base1); base2 = UBL2InvoiceEncoder.round2(base2); base3 = UBL2InvoiceEncoder.round2(base3);
		prijato_vat0 = UBL2InvoiceEncoder.round2(prijato_vat0);
		prijato_vat1 = UBL2InvoiceEncoder.round2(prijato_vat1); prijato_vat2 = UBL2InvoiceEncoder.round2(prijato_vat2); 
		prijato_vat3 = UBL2InvoiceEncoder.round2(prijato_vat3);
		prijato_total1 = UBL2InvoiceEncoder.round2(prijato_total1); prijato_total2 = UBL2InvoiceEncoder.round2(prijato_total2); 
		prijato_total3 = UBL2InvoiceEncoder.round2(prijato_total3);

		double total1, total2, total3;
		// Same split as before the loop. For ZPUS_DPH == 0 the sums are bases and totals come from
		// Celkem_Zaklad. Otherwise the sums are totals, moved before the bases are recomputed by
		// Zaklad_Celkem.
		if (ZPUS_DPH == 0) {
			total1 = UBL2InvoiceEncoder.Celkem_Zaklad(base1,DPH1); total2 = UBL2InvoiceEncoder.Celkem_Zaklad(base2,DPH2);
			total3 = UBL2InvoiceEncoder.Celkem_Zaklad(base3,DPH3);
		} else {
			total1 = base1;    base1 = UBL2InvoiceEncoder.Zaklad_Celkem(total1, DPH1);
			total2 = base2;    base2 = UBL2InvoiceEncoder.Zaklad_Celkem(total2, DPH2);
			total3 = base3;    base3 = UBL2InvoiceEncoder.Zaklad_Celkem(total3, DPH3);
		}

		// Tax per rate is the rounded difference between total and base.
		double vat1 = UBL2InvoiceEncoder.round2(total1-base1), vat2 = UBL2InvoiceEncoder.round2(total2-base2), vat3 = UBL2InvoiceEncoder.round2(total3-base3);
		// Deposit tax per rate is tax-inclusive minus base: a 1000 deposit with 1210 inclusive
		// gives 210.
		double p_vat1 = UBL2InvoiceEncoder.round2(prijato_total1-prijato_vat1), p_vat2 = UBL2InvoiceEncoder.round2(prijato_total2-prijato_vat2), p_vat3 = UBL2InvoiceEncoder.round2(prijato_total3-prijato_vat3);

		Document TaxTotal = invoice.create("TaxTotal", true);
		// A subtotal is written only when the rate has a base or a deposit. Difference fields are
		// the current values minus the already claimed ones, so base 5000 with a 1000 deposit
		// gives 4000.
		if (base1!=0.0 || prijato_vat1!=0.0) TaxTotal.add("TaxSubTotal", new String[] {
		  "TaxableAmountCurr",Double.toString(base1), "TaxableAmount",Double.toString(base1*KURZ),
		  "TaxInclusiveAmountCurr",Double.toString(total1), "TaxInclusiveAmount",Double.toString(total1*KURZ),
		  "TaxAmountCurr",Double.toString(vat1), "TaxAmount",Double.toString(vat1*KURZ),
		  "AlreadyClaimedTaxableAmountCurr",Double.toString(prijato_vat1), "AlreadyClaimedTaxableAmount",Double.toString(prijato_vat1*KURZ),
		  "AlreadyClaimedTaxAmountCurr",Double.toString(p_vat1), "AlreadyClaimedTaxAmount",Double.toString(p_vat1*KURZ),
		  "AlreadyClaimedTaxInclusiveAmountCurr",Double.toString(prijato_total1), "AlreadyClaimedTaxInclusiveAmount",Double.toString(prijato_total1*KURZ),
		  "DifferenceTaxableAmountCurr",Double.toString(base1-prijato_vat1), "DifferenceTaxableAmount",Double.toString((base1-prijato_vat1)*KURZ),
		  "DifferenceTaxAmountCurr",Double.toString(vat1-p_vat1), "DifferenceTaxAmount",Double.toString((vat1-p_vat1)*KURZ),
		  "DifferenceTaxInclusiveAmountCurr",Double.toString(total1-prijato_total1), "DifferenceTaxInclusiveAmount",Double.toString((total1-prijato_total1)*KURZ),
		  "TaxCategory|Percent",""+DPH1
		});
		if (base2!=0.0 || prijato_vat2!=0.0) TaxTotal.add("TaxSubTotal", new String[] {
		  "TaxableAmountCurr",Double.toString(base2), "TaxableAmount",Double.toString(base2*KURZ),
		  "TaxInclusiveAmountCurr",Double.toString(total2), "TaxInclusiveAmount",Double.toString(total2*KURZ),
		  "TaxAmountCurr",Double.toString(vat2), "TaxAmount",Double.toString(vat2*KURZ),
		  "AlreadyClaimedTaxableAmountCurr",Double.toString(prijato_vat2), "AlreadyClaimedTaxableAmount",Double.toString(prijato_vat2*KURZ),
		  "AlreadyClaimedTaxAmountCurr",Double.toString(p_vat2), "AlreadyClaimedTaxAmount",Double.toString(p_vat2*KURZ),
		  "AlreadyClaimedTaxInclusiveAmountCurr",Double.toString(prijato_total2), "AlreadyClaimedTaxInclusiveAmount",Double.toString(prijato_total2*KURZ),
		  "DifferenceTaxableAmountCurr",Double.toString(base2-prijato_vat2), "DifferenceTaxableAmount",Double.toString((base2-prijato_vat2)*KURZ),
		  "DifferenceTaxAmountCurr",Double.toString(vat2-p_vat2), "DifferenceTaxAmount",Double.toString((vat2-p_vat2)*KURZ),
		  "DifferenceTaxInclusiveAmountCurr",Double.toString(total2-prijato_total2), "DifferenceTaxInclusiveAmount",Double.toString((total2-prijato_total2)*KURZ),
		  "TaxCategory|Percent",""+DPH2
		});
		if (base3!=0.0 || prijato_vat3!=0.0) TaxTotal.add("TaxSubTotal", new String[] {
		  "TaxableAmountCurr",Double.toString(base3), "TaxableAmount",Double.toString(base3*KURZ),
		  "TaxInclusiveAmountCurr",Double.toString(total3), "TaxInclusiveAmount",Double.toString(total3*KURZ),
		  "TaxAmountCurr",Double.toString(vat3), "TaxAmount",Double.toString(vat3*KURZ),
		  "AlreadyClaimedTaxableAmountCurr",Double.toString(prijato_vat3), "AlreadyClaimedTaxableAmount",Double.toString(prijato_vat3*KURZ),
		  "AlreadyClaimedTaxAmountCurr",Double.toString(p_vat3), "AlreadyClaimedTaxAmount",Double.toString(p_vat3*KURZ),
		  "AlreadyClaimedTaxInclusiveAmountCurr",Double.toString(prijato_total3), "AlreadyClaimedTaxInclusiveAmount",Double.toString(prijato_total3*KURZ),
		  "DifferenceTaxableAmountCurr",Double.toString(base3-prijato_vat3), "DifferenceTaxableAmount",Double.toString((base3-prijato_vat3)*KURZ),
		  "DifferenceTaxAmountCurr",Double.toString(vat3-p_vat3), "DifferenceTaxAmount",Double.toString((vat3-p_vat3)*KURZ),
		  "DifferenceTaxInclusiveAmountCurr",Double.toString(total3-prijato_total3), "DifferenceTaxInclusiveAmount",Double.toString((total3-prijato_total3)*KURZ),
		  "TaxCategory|Percent",""+DPH3
		});
		// Zero-rate subtotal: the tax fields are fixed "0", and the inclusive amounts equal the
		// taxable ones.
		if (vat0!=0.0 || prijato_vat0!=0.0) TaxTotal.add("TaxSubTotal", new String[] {
		  "TaxableAmountCurr",Double.toString(vat0), "TaxableAmount",Double.toString(vat0*KURZ),
		  "TaxInclusiveAmountCurr",Double.toString(vat0), "TaxInclusiveAmount",Double.toString(vat0*KURZ),
		  "TaxAmountCurr","0", "TaxAmount","0",
		  "AlreadyClaimedTaxableAmountCurr",Double.toString(prijato_vat0), "AlreadyClaimedTaxableAmount",Double.toString(prijato_vat0*KURZ),
		  "AlreadyClaimedTaxAmountCurr","0", "AlreadyClaimedTaxAmount","0", 
		  "AlreadyClaimedTaxInclusiveAmountCurr",Double.toString(prijato_vat0), "AlreadyClaimedTaxInclusiveAmount",Double.toString(prijato_vat0*KURZ),
		  "DifferenceTaxableAmountCurr",Double.toString(vat0-prijato_vat0), "DifferenceTaxableAmount",Double.toString((vat0-prijato_vat0)*KURZ),
		  "DifferenceTaxAmountCurr","0", "DifferenceTaxAmount","0",
		  "DifferenceTaxInclusiveAmountCurr",Double.toString(vat0-prijato_vat0), "DifferenceTaxInclusiveAmount",Double.toString((vat0-prijato_vat0)*KURZ),
		  "TaxCategory|Percent","0"
		});
		// Overall tax is the summed per-rate tax minus the summed deposit tax.
		TaxTotal.set(new String[] {
		  "TaxAmountCurr",Double.toString((vat1+vat2+vat3)-(p_vat1+p_vat2+p_vat3)), 
		  "TaxAmount",Double.toString(((vat1+vat2+vat3)-(p_vat1+p_vat2+p_vat3))*KURZ)
		});

		/* soucty za doklad */
		double total_exclTax = 0.0, total_inclTax = 0.0;
		// Currency totals add the zero-rate base to the three per-rate bases or totals.
		double total_exclTaxCurr = vat0+base1+base2+base3;
		double total_inclTaxCurr = vat0+total1+total2+total3;
		// Amount to pay subtracts every deposit as paid, taking zero-rate deposits at their amount
		// and taxed ones tax-inclusive: 12100 inclusive less a 1210 deposit leaves 10890.
		double total_toPayCurr = total_inclTaxCurr-(prijato_vat0+prijato_total1+prijato_total2+prijato_total3);

		// AlreadyClaimedTaxExclusive carries only the zero-rate deposits, and
		// AlreadyClaimedTaxInclusive only the taxed ones. PaidDeposits sums the deposit bases of
		// all four buckets.
		invoice.set("LegalMonetaryTotal", new String[] {
		  "TaxExclusiveAmount",Double.toString(total_exclTaxCurr*KURZ), 
		  "TaxExclusiveAmountCurr",Double.toString(total_exclTaxCurr),
		  "TaxInclusiveAmount",Double.toString(total_inclTaxCurr*KURZ),
		  "TaxInclusiveAmountCurr",Double.toString(total_inclTaxCurr),
		  "AlreadyClaimedTaxExclusiveAmount",Double.toString(prijato_vat0*KURZ),
		  "AlreadyClaimedTaxExclusiveAmountCurr",Double.toString(prijato_vat0),
		  "AlreadyClaimedTaxInclusiveAmount",Double.toString((prijato_total1+prijato_total2+prijato_total3)*KURZ),
		  "AlreadyClaimedTaxInclusiveAmountCurr",Double.toString(prijato_total1+prijato_total2+prijato_total3),
		  "DifferenceTaxExclusiveAmount",Double.toString((total_exclTaxCurr-prijato_vat0)*KURZ),
		  "DifferenceTaxExclusiveAmountCurr",Double.toString(total_exclTaxCurr-prijato_vat0),
		  "DifferenceTaxInclusiveAmount",Double.toString((total_inclTaxCurr-prijato_total1-prijato_total2-prijato_total3)*KURZ),
		  "DifferenceTaxInclusiveAmountCurr",Double.toString(total_inclTaxCurr-prijato_total1-prijato_total2-prijato_total3),
		  "PayableRoundingAmount","0",
		  "PayableRoundingAmountCurr","0",
		  "PaidDepositsAmount",Double.toString((prijato_vat0+prijato_vat1+prijato_vat2+prijato_vat3)*KURZ),
		  "PaidDepositsAmountCurr",Double.toString(prijato_vat0+prijato_vat1+prijato_vat2+prijato_vat3),
		  "PayableAmount",Double.toString(total_toPayCurr*KURZ),
		  "PayableAmountCurr",Double.toString(total_toPayCurr)
		});

		// PaymentMeans starts empty and receives Payment and Details below.
		Document PaymentMeans = invoice.set("PaymentMeans", new String[0]);

		// XUBL2_payment turns the payment method ZPUS_UHR into the code written as
		// PaymentMeansCode; it also receives the invoice.
		String paymentCode = XUBL2_payment(invoice,ZPUS_UHR);
		// The variable is reassigned to the Document returned by set, so Details is set on that
		// returned element.
		PaymentMeans = PaymentMeans.set("Payment", new String[] {
		  "PaidAmount",Double.toString(total_toPayCurr),
		  "PaymentMeansCode",paymentCode
		});

		// Bank connection text is split at the first "/": "123456789/0100" gives ID "123456789"
		// and BankCode "0100". Without a slash the whole text stays the ID and BankCode stays
		// empty.
		String PayBankCode = "";
		if (BAN_SPOJ!=null) {
			int idx = BAN_SPOJ.indexOf("/");
			if (idx!=-1) {
				PayBankCode = BAN_SPOJ.substring(idx+1,BAN_SPOJ.length());
				BAN_SPOJ = BAN_SPOJ.substring(0,idx);
			}
		}

		// The due date comes from DAT_SPLA of the second query, and the variable symbol is PARC.
		PaymentMeans.set("Details", new String[] {
		  "PaymentDueDate",App.getISODateString(DAT_SPLA),
		  "ID",BAN_SPOJ,
		  "BankCode",PayBankCode,
		  "Name",BUSTAV,
		  "IBAN",IBAN,
		  "BIC",SWIFT,
		  "VariableSymbol",PARC,
		  "ConstantSymbol","",
		  "SpecificSymbol",""
		});

		// hidden
		Document hidden = invoice.set("hidden", new String[0]);
		// Under hidden, the rate regime name from the rate table and the raw payment method are
		// stored.
		hidden.set(
		  "Dph", new String[] {"Rezim", REZIM}
		);
		hidden.set("Uhrada", ZPUS_UHR);

		// transport
		invoice.setTransport("DocumentEncoder","ISDOCInvoiceEncoder");
		// Encoder and sender are selected by name, and the identifier is "invoice" followed by
		// PARC.
		invoice.setTransport("DocumentSender","MailSender");
		invoice.setTransport("DocumentIdentifier",  "invoice" + PARC);
		if (FORM==null) FORM = "";
		// Template name is "invoice_isdoc" plus FORM, with null FORM treated as empty, so FORM "2"
		// selects invoice_isdoc2.
		invoice.setTransport("UBL2InvoiceEncoder.Renderer", getTemplatePath("invoice_isdoc"+FORM));
		String cc = App.getConfig("JUNO_InvoiceConnector.EMAIL_COPY");
		// The configured copy address is appended after a comma only when the invoice already has
		// a recipient; an empty recipient stays empty.
		if (!App.nullStr(VF_EMAIL) && !App.nullStr(cc)) VF_EMAIL+=(","+cc);
		invoice.setTransport("MailSender.TO", VF_EMAIL);

		// return
		return invoice;
	}

	/**
	 * Fixed plugin identifier returned for this connector.
	 */
	@Override
	public String getPluginName() {
		return "JUNO_ISDOCInvoice_ClientConnector";
	}

	/**
	 * Display text of the plugin, returned as a fixed Czech string.
	 */
	@Override
	public String getPluginText() {
		return "Elektronická fakturace JUNO, formát ISDOC";
	}

	/**
	 * Runs a query and returns the first column of its first row; callers pass one-column SELECTs.
	 */
	private String sqlString(FastXSql db, String sql) {
		db.SqlImme(sql, 1);
		return db.SqlImmeNext();
	}

	/**
	 * Doubles each single quote so the value stays inside its quoted literal ("a'b" becomes
	 * "a''b"); String.valueOf turns null into the text "null".
	 */
	private static String sqlLiteral(String value) {
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * FilenameFilter for names ending in "log"; not used by createDocument.
	 */
	static class DelLogFilter implements FilenameFilter {
		protected String pattern = "log";

		public DelLogFilter() { }

		/**
		 * Suffix test is case-insensitive and has no dot, so both "trace.LOG" and "catalog" match.
		 */
		public boolean accept(File directory, String fileName) {
			return fileName.toLowerCase().endsWith(pattern);
		}

		/** smaze soubory z adresare, ktere koncici na log */
		public static void delete() {
			// Lists the current working directory with this filter and deletes every match; the
			// relative names resolve against that same directory.
			DelLogFilter ufil = new DelLogFilter();
			String fn[] = new File(".").list( ufil );
			for(int i=0;i<fn.length;i++) new File(fn[i]).delete();
		}
	}
}
