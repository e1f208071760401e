/*
 * Stand-in for the test tool's server, the program that commands the application under test and
 * that SUTWrapper (started by the Connector) connects to. It can't be had here: this plain server
 * on this machine accepts each connection and prints what it received. It sends no commands.
 */
package de.selsaren.stubs.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TestToolServer {

    /** Listens on the port given as first argument (default 3543, the Connector's default). */
    public static void main(String[] args) throws IOException {
        serve(new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 3543), System.out);
    }

    /** Accepts connections one after the other until the socket is closed, printing each line received. */
    public static void serve(ServerSocket server, PrintStream out) {
        out.println("server stand-in listening on port " + server.getLocalPort());
        while (!server.isClosed()) {
            try (Socket client = server.accept();
                 BufferedReader in = new BufferedReader(
                     new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                out.println("connection from " + client.getRemoteSocketAddress());
                for (String line = in.readLine(); line != null; line = in.readLine())
                    out.println("  " + line);
                out.println("connection closed");
            } catch (IOException e) {
                if (!server.isClosed())
                    out.println("connection failed: " + e);
            }
        }
    }
}
