/*
 * Checks the rules behind invoice building by changing sample rows with SQL and rebuilding invoice
 * 2026/VF/FV/n each time. The rules are parcel-number masks and order, document types from sign,
 * deposit flag and deposit invoice, per-rate deduction of deposits, VAT rounding modes, and the
 * rate table of the print resource. The entry helper walks a same-name chain to pick one subtotal
 * or deposit by a key value. Expected amounts follow from the sample items, 700 at 12 % and 1200
 * at 21 %, with the deposits each test adds.
 */
package click2post;

import static click2post.ISDOCInvoiceEncoder.VF_parcByPrefix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import graphix.Resource;

import org.junit.Test;

/** The rules the invoice-building jobs rest on: numbers, document types, deposits, VAT and the rate table. */
public class InvoiceRulesTest extends TestSupport
{
  static Document invoice( int cdok ) throws Exception
  {
    return new JUNO_ISDOCInvoice().createDocument( 2026,"VF","FV",cdok );
  }

  /** The entry of the same-name chain at path whose key has the given value. */
  static Document entry( Document doc, String path, String key, String value )
  {
    // Equal-named siblings are linked through nextOfSameType, so the loop visits each entry at
    // that path in turn.
    for( Document d=doc.find( path ); d!=null; d=d.nextOfSameType )
      if( value.equals( d.get( key ) ) ) return d;
    // Throwing instead of returning null makes a missing entry fail with a message that names it.
    throw new AssertionError( path+" with "+key+"="+value+" missing" );
  }

  static Resource resource( UBL2InvoiceEncoder encoder, Document doc ) throws Exception
  {
    // The encoder fills the template loaded from invoice.report with values from the document,
    // giving the keys checked under Invoice.
    return encoder.getGraphixResource( doc,GraphixRenderer.resourceFileLoad( "invoice.report" ) );
  }

  @Test
  public void parcelNumberFollowsMaskAndPartOrder() throws Exception
  {
    assertEquals( "26FV0001",VF_parcByPrefix( 2026,"FV",1 ) );
    sql( "UPDATE NZI1 SET MASKA2='+++++++++++++'" );
    // With the longer MASKA2 the number holds the full year, type, prefix and a five-digit number,
    // while year 2009 below still gets the short form.
    assertEquals( "2026VFFV00001",VF_parcByPrefix( 2026,"FV",1 ) );
    assertEquals( "29FV0012",VF_parcByPrefix( 2009,"FV",12 ) );
    sql( "UPDATE HOST_PARAM SET VAL='PRDC' WHERE NAME='ECOTRON|fa_parcid_poradi'" );
    // An order string in the host parameters rearranges the parts: FV2026VF00001 instead of
    // 2026VFFV00001.
    assertEquals( "FV2026VF00001",VF_parcByPrefix( 2026,"FV",1 ) );
    sql( "UPDATE NZI1 SET ID_PORADI='CDPR'" );
    // ID_PORADI in NZI1 takes precedence over the host order, and the value RDPX gives the same
    // result as no order at all.
    assertEquals( "00001VFFV2026",VF_parcByPrefix( 2026,"FV",1 ) );
    sql( "UPDATE NZI1 SET ID_PORADI='RDPX'" );
    assertEquals( "2026VFFV00001",VF_parcByPrefix( 2026,"FV",1 ) );
    // without a mask the NZI1 row is not read at all: mask and order come from the host
    sql( "UPDATE NZI1 SET MASKA=NULL" );
    sql( "INSERT INTO HOST_PARAM (NAME, VAL) VALUES ('ECOTRON|fa_parcmask', '--++/---+++++')" );
    assertEquals( "20/00001",VF_parcByPrefix( 2026,"FV",1 ) );
    sql( "DELETE FROM HOST_PARAM WHERE NAME LIKE 'ECOTRON%'" );
    // With the ECOTRON host rows gone and no mask in NZI1, the number returns to the default
    // 26FV0001.
    assertEquals( "26FV0001",VF_parcByPrefix( 2026,"FV",1 ) );
  }

