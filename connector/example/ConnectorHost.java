import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Example host for the Connector: a small Swing application, run as a source file (see README).
 * With the Connector as its assistive technology, the JDK builds the Connector when the toolkit
 * starts. The window closes after the seconds given as first argument (default 3), and the
 * application ends.
 */
public class ConnectorHost {

    public static void main (String [] args) throws Exception {
        int seconds = (args.length > 0) ? Integer.parseInt (args [0]) : 3;
        SwingUtilities.invokeAndWait (() -> {
            JFrame frame = new JFrame ("Connector example host");
            frame.add (new JLabel ("client " + System.getProperty ("qftest.client.name")));
            frame.pack ();
            frame.setVisible (true);
            Timer timer = new Timer (seconds * 1000, e -> frame.dispose ());
            timer.setRepeats (false);
            timer.start ();
        });
    }
}
