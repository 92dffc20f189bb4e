/*
 * Lets the user install and inspect the signing certificate used by App. Installing copies a
 * chosen file to App.certsPath as signing.pfx. The details view reopens the file through
 * App.loadSigningCert and lists each certificate's subject name. The status label and the details
 * button reflect whether the file existed when the dialog was built.
 */
package click2post;

import freelance.cApplet;

import graphix.StackLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog pro instalaci a zobrazeni certifikatu pro podpis dokumentu.
 */
public class CertDlg extends JDialog implements ActionListener {

    /**
     * show stays null when no certificate existed at construction; a null reference never matches
     * an event source.
     */
    JButton ok, inst, show;

    boolean exists() {
        return new File(App.certsPath + "signing.pfx").exists();
    }

    public CertDlg() {
        super(cApplet.frame(), "Digitální certifikát pro podpis dokumentů");
        JPanel body = new JPanel();

        body.setLayout(new StackLayout());

        // The status is checked only once, so it is not refreshed after an install while the
        // dialog is open.
        body.add(new JLabel(exists()?"Stav: certifikát je nainstalován":"Stav: certifikát není nainstalován"));
        if(exists()){
            body.add(show = new JButton("Podrobnosti..."));
            show.addActionListener(this);
        }
        body.add(new JLabel("  "));
        body.add(inst = new JButton("Nainstalovat..."));

        inst.addActionListener(this);

        JPanel footer = new JPanel();
        footer.add(ok = new JButton("Ok"));
        ok.addActionListener(this);

        JPanel con = new JPanel(new BorderLayout());
        con.add(new JLabel("  "), BorderLayout.NORTH);
        con.add(new JLabel("  "), BorderLayout.WEST);
        con.add(new JLabel("  "), BorderLayout.EAST);
        con.add(body, BorderLayout.CENTER);
        con.add(footer, BorderLayout.SOUTH);
        setContentPane(con);

        setSize(225, 500);
        setVisible(true);
        cApplet.center(this);
    }

    /**
     * An App is created first because its constructor makes the certificate folder that the copy
     * writes into.
     */
    void install() {
        if (App.app == null) {
            new App();
        }
        String f = cApplet.openFileDlg("pfx", false);
        // A null file name means the user cancelled, and nothing is copied.
        if (f != null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                FileOutputStream fos = new FileOutputStream(App.certsPath + "signing.pfx");
                byte[] b = new byte[4096];
                int i;
                // Copies in 4096-byte blocks and overwrites any existing signing.pfx; read returns
                // -1 at end of file.
                while ((i = fis.read(b)) > 0) {
                    fos.write(b, 0, i);
                }
                fos.close();
                fis.close();
            } catch (Exception x) {
                cApplet.errText(x.getLocalizedMessage());
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException ex) {
                    Logger.getLogger(CertDlg.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    public void actionPerformed(ActionEvent ae) {
        final Object s = ae.getSource();
        if (s == ok) {
            dispose();
        } else if (s == inst) {
            install();
        } else if (s == show) {
            properties();
        }
    }

    void properties() {
        try {
            if (App.app == null) {
                new App();
            }
            // Clearing the cached password makes the user enter it again for this view.
            App.app.clearSigningCertificatePassword();
            // A cancelled prompt or a failed load raises a RuntimeException, which the catch below
            // does not handle.
            KeyStore ks = App.app.loadSigningCert();

            Enumeration<String> en = ks.aliases();
            String res = "";
            while (en.hasMoreElements()) {
                X509Certificate cert = (X509Certificate) ks.getCertificate(en.nextElement());
                X500Principal subject = cert.getSubjectX500Principal();
                // Commas in the subject name become line breaks, so CN=A,O=B shows as CN=A<br>O=B
                // followed by a blank line.
                res += cApplet.strReplace(subject.getName(), ",", "<br>") + "<br><br>";
            }

            cApplet.okBox(res, "Podrobnosti certifikátu");
        } catch (KeyStoreException ex) {
            Logger.getLogger(CertDlg.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
