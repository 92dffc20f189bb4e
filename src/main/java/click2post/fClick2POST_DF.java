/*
 * Imports an ISDOC invoice file into a form and its detail browse, and can then turn the result
 * into a DF document. The same handler serves two places: in the form it keeps the form as
 * targetForm, along with the permissions and the console, and in the browse it keeps the browse as
 * detail. The import button picks a file and queues run on the Swing event thread. importIsdoc
 * decodes the file, fills the header fields, tax slots and detail rows, and looks up a partner
 * code. createDF copies every non-empty header field and each detail row into the DF form returned
 * by cJunoEval.dokForm.
 */
package click2post;

import freelance.PF;
import freelance.cApplet;
import freelance.cBrowse;
import freelance.cCheckBox;
import freelance.cForm;
import freelance.cUniEval;
import freelance.cWFXForm;

import java.util.Iterator;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import juno.cDokEval;
import juno.cDokForm;
import juno.cJunoEval;

public class fClick2POST_DF extends cUniEval implements Runnable
{	boolean canSend,admin;
	JEditorPane console;
	cCheckBox printCheck,signCheck;
	cBrowse detail;
	cForm targetForm;
	String file;

	@Override
	public void onCreate(String oname)
	{	super.onCreate(oname);
		// Only the form branch sets the permissions and the console, and only the browse branch
		// sets detail.
		if (inForm())
		{	targetForm=form;
			canSend=acmGranted("C2P|SEND");
			admin=acmGranted("C2P|ADM");
			console=((PF.HtmlText) getControl("CONSOLE")).getPane();
			console.setEditable(false);
		}
		else detail=browse;
	}

	public void onNew()
	{	if (inForm())
		{	if (admin) enableAll();
			else disableAll();
			if (canSend) ((cWFXForm) form).refreshWithCondition("1=1");
			console.setEditable(false);
			form.clearModify();
		}
	}

	@Override
	public boolean onValidate(String cname)
	{	if (!super.onValidate(cname)) return false;
		if ("PB_ISDOC".equals(cname))
		{	file=cApplet.openFileDlg("isdoc",false);
			if (file!=null)
			{	console.setText("Probíhá zpracování, čekejte prosím...");
				// run picks up the chosen name from the file field after this event returns.
				SwingUtilities.invokeLater(this);
			}
		}
		else if ("PB_PREV".equals(cname))
		{	if (admin && !form.checkModifyAndSave()) return false;
			App.openLastPrinted();
		}
		else if ("PB_DF".equals(cname)) createDF();
		else if ("PB_INSTCERT".equals(cname) && admin) new CertDlg();
		return true;
	}

	public void run()
	{	importIsdoc(file);
	}

