/*
 * Tests HttpOp and HttpClient against a small in-process HTTP server. Server accepts one
 * connection for each queued response, records the request as text and writes the response. The
 * tests then compare returned bodies, recorded request lines and headers, and cookie handling,
 * including saving cookies to a file and loading them into a new client.
 */
package com.brimetra.io.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class HttpTest {

    /**
     * Answers one connection after another with the given responses, recording each request.
     */
    private static final class Server implements AutoCloseable {
        /**
         * Port 0 picks a free port on the loopback address.
         */
        private final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        private final List<String> requests = new CopyOnWriteArrayList<>();
        private volatile boolean keepOpen;

        Server(String... responses) throws IOException {
            // Responses are served in order, one per accepted connection, so requests.get(i) is
            // the request that got the i-th response.
            Thread thread = new Thread(() -> {
                for (String response : responses) {
                    try (Socket conn = socket.accept()) {
                        requests.add(readRequest(conn.getInputStream()));
                        conn.getOutputStream().write(response.getBytes(StandardCharsets.UTF_8));
                        // When set, the connection stays open until the client sends a byte or
                        // closes it, so the client must end the body by its length, not by end of
                        // stream.
                        if (keepOpen) {
                            conn.getInputStream().read();
                        }
                    } catch (IOException ex) {
                        // Closing the server socket makes accept throw, which ends the thread.
                        return;
                    }
                }
            });
            // Daemon, so a thread still waiting in accept cannot keep the JVM alive.
            thread.setDaemon(true);
            thread.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }

        private static String readRequest(InputStream in) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            // Reads one byte at a time, so nothing past the head is consumed before the body
            // length is known.
            while (!head.toString(StandardCharsets.UTF_8).endsWith("\r\n\r\n")) {
                head.write(in.read());
            }
            String text = head.toString(StandardCharsets.UTF_8);
            // Without this header the request is taken to have no body.
            Matcher length = Pattern.compile("Content-Length:\\s*(\\d+)").matcher(text);
            if (length.find()) {
                text += new String(in.readNBytes(Integer.parseInt(length.group(1))), StandardCharsets.UTF_8);
            }
            return text;
        }
    }

    @Test
    void getReturnsTheBodyWithLengthOrChunked() throws IOException {
        try (Server server = new Server(
                "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello",
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n8\r\n\r\nwörld\r\n0\r\n\r\n",
                "HTTP/1.1 200 OK\r\nContent-Length: 1\r\n\r\n/")) {
            assertEquals("hello", HttpOp.getTextFileFromUrl(server.url("/a.txt")));
            // Chunk sizes count bytes: "\r\nwörld" is 8 because ö takes two bytes in UTF-8, and
            // the CRLF inside the chunk data is kept.
            assertEquals("hello\r\nwörld", HttpOp.getTextFileFromUrl(server.url("/b.txt")));
            assertTrue(server.requests.get(0).startsWith("GET /a.txt HTTP/1.1\r\n"));
            HttpOp.getTextFileFromUrl(server.url(""));
            // An empty path is sent as "/".
            assertTrue(server.requests.get(2).startsWith("GET / HTTP/1.1\r\n"));
        }
        // a server that keeps the connection and names the length in lower case
        try (Server server = new Server("HTTP/1.1 200 OK\r\ncontent-length: 5\r\n\r\nhello")) {
            server.keepOpen = true;
            // Returns once the 5 bytes arrive, although the server neither closes the connection
            // nor uses the usual header case.
            assertEquals("hello", HttpOp.getTextFileFromUrl(server.url("/c.txt"), "utf-8", 3000));
        }
    }

    @Test
    void clientKeepsAndSendsCookies(@TempDir Path dir) throws IOException {
        String ok = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok";
        try (Server server = new Server(
                "HTTP/1.1 200 OK\r\nSet-Cookie: sid=a%3Db; Path=/\r\nContent-Length: 2\r\n\r\nhi", ok, ok)) {
            HttpClient client = new HttpClient(5000);
            assertFalse(client.hasCookie());
            String response = client.request(server.url("/login"));
            assertTrue(response.startsWith("HTTP/1.1 200 OK\r\n"));
            assertTrue(response.endsWith("\r\n\r\nhi"));
            assertTrue(client.hasCookie());

            HashMap<String, String> header = new HashMap<>();
            header.put("X-Test", "yes");
            assertTrue(client.request(server.url("/post"), "a=1", header).endsWith("ok"));
            String post = server.requests.get(1);
            assertTrue(post.startsWith("POST /post HTTP/1.1\r\n"));
            // Headers go out as name and value with no space after the colon, and the cookie value
            // is sent still percent-encoded, as it was set.
            assertTrue(post.contains("\r\nX-Test:yes\r\n"));
            assertTrue(post.contains("\r\nCookie:sid=a%3Db\r\n"));
            assertTrue(post.endsWith("\r\n\r\na=1"));

            String file = dir.resolve("cookies").toString();
            client.saveCookie(file);
            HttpClient loaded = new HttpClient(5000);
            loaded.loadCookie(file);
            loaded.request(server.url("/again"));
            assertTrue(server.requests.get(2).startsWith("GET /again HTTP/1.1\r\n"));
            // Cookies saved to the file and loaded into a fresh client are sent on its first
            // request.
            assertTrue(server.requests.get(2).contains("\r\nCookie:sid=a%3Db\r\n"));
        }
    }
}
