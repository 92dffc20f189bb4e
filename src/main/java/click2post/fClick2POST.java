/*
 * Screen handler that sends documents through DokSender. Creation reads the user's SEND and ADM
 * permissions and the output console. onNew sets which controls are enabled and picks up the sign
 * and print checkboxes. The run button queues run on the Swing event thread, where the send uses
 * the checkbox choices and writes its progress to the console.
 */
package click2post;

import freelance.PF;
import freelance.cCheckBox;
import freelance.cUniEval;
import freelance.cWFXForm;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

public class fClick2POST extends cUniEval implements Runnable
{	boolean canSend,admin;
	JEditorPane console;
	cCheckBox printCheck,signCheck;

	@Override
	public void onCreate(String oname)
	{	super.onCreate(oname);
		canSend=acmGranted("C2P|SEND");
		admin=acmGranted("C2P|ADM");
		console=((PF.HtmlText) getControl("CONSOLE")).getPane();
		console.setEditable(false);
	}

	public void onNew()
	{	if (admin) enableAll();
		else disableAll();
		if (canSend)
		{	setEnabledList(true,"PB_RUN,PB_PREV,SIGN,PRINT");
			((cWFXForm) form).refreshWithCondition("1=1");
		}
		console.setEditable(false);
		// Signing is switched on every time the form is reset. run reads these checkbox fields, so
		// onNew must have run before the run button is used.
		signCheck=(cCheckBox) getControl("SIGN");
		signCheck.ignoreModify();
		signCheck.setState(true);
		printCheck=(cCheckBox) getControl("PRINT");
		printCheck.ignoreModify();
		form.clearModify();
	}

	@Override
	public boolean onValidate(String cname)
	{	if (!super.onValidate(cname)) return false;
		if ("PB_RUN".equals(cname))
		{	if (admin && !form.checkModifyAndSave()) return false;
			console.setText("Probíhá zpracování, čekejte prosím...");
			// run executes only after this event handler returns, so the waiting message is
			// already in the console.
			SwingUtilities.invokeLater(this);
		}
		else if ("PB_PREV".equals(cname))
		{	if (admin && !form.checkModifyAndSave()) return false;
			App.openLastPrinted();
		}
		else if ("PB_INSTCERT".equals(cname) && admin) new CertDlg();
		return true;
	}

	public void run()
	{	DokSender sender=new DokSender();
		sender.send(console,printCheck.getState(),signCheck.getState());
	}
}
