package click2post;

import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import fastx.FastXSql;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Shared set-up: an in-memory database with the shipped schema and the sample data, a GreenMail SMTP
 * server on port 25, a signing key made with keytool, and a timer that answers modal dialogs.
 */
public abstract class TestSupport
{
  static final String PASSWORD="heslo123";
  static final File PFX=new File( "target/test-signing.pfx" );
  /** The print PDF of the invoices that are not sent. */
  static final File PRINT=new File( App.outputPath+"Click2Post.pdf" );
  static GreenMail smtp;
  static Timer answerer;
  /** Texts of the message boxes answered so far. */
  static List<String> messages=new CopyOnWriteArrayList<String>();
  /** The file that the next file chooser gets. */
  static volatile File chooserFile;

  @BeforeClass
  public static void startServices() throws Exception
  {
    System.setProperty( "fastx.url","jdbc:h2:mem:c2p;DB_CLOSE_DELAY=-1" );
    System.setProperty( "freelance.rights","C2P|SEND,C2P|ADM" );
    smtp=new GreenMail( new ServerSetup( 25,"127.0.0.1","smtp" ) );
    smtp.start();
    if( !PFX.exists() )
      assertTrue( new ProcessBuilder( "keytool","-genkeypair","-alias","test","-keyalg","RSA","-keysize","2048","-dname","CN=Test Signer,O=Click2POST Test,C=CZ",
        "-validity","3650","-storetype","PKCS12","-keystore",PFX.getPath(),"-storepass",PASSWORD,"-keypass",PASSWORD ).inheritIO().start().waitFor()==0 );
    answerer=new Timer( 100,e -> answerDialogs() );
    answerer.start();
  }

  @AfterClass
  public static void stopServices()
  {
    answerer.stop();
    smtp.stop();
  }

  @Before
  public void loadData() throws Exception
  {
    try( Statement st=FastXSql.connection().createStatement() )
    {
      for( String table : new String[]{ "REGDPH","FA01","FA02","NZA46","NZA47","NZII10","NZI1","NZII6","NZ105","C2P_SETUP","HOST_PARAM" } )
        st.execute( "DELETE FROM "+table );
      st.execute( "RUNSCRIPT FROM 'classpath:/sample-data.sql' CHARSET 'UTF-8'" );
    }
    PRINT.delete();
    new App();
    App.app.clearSigningCertificatePassword();
    Files.copy( PFX.toPath(),new File( App.certsPath+"signing.pfx" ).toPath(),StandardCopyOption.REPLACE_EXISTING );
    smtp.purgeEmailFromAllMailboxes();
    messages.clear();
  }

  @After
  public void closeWindows() throws Exception
  {
    SwingUtilities.invokeAndWait( () -> { for( Window w : Window.getWindows() ) if( w.isDisplayable() ) w.dispose(); } );
  }

  /** The mails received, after waiting for count of them to arrive. */
  static javax.mail.internet.MimeMessage[] mails( int count )
  {
    smtp.waitForIncomingEmail( 5000,count );
    return smtp.getReceivedMessages();
  }

  /** The plain text of a form's console. */
  static String consoleText( freelance.cForm form ) throws Exception
  {
    javax.swing.text.Document doc=( (freelance.PF.HtmlText) form.getControl( "CONSOLE" ) ).getPane().getDocument();
    return doc.getText( 0,doc.getLength() );
  }

  static void sql( String statement ) throws Exception
  {
    try( Statement st=FastXSql.connection().createStatement() )
    {
      st.execute( statement );
    }
  }

  /** Waits until the events queued so far, and the modal dialogs they opened, are done. */
  static void waitForEvents() throws Exception
  {
    for( int quiet=0, i=0; quiet<3 && i<300; i++ )
    {
      SwingUtilities.invokeAndWait( () -> { } );
      boolean modal=false;
      for( Window w : Window.getWindows() ) modal|=w.isShowing() && w instanceof JDialog && ( (JDialog) w ).isModal();
      quiet=modal ? 0 : quiet+1;
      Thread.sleep( 50 );
    }
  }

  /** Answers the password prompt, message boxes and file choosers that are showing. */
  static void answerDialogs()
  {
    for( Window w : Window.getWindows() )
    {
      if( !w.isShowing() || !( w instanceof JDialog ) ) continue;
      if( w instanceof App.LoginDialog )
      {
        App.LoginDialog login=(App.LoginDialog) w;
        login.passwordField.setText( PASSWORD );
        login.OK.doClick();
      }
      else if( find( w,JOptionPane.class )!=null )
      {
        messages.add( String.valueOf( find( w,JOptionPane.class ).getMessage() ) );
        w.dispose();
      }
      else if( find( w,JFileChooser.class )!=null )
      {
        JFileChooser chooser=find( w,JFileChooser.class );
        if( chooserFile==null ) chooser.cancelSelection();
        else
        {
          chooser.setSelectedFile( chooserFile );
          chooser.approveSelection();
        }
      }
    }
  }

  static <T> T find( Component c, Class<T> type )
  {
    return type.cast( find( c,type::isInstance ) );
  }

  /** The first component in c's tree that matches, or null. */
  static Component find( Component c, java.util.function.Predicate<Component> match )
  {
    if( match.test( c ) ) return c;
    if( c instanceof Container )
      for( Component child : ( (Container) c ).getComponents() )
      {
        Component found=find( child,match );
        if( found!=null ) return found;
      }
    return null;
  }

  /** The control of that name in the showing window with that title. */
  static Component control( String title, String name )
  {
    for( java.awt.Frame f : java.awt.Frame.getFrames() )
      if( f.isShowing() && title.equals( f.getTitle() ) ) return find( f,c -> name.equals( c.getName() ) );
    return null;
  }
}
