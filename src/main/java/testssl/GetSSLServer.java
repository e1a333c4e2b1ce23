/*
 * Command-line check that a p4java server URL can be reached using one chosen TLS version. main
 * first checks the two arguments against SUPPORTED_PROTOCOLS and sends p4java's internal logging
 * to LogCallBack. It then builds connection properties from the JVM system properties plus the
 * version restriction, adds trust for the server, and connects. Errors are printed to stdout, and
 * the finally block disconnects any server that was created.
 */
package testssl;

import com.perforce.p4java.Log;
import com.perforce.p4java.exception.AccessException;
import com.perforce.p4java.exception.ConnectionException;
import com.perforce.p4java.exception.P4JavaException;
import com.perforce.p4java.option.server.TrustOptions;
import com.perforce.p4java.server.IOptionsServer;
import com.perforce.p4java.server.ServerFactory;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Properties;

// use p4javassl protocol to connect to SSL server

public class GetSSLServer {

    /**
     * Allowed values for the second argument; the check is an exact, case-sensitive match, so
     * "tlsv1.2" is rejected.
     */
    public static final String[] SUPPORTED_PROTOCOLS = new String[]{"TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"};

    public static void main(String[] args) {

        System.out.println( "java: " + System.getProperty("java.version"));
        if (args.length < 2) {
            printSyntax();
            System.exit(1);
        }

        String serverUrl = args[0];
        String tlsVersion = args[1];

        if (!Arrays.stream(SUPPORTED_PROTOCOLS).anyMatch(e -> e.equals(tlsVersion))) {
            System.out.println("Unsupported TLS version: " + args[1]);
            printSyntax();
            System.exit(1);
        }

        // Set before the server is created so any p4java log messages raised while creating and
        // connecting reach LogCallBack.
        Log.setLogCallback(new LogCallBack());
        IOptionsServer server = null;
        try {
            Properties props = new Properties();
            // System properties are copied first so the next put overrides any
            // secureSocketEnabledProtocols given with -D, limiting the connection to the one
            // version chosen.
            props.putAll(System.getProperties());
            props.put("secureSocketEnabledProtocols", tlsVersion );
            server = ServerFactory.getOptionsServer(serverUrl, props);
            // Force plus auto-accept records the server's fingerprint without a prompt, so the
            // connect below is not stopped by an untrusted or changed fingerprint.
            server.addTrust(new TrustOptions().setForce(true).setAutoAccept(true));

            System.out.println("Connecting to " + serverUrl);
            server.connect();
            System.out.println("Success!");

        } catch (P4JavaException | URISyntaxException e) {
            // Flushing around the trace keeps it in order with the earlier println output on the
            // same stream.
            System.out.flush();
            e.printStackTrace(System.out);
            System.out.flush();
        } finally {
            if (server != null) {
                try {
                    // Errors here are ignored because the outcome has already been printed.
                    server.disconnect();
                } catch (ConnectionException | AccessException e) {

                }
            }
        }
    }

    private static void printSyntax() {
        System.out.println("Syntax:  GetSSLServer <p4javaUrl> <tls-version");
        System.out.println("   tls versions: " + String.join(",", SUPPORTED_PROTOCOLS));
        System.out.println("   sample p4javaUri:  p4javassl://HOST:PORT");
    }
}
