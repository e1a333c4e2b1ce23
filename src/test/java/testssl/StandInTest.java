package testssl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs both programs against stubs/P4dStandIn, started with the README's command.
 */
public class StandInTest {

    private static Process standIn;
    private static int port;

    @BeforeClass
    public static void startStandIn() throws Exception {
        port = freePort();
        File trust = File.createTempFile("p4trust", null);
        trust.deleteOnExit();
        // Points P4Java's trust file at a new temp file for this run, which is deleted when the
        // JVM exits.
        System.setProperty("com.perforce.p4java.trustPath", trust.getPath());
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.keyStore=stubs/p4d.p12", "-Djavax.net.ssl.keyStorePassword=standin",
                "stubs/P4dStandIn.java", String.valueOf(port)).inheritIO().start();
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in did not start on port " + port);
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroy();
    }

    @Test
    public void sslSocketClientHandshakesWithServerProtocolsOnly() {
        String out = printed(() -> SSLSocketClient.main(new String[]{"localhost", String.valueOf(port)}));
        // The TLSv1 attempt must fail while TLSv1.2 and TLSv1.3 must succeed, each reporting this
        // port.
        assertTrue(out, attempt(out, "TLSv1").contains("--> fail"));
        assertTrue(out, attempt(out, "TLSv1.2").contains("port " + port + "; using TLSv1.2"));
        assertTrue(out, attempt(out, "TLSv1.3").contains("port " + port + "; using TLSv1.3"));
    }

    @Test
    public void getSSLServerConnectsWithTls12() {
        String out = printed(() -> GetSSLServer.main(new String[]{"p4javassl://localhost:" + port, "TLSv1.2"}));
        assertTrue(out, out.contains("info->connected to Perforce server at localhost:" + port));
        assertTrue(out, out.contains("Success!"));
    }

    @Test
    public void getSSLServerFailsWithTls1() {
        String out = printed(() -> GetSSLServer.main(new String[]{"p4javassl://localhost:" + port, "TLSv1"}));
        assertFalse(out, out.contains("Success!"));
        // The failure must appear in the printed output, since printed returns normally only when
        // main does not throw.
        assertTrue(out, out.contains("ConnectionException"));
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String attempt(String out, String tls) {
        // The trailing newline in the header keeps the TLSv1 header from matching inside "Setting
        // protocol to TLSv1.2". For example, "Setting protocol to TLSv1.2\nport 5; using
        // TLSv1.2\n-----------------" yields its middle line. If the header is absent, indexing
        // [1] throws and the test fails.
        return out.split("Setting protocol to " + tls + "\n")[1].split("-----------------")[0];
    }

    private static String printed(Runnable program) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush sends each println straight into the buffer.
        System.setOut(new PrintStream(out, true));
        try {
            program.run();
        } finally {
            // Restoring in finally keeps System.out from staying redirected when the program
            // throws.
            System.setOut(console);
        }
        return out.toString();
    }
}