  @Test
  public void documentTypeFromTotalDepositInvoiceAndPrefix() throws Exception
  {
    Document doc=invoice( 1 );
    assertEquals( "1",doc.get( "DocumentType" ) );
    assertNull( doc.find( "OriginalDocumentReference" ) );
    // A negative total gives type 2 with a reference to the original invoice number.
    sql( "UPDATE FA01 SET KC=-2236 WHERE CDOK=1" );
    doc=invoice( 1 );
    assertEquals( "2",doc.get( "DocumentType" ) );
    assertEquals( "20260001",doc.get( "OriginalDocumentReference|ID" ) );
    // A deposit-invoice number on a negative invoice gives type 6, and the reference becomes that
    // number.
    sql( "UPDATE FA01 SET PARC_ZF='ZF0007' WHERE CDOK=1" );
    doc=invoice( 1 );
    assertEquals( "6",doc.get( "DocumentType" ) );
    assertEquals( "ZF0007",doc.get( "OriginalDocumentReference|ID" ) );
    sql( "UPDATE FA01 SET KC=2236 WHERE CDOK=1" );
    // With deposits enabled in NZI1 a positive invoice becomes type 5 and has no reference, and
    // type 4 once PARC_ZF is cleared.
    sql( "UPDATE NZI1 SET ZALOHY='A'" );
    doc=invoice( 1 );
    assertEquals( "5",doc.get( "DocumentType" ) );
    assertNull( doc.find( "OriginalDocumentReference" ) );
    sql( "UPDATE FA01 SET PARC_ZF=NULL WHERE CDOK=1" );
    assertEquals( "4",invoice( 1 ).get( "DocumentType" ) );
  }

  static void deposit( int ord, double amount, int rate, String parc ) throws Exception
  {
    // Row type 3 with a PARC_ZAL number makes the row a deposit of the given amount and rate on
    // invoice 1, not an ordinary line.
    sql( "INSERT INTO FA02 (ROK, DDOK, PREFIX, CDOK, ORD, TYP_RAD, TEXT, POCET_MJ, CENA_MJ, CENA_C, DPHP, PARC_ZAL) VALUES (2026, 'VF', 'FV', 1, "
      +ord+", '3', 'Záloha', 1, "+amount+", "+amount+", "+rate+", '"+parc+"')" );
  }

  @Test
  public void depositsAreDeductedPerRate() throws Exception
  {
    // Amounts are negative in FA02, but the deposit entries hold them as positive values.
    deposit( 3,-500,21,"ZF021" );
    deposit( 4,-200,12,"ZF012" );
    deposit( 5,-100,0,"ZF000" );
    Document doc=invoice( 1 );

    // A 0 % deposit goes to NonTaxedDeposits, and the taxed ones get gross values such as 500 ×
    // 1.21 = 605.
    assertEquals( "100.0",entry( doc,"NonTaxedDeposits|NonTaxedDeposit","ID","ZF000" ).get( "DepositAmountCurr" ) );
    Document taxed=entry( doc,"TaxedDeposits|TaxedDeposit","ID","ZF021" );
    assertEquals( "500.0",taxed.get( "TaxableDepositAmountCurr" ) );
    assertEquals( "605.0",taxed.get( "TaxInclusiveDepositAmountCurr" ) );
    assertEquals( "21.00",taxed.get( "ClassifiedTaxCategory|Percent" ) );
    assertEquals( "200.0",entry( doc,"TaxedDeposits|TaxedDeposit","ID","ZF012" ).get( "TaxableDepositAmountCurr" ) );
    // Only the two sample items remain as lines, so the chain ends after the second one.
    assertNull( doc.find( "InvoiceLines|InvoiceLine" ).nextOfSameType.nextOfSameType ); // deposits are no lines
    Document rate21=entry( doc,"TaxTotal|TaxSubTotal","TaxCategory|Percent","21.0" );
    assertEquals( "500.0",rate21.get( "AlreadyClaimedTaxableAmountCurr" ) );
    assertEquals( "105.0",rate21.get( "AlreadyClaimedTaxAmountCurr" ) );
    // 1200 + 252 = 1452 gross items at 21 %, minus the 605 already claimed, leaves 847.
    assertEquals( "847.0",rate21.get( "DifferenceTaxInclusiveAmountCurr" ) );
    Document rate12=entry( doc,"TaxTotal|TaxSubTotal","TaxCategory|Percent","12.0" );
    // The 12 % deposit of 200 is claimed gross, 200 × 1.12 = 224.
    assertEquals( "224.0",rate12.get( "AlreadyClaimedTaxInclusiveAmountCurr" ) );
    assertEquals( "100.0",entry( doc,"TaxTotal|TaxSubTotal","TaxCategory|Percent","0" ).get( "AlreadyClaimedTaxableAmountCurr" ) );
    // Item tax 84 + 252 = 336, minus claimed tax 105 + 24, gives 207.
    assertEquals( "207.0",doc.get( "TaxTotal|TaxAmountCurr" ) );
    assertEquals( "2236.0",doc.get( "LegalMonetaryTotal|TaxInclusiveAmountCurr" ) );
    // 2236 gross minus the taxed deposits 605 + 224 = 829 and the untaxed 100 leaves 1307 payable.
    assertEquals( "1307.0",doc.get( "LegalMonetaryTotal|PayableAmountCurr" ) );
    assertEquals( "1307.0",doc.get( "PaymentMeans|Payment|PaidAmount" ) );
    assertEquals( "829.0",doc.get( "LegalMonetaryTotal|AlreadyClaimedTaxInclusiveAmountCurr" ) );

    // a regime with two equal rates: items and deposits of that rate share one subtotal
    sql( "UPDATE NZII10 SET DPH1_PROC=21" );
    rate21=entry( invoice( 1 ),"TaxTotal|TaxSubTotal","TaxCategory|Percent","21.0" );
    assertEquals( "500.0",rate21.get( "AlreadyClaimedTaxableAmountCurr" ) );
    assertEquals( "700.0",rate21.get( "DifferenceTaxableAmountCurr" ) );
  }

