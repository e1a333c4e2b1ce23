/*
 * Stand-in for a Perforce server (p4d), which can't be had here; it is not one.
 * Over TLS it speaks just enough of P4's RPC to answer the "info" that P4Java's
 * connect() runs, and runs no other command. It serves one connection after another.
 *
 * java -Djavax.net.ssl.keyStore=stubs/p4d.p12 -Djavax.net.ssl.keyStorePassword=standin stubs/P4dStandIn.java 1666
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

public class P4dStandIn {

    /**
     * Every client is sent this fixed version string, unlike a real p4d, which reports its own
     * build.
     */
    static final String SERVER_VERSION = "P4D/LINUX26X86_64/2024.1/2596294 (2024/03/20)";

    public static void main(String[] args) throws IOException {
        ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(Integer.parseInt(args[0]));
        System.out.println("P4dStandIn listening on port " + args[0]);
        while (true) {
            try (Socket socket = server.accept()) {
                serve(socket);
            } catch (IOException e) {
                System.out.println("connection ended: " + e);
            }
        }
    }

    private static void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        while (true) {
            String func = read(in).get("func");
            System.out.println("func " + func);
            // Only user-info gets a reply. Any other func except release2 is read and left
            // unanswered, whereas a real p4d answers each command it supports.
            if ("user-info".equals(func)) {
                String address = socket.getLocalAddress().getHostAddress() + ":" + socket.getLocalPort();
                write(out, "func", "client-FstatInfo", "serverVersion", SERVER_VERSION, "serverAddress", address);
                write(out, "func", "release");
            } else if ("release2".equals(func)) {
                return;
            }
        }
    }

    // message: checksum byte, body length (4 bytes little-endian), body of fields
    private static Map<String, String> read(DataInputStream in) throws IOException {
        in.readByte();
        byte[] body = new byte[int4(in)];
        in.readFully(body);
        DataInputStream fields = new DataInputStream(new ByteArrayInputStream(body));
        Map<String, String> message = new HashMap<>();
        while (fields.available() > 0) {
            ByteArrayOutputStream name = new ByteArrayOutputStream();
            for (int b = fields.readByte(); b != 0; b = fields.readByte()) {
                name.write(b);
            }
            byte[] value = new byte[int4(fields)];
            fields.readFully(value);
            fields.readByte();
            message.put(name.toString(StandardCharsets.UTF_8), new String(value, StandardCharsets.UTF_8));
        }
        return message;
    }

    private static int int4(DataInputStream in) throws IOException {
        return Integer.reverseBytes(in.readInt());
    }

    private static byte[] int4(int value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
    }

    // fields: name, NUL, value length (4 bytes little-endian), value, NUL
    private static void write(OutputStream out, String... namesAndValues) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            byte[] value = namesAndValues[i + 1].getBytes(StandardCharsets.UTF_8);
            body.write(namesAndValues[i].getBytes(StandardCharsets.UTF_8));
            body.write(0);
            body.write(int4(value.length));
            body.write(value);
            body.write(0);
        }
        byte[] length = int4(body.size());
        out.write(length[0] ^ length[1] ^ length[2] ^ length[3]);
        out.write(length);
        body.writeTo(out);
        out.flush();
    }
}
