package com.fenlerel.msdict.activation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for the licence server VoucherVerifier asks (the real one cannot be had). It listens
 * on loopback and refuses every request: each voucher_verify call is answered "1" (no valid
 * licence). start() points the setting msdict.licence.server at it; stop() clears it.
 */
public class LicenceServerStandIn {
    public static final String SETTING = "msdict.licence.server";

    /** The licence server's answer to every key: not a valid licence. */
    private static final String REFUSAL = "1";

    private final ServerSocket socket;
    private final List<String> requests = new ArrayList<>();
    private final Thread thread;

    private LicenceServerStandIn() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        }, "licence-server-stand-in");
        thread.setDaemon(true);
    }

    public static LicenceServerStandIn start() throws IOException {
        LicenceServerStandIn server = new LicenceServerStandIn();
        server.thread.start();
        System.setProperty(SETTING, "http://127.0.0.1:" + server.socket.getLocalPort());
        return server;
    }

    public void stop() throws IOException {
        System.clearProperty(SETTING);
        socket.close();
    }

    /** The request lines received so far, such as "GET /voucher_verify.php?key=... HTTP/1.1". */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                String requestLine = in.readLine();
                String header;
                while ((header = in.readLine()) != null && !header.isEmpty()) {
                    // headers are not needed
                }
                synchronized (this) {
                    requests.add(requestLine);
                }
                byte[] body = REFUSAL.getBytes(StandardCharsets.ISO_8859_1);
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(body);
                out.flush();
            } catch (IOException e) {
                // closed while waiting, or the client went away
            }
        }
    }
}