  @Test
  public void vatFromBaseOrFromGrossWithRounding() throws Exception
  {
    // ZAOK is a static setting, so each assignment here changes the rounding of the calls that
    // follow.
    UBL2InvoiceEncoder.ZAOK="";
    // With no rounding mode, 101.3 × 21 % = 21.273 becomes 21.27.
    assertEquals( 21.27,UBL2InvoiceEncoder.DPH_Zaklad( 101.3,21 ),0 );
    assertEquals( 21.01,UBL2InvoiceEncoder.DPH_Celkem( 121,21 ),0 );
    UBL2InvoiceEncoder.ZAOK="4P";
    // The mode 4P gives 21.5 and 5K gives 21.0 for the same base.
    assertEquals( 21.5,UBL2InvoiceEncoder.DPH_Zaklad( 101.3,21 ),0 );
    UBL2InvoiceEncoder.ZAOK="5K";
    assertEquals( 21.0,UBL2InvoiceEncoder.DPH_Zaklad( 101.3,21 ),0 );
    // round2 moves 1.231 up to 1.24 rather than down to 1.23.
    assertEquals( 1.24,UBL2InvoiceEncoder.round2( 1.231 ),0 );

    sql( "UPDATE FA01 SET ZAOK='5K' WHERE CDOK=1" );
    sql( "UPDATE FA02 SET CENA_C=1201.3 WHERE CDOK=1 AND ORD=1" );
    Document rate21=entry( invoice( 1 ),"TaxTotal|TaxSubTotal","TaxCategory|Percent","21.0" );
    assertEquals( "1201.3",rate21.get( "TaxableAmountCurr" ) );
    // With ZAOK 5K on the invoice, the tax on 1201.3 comes out as 252.0 while the base keeps its
    // decimals, giving 1453.3 gross.
    assertEquals( "252.0",rate21.get( "TaxAmountCurr" ) );
    assertEquals( "1453.3",rate21.get( "TaxInclusiveAmountCurr" ) );

    assertEquals( "1608.6",entry( invoice( 2 ),"TaxTotal|TaxSubTotal","TaxCategory|Percent","21.0" ).get( "TaxAmountCurr" ) );

    // ZPUS_DPH=1 makes invoice 3 treat its prices as gross: the tax 277.76 is taken from 1600, and
    // the base is 1600 − 277.76 = 1322.24.
    sql( "UPDATE FA01 SET ZPUS_DPH=1 WHERE CDOK=3" );
    Document doc=invoice( 3 );
    rate21=entry( doc,"TaxTotal|TaxSubTotal","TaxCategory|Percent","21.0" );
    assertEquals( "1600.0",rate21.get( "TaxInclusiveAmountCurr" ) );
    assertEquals( "1322.24",rate21.get( "TaxableAmountCurr" ) );
    assertEquals( "277.76",rate21.get( "TaxAmountCurr" ) );
    assertEquals( "1800.0",doc.get( "LegalMonetaryTotal|PayableAmountCurr" ) );
  }