	public void importIsdoc(String name)
	{	try
		{	DocumentFiles files=new DocumentFiles(null);
			App.initProcessing();
			files.add(name);
			Document document=App.app.decode(files);
			// Rows are cleared before the null check, so a failed decode still leaves the detail
			// empty.
			detail.clear();
			if (document==null) throw new RuntimeException("Chybný vstupní soubor.");

			targetForm.setText("DAT_VYS",App.getDateString(document.get("IssueDate")));

			targetForm.setText("DAT_PLN",App.getDateString(document.get("TaxPointDate")));
			targetForm.setText("DAT_UP" ,App.getDateString(document.get("TaxPointDate")));

			targetForm.setText("DAT_SPLA",App.getDateString(document.get("PaymentMeans|Payment|Details|PaymentDueDate")));
			targetForm.setText("ZPUS_UHR",JUNO_UBL2Invoice.JUNO_payment(document.get("PaymentMeans|Payment|PaymentMeansCode")));

			String nPartner;
			targetForm.setText("N_PARTNER",nPartner=document.get("AccountingSupplierParty|Party|PartyName|Name"));

			String street=document.get("AccountingSupplierParty|Party|PostalAddress|StreetName");
			String buildingNo=document.get("AccountingSupplierParty|Party|PostalAddress|BuildingNumber");
			// The building number is appended to the street. Street Main with number 12 gives Main
			// 12, an empty street gives just 12, and an empty number leaves the street unchanged.
			if (!nullStr(buildingNo)) street=nullStr(street)?buildingNo:street+" "+buildingNo;
			targetForm.setText("ULICE",street);
			targetForm.setText("MISTO",document.get("AccountingSupplierParty|Party|PostalAddress|CityName"));
			targetForm.setText("PSC"  ,document.get("AccountingSupplierParty|Party|PostalAddress|PostalZone"));
			targetForm.setText("OSOBA",document.get("AccountingSupplierParty|Party|Contact|Name"));
			String ico;
			targetForm.setText("ICO",ico=document.get("AccountingSupplierParty|Party|PartyIdentification|ID"));

			String account=document.get("PaymentMeans|Payment|Details|ID");
			String bankCode=document.get("PaymentMeans|Payment|Details|BankCode");
			// Account and bank code are joined only when both are present; for example, 123456 and
			// 0100 give 123456/0100. Otherwise the account is written as it is.
			if (!nullStr(bankCode) && !nullStr(account)) account=account+"/"+bankCode;
			targetForm.setText("BAN_SPOJ",account);
			targetForm.setText("PARC",document.get("PaymentMeans|Payment|Details|VariableSymbol"));

			targetForm.setText("PRIJEMCE",document.get("AccountingCustomerParty|Party|Contact|Name"));
			String currCode=document.get("LocalCurrencyCode");
			// A CZK code, in any case, is replaced by cJunoEval.getDefMena(); any other code, or
			// null, is written unchanged.
			if (currCode!=null && currCode.toLowerCase().equals("czk")) currCode=cJunoEval.getDefMena();
			targetForm.setText("MENA",currCode);
			targetForm.setText("KURZ",document.get("CurrRate"));

			Document anchor,next;
			// Each TaxSubTotal chain is walked through nextOfSameType, and its rate picks the
			// slot. A rate of 0 goes to CELK0, a rate equal to DPHLo() to slot 1, DPHHi() to slot
			// 2 and DPHLo2() to slot 3. A subtotal with any other rate is skipped, and a later
			// subtotal with the same rate overwrites the earlier one. Rates are compared as exact
			// doubles.
			anchor=document.find("TaxTotal");
			if (anchor!=null)
			{	Iterator<Map.Entry<String,Document>> elements=anchor.getElements();
				while (elements.hasNext())
				{	anchor=elements.next().getValue();
					if ("TaxSubTotal".equals(anchor.getName()))
					{	do
						{	double percent=App.string2double(anchor.get("TaxCategory|Percent"));
							if (percent==0.0) targetForm.setText("CELK0",anchor.get("TaxableAmountCurr"));
							else if (percent==cDokEval.DPHLo())
							{	targetForm.setText("ZDPH1",anchor.get("TaxableAmountCurr"));
								targetForm.setText("DDPH1",anchor.get("TaxAmountCurr"));
								targetForm.setText("CELK1",anchor.get("TaxInclusiveAmountCurr"));
							}
							else if (percent==cDokEval.DPHHi())
							{	targetForm.setText("ZDPH2",anchor.get("TaxableAmountCurr"));
								targetForm.setText("DDPH2",anchor.get("TaxAmountCurr"));
								targetForm.setText("CELK2",anchor.get("TaxInclusiveAmountCurr"));
							}
							else if (percent==cDokEval.DPHLo2())
							{	targetForm.setText("ZDPH3",anchor.get("TaxableAmountCurr"));
								targetForm.setText("DDPH3",anchor.get("TaxAmountCurr"));
								targetForm.setText("CELK3",anchor.get("TaxInclusiveAmountCurr"));
							}
							// nextOfSameType links siblings that share a name; null ends the
							// chain.
							if ((next=anchor.nextOfSameType)==null) break;
							anchor=next;
						}
						while (true);
					}
				}
			}

			targetForm.setText("DEV",document.get("LegalMonetaryTotal|PayableAmountCurr"));

			// Every invoice line, including each sibling reached through nextOfSameType, adds one
			// detail row.
			anchor=document.find("InvoiceLines");
			if (anchor!=null)
			{	Iterator<Map.Entry<String,Document>> elements=anchor.getElements();
				while (elements.hasNext())
				{	anchor=elements.next().getValue();
					do
					{	detail.addRow();
						detail.setNamedColText("POCET_MJ",anchor.get("InvoicedQuantity"));
						detail.setNamedColText("MJ"  ,UBL2InvoiceEncoder.XUBL2_getNativeUnit(anchor.get("InvoicedQuantity|unitCode")));
						detail.setNamedColText("CENA_MJ",anchor.get("UnitPrice"));
						detail.setNamedColText("CENA_C" ,anchor.get("LineExtensionAmountCurr"));
						detail.setNamedColText("TEXT"   ,anchor.get("Item|Description"));
						detail.setNamedColText("DPHP"   ,anchor.get("ClassifiedTaxCategory|Percent"));
						if ((next=anchor.nextOfSameType)==null) break;
						anchor=next;
					}
					while (true);
				}
			}

			// Quotes in the name and the ICO are doubled so they fit inside the SQL string
			// literals. A partner matching either value qualifies, and only the first KOD read is
			// used. When none is found, the partner field keeps its old value.
			sql.SqlImme("SELECT KOD FROM NZA46 WHERE NAZEV='"+(nPartner==null?null:nPartner.replace("'","''"))+"' OR ICO='"+(ico==null?null:ico.replace("'","''"))+"'",1);
			String partner=sql.SqlImmeNext();
			if (!nullStr(partner)) targetForm.setText("PARTNER",partner);

			console.setText("Hotovo.");
		}
		catch (Exception e)
		{	console.setText("Chyba při zpracování: "+e.getLocalizedMessage());
		}
	}

