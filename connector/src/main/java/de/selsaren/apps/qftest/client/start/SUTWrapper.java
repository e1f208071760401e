package de.selsaren.apps.qftest.client.start;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The SUT side, started by the Connector in the application's JVM through the Connector's
 * class loader. Registers the application with the test tool's server named by the system
 * properties that the Connector published.
 * It is built on the host's thread, so it connects on a thread of its own and returns at once.
 */
public
class SUTWrapper {

/**
 * Build the instance and start connecting.
 *
 * @param engine    the SUT engine, e.g. "awt" or "swt"
 * @param caller    the object that started the Connector, if any
 */
    public
    SUTWrapper (String engine, Object caller) {
        // Under the QFTESTJUI_ variant the Connector publishes the client properties with the
        // qftestJUI. prefix.
        final String prefix =
            (System.getProperty ("qftest.client.name") != null) ? "qftest." : "qftestJUI.";
        final String host = System.getProperty (prefix + "client.serverhost");
        final int port = Integer.parseInt (System.getProperty (prefix + "connector.port", "3543"));
        final byte [] registration = (
            "servername=" + System.getProperty (prefix + "client.servername") + "\n" +
            "client.name=" + System.getProperty (prefix + "client.name") + "\n" +
            "client.id=" + System.getProperty (prefix + "client.id", "") + "\n" +
            "engine=" + engine + "\n"
        ).getBytes (StandardCharsets.UTF_8);
        // A daemon thread never keeps the application alive.
        Thread t =
            new Thread ("SUTWrapper-connect") {
                public void run () {
                    try (Socket socket = new Socket (host, port)) {
                        socket.getOutputStream ().write (registration);
                    } catch (IOException e) {
                        System.err.println (
                            "SUTWrapper: no connection to " + host + ":" + port + ": " + e);
                    }
                }
            };
        t.setDaemon (true);
        t.start ();
    }
}