  @Test
  public void rateTableAndPrepaidAmounts() throws Exception
  {
    // A 0 % item of 300 fills the untaxed total and raises the amount due from 2236 to 2536.
    sql( "INSERT INTO FA02 (ROK, DDOK, PREFIX, CDOK, ORD, TYP_RAD, TEXT, POCET_MJ, CENA_MJ, CENA_C, DPHP) VALUES (2026, 'VF', 'FV', 1, 3, '1', 'Kolek', 1, 300, 300, 0)" );
    Resource r=resource( new ISDOCInvoiceEncoder(),invoice( 1 ) );
    assertEquals( "Celkem: 300.00",r.get( "Invoice|CELK_BEZ" ) );
    // The rate table is expected to put the 12 % rate in column 1 and 21 % in column 2.
    assertEquals( "12 %",r.get( "Invoice|DPHP1" ) );
    assertEquals( "700.0",r.get( "Invoice|ZAKLPLN1" ) );
    assertEquals( "84.0",r.get( "Invoice|DPHPLN1" ) );
    assertEquals( "21 %",r.get( "Invoice|DPHP2" ) );
    assertEquals( "1452.0",r.get( "Invoice|CELK_CELK2" ) );
    assertEquals( "2536.0",r.get( "Invoice|UHRADIT" ) );

    sql( "DELETE FROM FA02 WHERE ORD=3" );
    deposit( 3,-500,21,"ZF021" );
    Document ubl=new JUNO_UBL2Invoice().createDocument( 2026,"VF","FV",1 );
    // The UBL document keeps the 21 % deposit as a PrepaidInvoice with base 500 and tax 105.
    assertEquals( "500.0",ubl.get( "PrepaidInvoice|cac:PrepaidTax|cac:TaxSubTotal|cbc:TaxableAmount" ) );
    assertEquals( "105.0",ubl.get( "PrepaidInvoice|cac:PrepaidTax|cac:TaxSubTotal|cbc:TaxAmount" ) );
    r=resource( new UBL2InvoiceEncoder(),ubl );
    // In the print resource the deposit shows negative in column 2 and leaves column 1 at zero;
    // the due amount is 2236 − 605 = 1631.
    assertEquals( "-500.0",r.get( "Invoice|ZAKLZAL2" ) );
    assertEquals( "-105.0",r.get( "Invoice|DPHZAL2" ) );
    assertEquals( "1200.0",r.get( "Invoice|ZAKLPLN2" ) );
    assertEquals( "847.0",r.get( "Invoice|CELK_CELK2" ) );
    assertEquals( "0.0",r.get( "Invoice|ZAKLZAL1" ) );
    assertEquals( "1631.0",r.get( "Invoice|UHRADIT" ) );
  }

  @Test
  public void unsupportedPaymentIsPrintedNotSent() throws Exception
  {
    // The sample payment text gives code 42, and a missing payment text gives 10.
    assertEquals( "42",invoice( 1 ).get( "PaymentMeans|Payment|PaymentMeansCode" ) );
    sql( "UPDATE FA01 SET ZPUS_UHR=NULL WHERE CDOK=1" );
    assertEquals( "10",invoice( 1 ).get( "PaymentMeans|Payment|PaymentMeansCode" ) );
    sql( "UPDATE FA01 SET ZPUS_UHR='Dobírka' WHERE CDOK=1" );
    JUNO_ISDOCInvoice sender=new JUNO_ISDOCInvoice();
    // An unsupported payment stops the mail, prints the invoice instead and records it as tisk in
    // the sent list.
    sender.send( DocumentJobsTest.invoices( 1 ),false,false );

    assertEquals( 0,mails( 1 ).length );
    assertTrue( PRINT.length()>0 );
    assertTrue( messages.toString(),messages.contains( "UBL_payment: Úhrada Dobírka není podporována." ) );
    assertEquals( "2026/VF/FV/1/tisk",sender.getSentDocumentList() );
  }
}