	/**
	 * Empty values are not copied, so the DF form keeps whatever it already holds for fields the
	 * import left blank.
	 */
	void copyNotNull(cDokForm form,String cname)
	{	String value=targetForm.getText(cname);
		if (!nullStr(value)) form.setText(cname,value);
	}

	/**
	 * Reads the given row of detail but writes to the target's current row, which createDF has
	 * just added.
	 */
	void copyNotNull(cBrowse target,int row,String cname)
	{	String value=detail.getNamedColText(row,cname);
		if (!nullStr(value)) target.setNamedColText(cname,value);
	}

	void copyNotNullList(cDokForm form,String cname)
	{	String fields[]=cname.split(",");
		for (int i=0; i<fields.length; i++) copyNotNull(form,fields[i]);
	}

	public void createDF()
	{	cDokForm form=cJunoEval.dokForm("DF");
		// Field names are the same on both forms, so one list drives both the read and the write.
		copyNotNullList(form,"DAT_UP,DAT_PLN,DAT_SPLA");
		copyNotNullList(form,"ZPUS_UHR,N_PARTNER,PARTNER,ADRESA");
		copyNotNullList(form,"ULICE,MISTO,PSC,OSOBA,ICO");
		copyNotNullList(form,"BAN_SPOJ,PARC,PRIJEMCE,MENA,KURZ");
		copyNotNullList(form,"CELK0,ZDPH1,DDPH1,CELK1,ZDPH2,DDPH2,CELK2,ZDPH3,DDPH3,CELK3");
		copyNotNull(form,"DEV");
		cBrowse target=(cBrowse) form.getControl("FA12");
		int count=detail.totalRows();
		// One target row is added for each detail row, even when all of that row's values are
		// empty.
		for (int i=0; i<count; i++)
		{	target.addRow();
			copyNotNull(target,i,"POCET_MJ");
			copyNotNull(target,i,"MJ");
			copyNotNull(target,i,"CENA_MJ");
			copyNotNull(target,i,"CENA_C");
			copyNotNull(target,i,"TEXT");
			copyNotNull(target,i,"DPHP");
		}
	}
}
