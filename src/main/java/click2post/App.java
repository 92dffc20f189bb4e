/*
 * Keeps the shared state of the document pipeline: one App instance set by its constructor,
 * ordered lists of encoder, decoder, sender and receiver plugins, and settings read from the
 * C2P_SETUP table. A run usually calls initProcessing, builds a Document with createDocument, then
 * sendDocument. That encodes it with the selected encoder and passes the files to send, which
 * tries the named sender and then the others. The signing password is asked for once through the
 * modal LoginDialog and cached until cleared, and loadSigningCert uses it to open signing.pfx. Log
 * calls collect HTML table rows that showResult writes to the console pane.
 */
package click2post;

import fastx.FastXSql;

import freelance.cApplet;

import graphix.Resource;
import graphix.StackLayout;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class App {

    public static String CRLF = "\r\n";
    /**
     * Each App constructor overwrites this, so the most recently constructed App is the one static
     * helpers use.
     */
    static public App app;
    /**
     * Stays null until an App is constructed; it then prints no grouping separators and up to nine
     * fraction digits.
     */
    static public NumberFormat numberFormat;
    static public String templatesPath = "";

    /**
     * Order matters: with no encoder named, getDocumentEncoder returns the first entry.
     */
    public Vector<DocumentEncoder> documentEncoders;
    /**
     * Tried in order; the first decoder that returns a non-null Document wins.
     */
    public Vector<DocumentDecoder> documentDecoders;
    public Vector<DocumentSender> documentSenders;
    public Vector<DocumentReceiver> documentReceivers;

    // certifikat pro podpis dokumentu
    static public String certsPath = "Click2POST/certs/";
    /**
     * Relative to the working directory; pdfReportCreate and openLastPrinted both build paths from
     * it.
     */
    static public String outputPath = "Click2POST/";
    /**
     * Replaced by every constructor, so an App must exist before getConfig is called.
     */
    static HashMap<String, String> parameters;
    /**
     * When null, showResult does nothing.
     */
    static JEditorPane console;

    public static void setConsole(JEditorPane console) {
        App.console = console;
    }

    public App() {
        // The singleton is assigned first, so code reached from the rest of the constructor
        // already sees App.app.
        app = this;
        numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(9);

        documentEncoders = new Vector<DocumentEncoder>();
        documentDecoders = new Vector<DocumentDecoder>();
        documentSenders = new Vector<DocumentSender>();
        documentReceivers = new Vector<DocumentReceiver>();
        // Runs inside the constructor, so an override in a subclass runs before that subclass's
        // own field initializers.
        loadPlugins();

        // vytvorit adresar pro certifikaty
        try {
            // mkdirs reports an ordinary failure by returning false; the catch sees only thrown
            // exceptions.
            new File(certsPath).mkdirs();
        } catch (Exception x) {
            cApplet.errText("Nelze vytvořit složku Click2POST/certs.");
        }

        parameters = new HashMap<String, String>();
        FastXSql sql = cApplet.sql();
        // Each SqlImmeNext below takes the next column in select order, so the put calls must
        // follow the column list.
        sql.SqlImme("SELECT SMTP_HOST,SMTP_USER,SMTP_PASSWORD,SMTP_SENDER,SMTP_SUBJECT,SMTP_BODY,SMTP_SUBJ_NOSIGN,SMTP_BODY_NOSIGN,TRANSPORT_PROTOCOL FROM C2P_SETUP", 9);
        // With no setup row the map stays empty and every getConfig call returns null. The
        // SMTP_SUBJ_NOSIGN column is stored under the key SMTP_SUBJECT_NOSIGN.
        if (sql.result()) {
            parameters.put("MailSender.SMTP_HOST", sql.SqlImmeNext());
            parameters.put("MailSender.SMTP_USER", sql.SqlImmeNext());
            parameters.put("MailSender.SMTP_PASSWORD", sql.SqlImmeNext());
            parameters.put("MailSender.SMTP_SENDER", sql.SqlImmeNext());
            parameters.put("MailSender.SMTP_SUBJECT", sql.SqlImmeNext());
            parameters.put("MailSender.SMTP_BODY", sql.SqlImmeNext());
            parameters.put("MailSender.SMTP_SUBJECT_NOSIGN", sql.SqlImmeNext());
            parameters.put("MailSender.SMTP_BODY_NOSIGN", sql.SqlImmeNext());
            parameters.put("MailSender.TRANSPORT_PROTOCOL", sql.SqlImmeNext());
        }


    }

    /**
     * UBL2InvoiceEncoder is added before ISDOCInvoiceEncoder, so it is the default encoder when a
     * document names none.
     */
    protected void loadPlugins() {
        // load Base Plugins
        documentSenders.add(new MailSender());
        documentEncoders.add(new UBL2InvoiceEncoder());
        documentEncoders.add(new ISDOCInvoiceEncoder());
        documentDecoders.add(new ISDOCInvoiceDecoder());
    }

    /**
     * Null or empty gives the unquoted literal NULL. Otherwise the text is quoted and inner quotes
     * are doubled, so it's becomes 'it''s'.
     */
    public static String string2sql(String string) {
        if ((string == null) || (string.length() == 0)) {
            return "NULL";
        }
        return "'" + cApplet.strReplace(string, "'", "''") + "'";
    }

    /**
     * An empty stored value is turned into null, so callers only ever see null or a non-empty
     * string.
     */
    public static String getConfig(String name) {
        String p = parameters.get(name);
        if ((p != null) && (p.length() == 0)) {
            return null;
        }
        return p;
    }

    /**
     * Fails with a message naming the key when the value is missing or empty.
     */
    public static String getConfigNotNull(String name) throws RuntimeException {
        String p = getConfig(name);
        if (cApplet.nullStr(p)) {
            throw new RuntimeException("Povinný parametr " + name + " není nastaven.");
        }
        return p;
    }

    /**
     * Falls back to defval for both a missing key and an empty value.
     */
    public static String getConfig(String name, String defval) {
        String p = getConfig(name);
        if (cApplet.nullStr(p)) {
            p = defval;
        }
        return p;
    }

    /**
     * Returns null when no decoder recognises the files; only a non-null result is stored back on
     * aDocumentFiles.
     */
    public Document decode(DocumentFiles aDocumentFiles) throws Exception {
        Document doc = null;
        int count = documentDecoders.size();
        for (int i = 0; (i < count) && (doc == null); i++) {
            doc = documentDecoders.get(i).decode(aDocumentFiles);
        }
        if (doc != null) {
            aDocumentFiles.document = doc;
        }
        return doc;
    }

    /**
     * A named "DocumentEncoder" transport needs an exact plugin-name match, and a name that
     * matches nothing gives null with no fallback. With no name, the second loop stops at the
     * first element, which is UBL2InvoiceEncoder.
     */
    public DocumentEncoder getDocumentEncoder(Document aDocument) throws Exception {
        String transport;
        DocumentEncoder res;
        int count;
        int i;
        transport = aDocument.getTransport("DocumentEncoder");
        count = documentEncoders.size();
        res = null;
        if (transport != null) {
            // find for plugin by name
            for (i = 0; (i < count) && (transport != null) && !transport.equals(documentEncoders.get(i).getPluginName()); i++) {
            }
            // i equals count only when the search ran off the end without a match.
            return i < count ? documentEncoders.get(i) : null;
        }
        for (i = 0; (i < count) && (res == null); i++) {
            res = documentEncoders.get(i);
        }
        return res;
    }

    /**
     * Null when no encoder is selected for the document.
     */
    public Resource getGraphixResource(Document aDocument, Resource aResource) throws Exception {
        DocumentEncoder documentEncoder = getDocumentEncoder(aDocument);
        return documentEncoder != null ? documentEncoder.getGraphixResource(aDocument, aResource) : null;
    }

    /**
     * Null when no encoder is selected; otherwise the encoder's files for the document.
     */
    public DocumentFiles encode(Document aDocument) throws Exception {
        DocumentEncoder documentEncoder = getDocumentEncoder(aDocument);
        return documentEncoder != null ? documentEncoder.encode(aDocument) : null;
    }

    /**
     * The result is true if any sender succeeded, and the files are deleted on both the normal and
     * the error path.
     */
    public boolean send(DocumentFiles aDocumentFiles, String transport) throws Exception {
        DocumentSender namedSender = null;
        boolean sent = false;
        try {
            int count = documentSenders.size();
            if (transport != null) {
                // find for plugin by name
                int i;
                for (i = 0; (i < count) && (transport != null) && !transport.equals(documentSenders.get(i).getPluginName()); i++) {
                }
                if (i < count) {
                    // A named sender that returns false leaves namedSender null, so the loop below
                    // tries it a second time.
                    sent = documentSenders.get(i).send(aDocumentFiles);
                    if (sent) {
                        namedSender = documentSenders.get(i);
                    }
                }
            }
            // send through all remaining plugins
            for (int i = 0; i < count; i++) {
                // Reference comparison, so only the named sender that already succeeded is
                // skipped.
                if (namedSender != documentSenders.get(i)) {
                    sent |= documentSenders.get(i).send(aDocumentFiles);
                }
            }
            aDocumentFiles.deleteFiles();
            return sent;
        } catch (Exception ex) {
            ex.printStackTrace();
            // The error is reported and the method returns whatever success was reached before the
            // exception.
            cApplet.errText("Chyba při odesílání zprávy, " + ex.getLocalizedMessage());
        }
        aDocumentFiles.deleteFiles();
        return sent;
    }

    public boolean sendDocument(Document aDocument) throws Exception {
        DocumentFiles aDocumentFiles = encode(aDocument);
        // validToSend is read after encode returns, so its value at that point decides whether
        // anything is sent.
        if ((aDocumentFiles != null) && aDocument.validToSend) {
            return send(aDocumentFiles, aDocument.getTransport("DocumentSender"));
        } else {
            return false;
        }
    }

    /**
     * Heslo do keystore
     */
    String signingPassword;

    public void clearSigningCertificatePassword() {
        signingPassword = null;
    }

    /**
     * The password is cached after the first successful prompt. Cancelling returns null and caches
     * nothing, so the next call prompts again.
     */
    public String getSigningCertificatePassword() {
        if (signingPassword == null) {
            LoginDialog dlg = new LoginDialog("Inicializace digitálního certifikátu");
            // The dialog is modal, so its constructor returns only after it is closed; result and
            // password are static fields of LoginDialog.
            if (!dlg.result) {
                return null;
            }
            signingPassword = dlg.password;
        }
        return signingPassword;
    }

    boolean testMode;

    public boolean testMode() {
        return testMode;
    }

    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    /**
     * HTML rows for the result table; initProcessing empties it at the start of each run.
     */
    StringBuffer actionLog = new StringBuffer();
    /**
     * shadeRow alternates row backgrounds. isLogging is true between logRowStart and logRowEnd.
     */
    boolean shadeRow, isLogging;

    /**
     * Each call toggles shadeRow, so consecutive entries alternate background shading. logRow does not
     * toggle it.
     */
    public void log(String action, String result) {
        actionLog.append("<tr " + (shadeRow ? "bgcolor='#f0f0f0'" : "") + "><td colspan=2><b>" + action + "</b></td><td>" + result + "</b></td></tr>");
        shadeRow = !shadeRow;
    }

    /**
     * The caller supplies the td cells; shading is applied but not toggled.
     */
    public void logRow(String row) {
        actionLog.append("<tr " + (shadeRow ? "bgcolor='#f0f0f0'" : "") + ">" + row + "</tr>");
    }

    /**
     * Leaves the second cell open for text appended later; logRowEnd must follow to close it and
     * add the third cell.
     */
    public void logRowStart(String col) {
        actionLog.append("<tr " + (shadeRow ? "bgcolor='#f0f0f0'" : "") + "><td>" + col + "</td><td>");
        shadeRow = !shadeRow;
        isLogging = true;
    }

    public void logRowEnd(String col) {
        actionLog.append("</td><td>" + col + "</td></tr>");
        isLogging = false;
    }

    /**
     * The header has three columns to match the rows, and the console's previous content is
     * replaced.
     */
    public void showResult() {
        if (console != null) {
            console.setText("<table width='100%'><tr bgcolor='#ffe070'><td><b>Akce</b></td><td><b>Chyby, hlášení</b></td><td><b>Výsledek</b></td></tr>" + actionLog.toString() + "</table>");
        }
    }

    /**
     * Resets only per-run state; the plugin lists, the parameters and testMode carry over to the
     * next run.
     */
    public static void initProcessing() {
        if (app == null) {
            app = new App();
        }
        app.actionLog.setLength(0);
        app.signingPassword = null;
        app.shadeRow = false;
    }

    public static void openLastPrinted() {
        try {
            // Turns the forward slashes of outputPath into the platform separator, so on Windows
            // Click2POST/ becomes Click2POST\ before the file name.
            String cmd = outputPath.replace("/", System.getProperty("file.separator")) + "Click2Post.pdf";
            Runtime.getRuntime()
                    .exec(new String[]{"explorer", cmd});
        } catch (IOException ex) {
            cApplet.errText("Chyba při otevírání souboru Click2Post.pdf. " + ex.getMessage());
        }
    }

    /**
     * Reads the password from the App.app singleton rather than this, which may prompt the user. A
     * cancelled prompt aborts processing.
     */
    public KeyStore loadSigningCert() throws KeyStoreException {
        KeyStore ks = KeyStore.getInstance("pkcs12");
        String pass = app.getSigningCertificatePassword();
        if (pass == null) {
            throw new RuntimeException("Zpracování přerušeno.");
        }
        try (FileInputStream in = new FileInputStream(certsPath + "signing.pfx")) {
            ks.load(in, pass.toCharArray());
        } catch (Exception ex) {
            cApplet.errText("Nelze inicializovat digitální certifikát.");
            throw new RuntimeException(ex);
        }

        return ks;
    }

    public static Document createDocument(String id) {
        Document doc = new Document(id);
        // Signing is turned off only when the setting is exactly "1".
        if ("1".equals(getConfig("UBL2InvoiceEncoder.NOSIGN"))) {
            doc.setTransport("Sign", "N");
        }
        return doc;
    }

    /**
     * Deletes the previous output file and creates a PDF renderer for it.
     *
     * @param fileName
     * @return renderer, or null when the previous file cannot be deleted
     */
    public static GraphixRenderer pdfReportCreate(String fileName) {
        // The renderer is created before the delete check, so on failure it is discarded and
        // callers must handle null.
        GraphixRenderer gr = GraphixRenderer.create();
        File f = new File(outputPath + fileName);
        if (f.exists()) {
            if (!f.delete()) {
                cApplet.errText("Nelze zrušit soubor " + fileName + ", je  otevřen. Uzavřete náhled předchozího tisku.");
                return null;
            }
        }
        gr.pdfReportCreate(outputPath + fileName);
        return gr;
    }

    /**
     * Any parse failure, including null input, gives 0, so "0" and "abc" give the same result.
     */
    public static double string2double(String s) {
        try {
            return Double.parseDouble(s);
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Same rule as string2double: null or non-numeric text gives 0.
     */
    public static int string2int(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception ex) {
        }
        return 0;
    }

    public static boolean nullStr(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Pads only values below 10, so 5 gives "05" and 12 gives "12".
     */
    public static final String num2zs(int value) {
        if (value < 10) {
            return '0' + Integer.toString(value);
        }
        return Integer.toString(value);
    }

    /**
     * Parses yyyy-MM-dd and writes dd.MM.yyyy HH:mm. Only the date is parsed, so the time comes
     * out as 00:00. Unparseable text throws ParseException.
     */
    public static String getDateTimeString(String aTimeStamp) throws Exception {
        if ((aTimeStamp == null) || (aTimeStamp.length() == 0)) {
            return "";
        }
        GregorianCalendar DT = new GregorianCalendar(TimeZone.getDefault());
        DT.setLenient(false);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date dt = sdf.parse(aTimeStamp);
        DT.setTime(dt);
        return num2zs(DT.get(GregorianCalendar.DAY_OF_MONTH)) + "."
                + num2zs(1 + DT.get(GregorianCalendar.MONTH)) + "."
                + num2zs(DT.get(GregorianCalendar.YEAR)) + " "
                + num2zs(DT.get(GregorianCalendar.HOUR_OF_DAY)) + ":"
                + num2zs(DT.get(GregorianCalendar.MINUTE));
    }

    /**
     * Turns yyyy-MM-dd into dd.MM.yyyy; empty or null gives an empty string.
     */
    public static String getDateString(String aTimeStamp) throws Exception {
        if ((aTimeStamp == null) || (aTimeStamp.length() == 0)) {
            return "";
        }
        GregorianCalendar DT = new GregorianCalendar(TimeZone.getDefault());
        DT.setLenient(false);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date dt = sdf.parse(aTimeStamp);
        DT.setTime(dt);
        return num2zs(DT.get(GregorianCalendar.DAY_OF_MONTH)) + "."
                + num2zs(1 + DT.get(GregorianCalendar.MONTH)) + "."
                + num2zs(DT.get(GregorianCalendar.YEAR));
    }

    /**
     * The reverse direction: dd.MM.yyyy in, yyyy-MM-dd HH:mm out, with the time at 00:00 because
     * only a date is parsed.
     */
    public static String getISODateTimeString(String aTimeStamp) throws Exception {
        if ((aTimeStamp == null) || (aTimeStamp.length() == 0)) {
            return "";
        }
        GregorianCalendar DT = new GregorianCalendar(TimeZone.getDefault());
        DT.setLenient(false);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Date dt = sdf.parse(aTimeStamp);
        DT.setTime(dt);
        return num2zs(DT.get(GregorianCalendar.YEAR)) + "-"
                + num2zs(1 + DT.get(GregorianCalendar.MONTH)) + "-"
                + num2zs(DT.get(GregorianCalendar.DAY_OF_MONTH)) + " "
                + num2zs(DT.get(GregorianCalendar.HOUR_OF_DAY)) + ":"
                + num2zs(DT.get(GregorianCalendar.MINUTE));
    }

    /**
     * Turns dd.MM.yyyy into yyyy-MM-dd; a parse failure throws.
     */
    public static String getISODateString(String aTimeStamp) throws Exception {
        if ((aTimeStamp == null) || (aTimeStamp.length() == 0)) {
            return "";
        }
        GregorianCalendar DT = new GregorianCalendar(TimeZone.getDefault());
        DT.setLenient(false);
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Date dt = sdf.parse(aTimeStamp);
        DT.setTime(dt);
        return num2zs(DT.get(GregorianCalendar.YEAR)) + "-"
                + num2zs(1 + DT.get(GregorianCalendar.MONTH)) + "-"
                + num2zs(DT.get(GregorianCalendar.DAY_OF_MONTH));
    }

    /**
     * A modal password prompt whose results live in static fields, so they are shared by every
     * instance and are read right after construction.
     */
    public static class LoginDialog extends JDialog implements ActionListener {

        JButton OK;
        JButton CANCEL;
        TextInput databaseField, userField;
        PasswordInput passwordField;
        public static String user, password, database;
        public static boolean result;

        public LoginDialog(java.lang.String title) {
            super(cApplet.frame(), title, true); // modalni dialog
            // Reset before showing, so closing the window without pressing a button counts as a
            // failure.
            result = false;

            JPanel pp = new JPanel();
            pp.setLayout(new StackLayout());
            JPanel p0 = new JPanel();
            p0.setLayout(new BorderLayout());
            p0.add(pp, BorderLayout.CENTER);

            JLabel l;
            pp.add(l = new JLabel("Heslo"));
            l.setBorder(BorderFactory.createEmptyBorder(1, 4, 1, 2));

            // Only the password field is created; databaseField and userField stay null, so OK
            // stores null for database and user.
            pp.add(passwordField = new PasswordInput());

            // buttons
            JPanel p1 = new JPanel();
            p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
            p1.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
            p1.add(OK = new JButton("Ok"));
            OK.addActionListener(this);
            p1.add(CANCEL = new JButton("Storno"));
            CANCEL.addActionListener(this);

            pp.add(p1, BorderLayout.SOUTH);
            setContentPane(p0);
            pack();
            cApplet.center(this);
            // setVisible blocks here until actionPerformed disposes the modal dialog.
            setVisible(true);

        }

        /**
         * OK copies the entered values into the static fields and sets result. Any other source
         * only closes the dialog; result stays false as the constructor set it, as it does when the
         * window is closed.
         */
        public void actionPerformed(ActionEvent ae) {
            final Object s = ae.getSource();

            if (s == OK) {
                database = (databaseField != null) ? databaseField.getText() : null;
                user = (userField != null) ? userField.getText() : null;
                password = passwordField.getText();
                result = true;
            } else if (s == CANCEL) {
                result = false;
            }

            dispose();
        }
        /**
         * Drives both preferred sizes: 300 gives a 310 by 130 dialog and 292 by 21 input fields.
         */
        static final int fieldWidth = 300;
        int dialogHeight = 130;

        @Override
        public java.awt.Dimension getPreferredSize() {
            return new java.awt.Dimension(fieldWidth + 10, dialogHeight);
        }

        /**
         * Forwards any action event to the dialog's own actionPerformed.
         */
        class DialogAction extends javax.swing.AbstractAction {

            public DialogAction() {
            }

            public void actionPerformed(java.awt.event.ActionEvent ae) {
                LoginDialog.this.actionPerformed(ae);
            }
        }

        public static class TextInput extends JTextField {

            public TextInput() {
            }

            @Override
            public java.awt.Dimension getPreferredSize() {
                return new java.awt.Dimension(fieldWidth - 8, 21);
            }
        }

        static class PasswordInput extends JPasswordField {

            @Override
            public java.awt.Dimension getPreferredSize() {
                return new java.awt.Dimension(fieldWidth - 8, 21);
            }
        }
    }
}
