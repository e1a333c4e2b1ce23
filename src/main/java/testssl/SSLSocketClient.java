/*
 * Tries a TLS handshake to one host and port, first with the JVM default protocols and then
 * limited to each listed version, and prints which protocol was negotiated. main parses the port
 * and loops over the list. doHandshake opens a new socket for each attempt, so a failure with one
 * version does not affect the next.
 */
package testssl;

import java.io.IOException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLHandshake:  use SSLSocket to perform a tls handshake
 * and critically for P4:  print the selected protocol.
 *
 * Also does cert trust:  all certs accepted (custom TrustManager)
 *
 */
public class SSLSocketClient {

    public static void main(String[] args) {

        if (args.length < 2) {
            printSyntax();
            System.exit(1);
        }

        // Zero only satisfies definite assignment; a bad port exits before the value is used.
        int port = 0;
        try {
            port = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            System.out.println("Invalid port number: " + args[1]);
            printSyntax();
            System.exit(1);
        }

        // The empty first entry leaves the enabled protocols unchanged, giving a baseline with JVM
        // defaults; five handshakes run in total.
        String[] tlsList = new String[]{"", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};

        for (String tls: tlsList ) {
            doHandshake(args[0],port, tls);
        }
    }

    private static void printSyntax() {
        System.out.println("Attempts an SSL Handshake to the provided host and port");
        System.out.println("Syntax:  SSLSocketClient host port");
        System.out.println("   sample:  SSLSocketClient google.com 443");
        System.out.println("   sample:  SSLSocketClient sslhost.example 1667");
    }

    /**
     * Errors are printed and swallowed, so the caller's loop always goes on; a server refusing
     * TLSv1, for example, still gets its TLSv1.2 attempt.
     */
    public static void doHandshake(String host, int port, String tls) {

        SSLSocket socket = null;
        System.out.println("------------");

        System.out.println("Handshake to " + host + " port " + port);
        try {
            SSLSocketFactory factory = TrustAllTrustManager.getSSLSocketFactory();
            socket = (SSLSocket) factory.createSocket(host, port);
            if (tls.length() > 0 ) {
                // A one-element array forces that single version; setEnabledProtocols throws
                // IllegalArgumentException for a name the JVM does not support, and the
                // IOException handler below does not catch that.
                socket.setEnabledProtocols(new String[]{tls});
                System.out.println("Setting protocol to " + tls);
            } else {
                System.out.println("Not setting protocol:  using JVM default");
            }

            // Read back after setting, so the printed list shows what the handshake will actually
            // offer.
            String[] enabledProtocols = socket.getEnabledProtocols();
            System.out.println("  Supported Protocol(s): " + String.join(",", enabledProtocols));

            // createSocket only opens the connection; version negotiation happens here, and
            // getSession then reports the version both sides agreed on.
            socket.startHandshake();
            String protocol = socket.getSession().getProtocol();
            System.out.println("  --> success:  Handshake to " + host + " port "
                    + port + "; using " + protocol);

        } catch (IOException e) {
            // A refused handshake, such as one with a disabled version, arrives as an IOException
            // subclass and is reported as a fail.
            e.printStackTrace(System.out);
            System.out.println("  --> fail: Handshake to " + host + " port " + port );
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // no big deal
                }
            }
        }
        System.out.println("-----------------");
    }

}
