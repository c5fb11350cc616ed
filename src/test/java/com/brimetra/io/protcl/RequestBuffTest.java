/*
 * Feeds HTTP requests to a RequestBuff in pieces, from a socket, and with bad lengths. It checks
 * that the buffer reports when the body is complete, parses the URI, query and form parameters,
 * and can be cleared for the next request on the same connection.
 */
package com.brimetra.io.protcl;

import com.brimetra.io.BytesWriter;
import com.brimetra.io.protcl.http.RequestBuff;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class RequestBuffTest {

    private static BytesWriter piece(String text) {
        BytesWriter writer = new BytesWriter();
        writer.writeBytes(text.getBytes(StandardCharsets.UTF_8));
        return writer;
    }

    @Test
    void requestFedInPiecesGivesUriAndParameters() throws Exception {
        RequestBuff request = new RequestBuff();
        // The body is 14 bytes ("name=" 5, "J%26K" 5, "&z=2" 4); only the first 5 have arrived, so
        // content is not over yet.
        request.writeBytesWriter(piece("POST /form?x=1&y=a%20b HTTP/1.1\r\nHost: h\r\nContent-Length: 14\r\n\r\nname="));
        assertFalse(request.isContentOver());
        request.writeBytesWriter(piece("J%26K&z=2"));
        assertTrue(request.isContentOver());

        assertEquals("/form", request.getURI().getPath());
        // The method name picks query or body parameters whatever its case, and values come back
        // percent-decoded.
        assertEquals(Map.of("x", "1", "y", "a b"), request.getParameters("get"));
        assertEquals(Map.of("name", "J&K", "z", "2"), request.getParameters("POST"));
        // getParameter looks in both sets and returns null when neither has the key.
        assertEquals("a b", request.getParameter("y"));
        assertEquals("J&K", request.getParameter("name"));
        assertNull(request.getParameter("none"));

        // the next request on the connection, with a lower-case length and a key inside another
        request.clear();
        request.writeBytesWriter(piece("POST /next?ba=1&a=2 HTTP/1.1\r\ncontent-length: 3\r\n\r\nq=1"));
        assertTrue(request.isContentOver());
        assertEquals("/next", request.getURI().getPath());
        // Must give "2": the key "a" is matched whole, not found inside "ba".
        assertEquals("2", request.getParameter("a"));
        assertEquals("1", request.getParameter("q"));
        request.clear();
        // A zero length completes the request as soon as the blank line arrives.
        request.writeBytesWriter(piece("GET / HTTP/1.1\r\nContent-Length: 0\r\n\r\n"));
        assertTrue(request.isContentOver());
    }

    @Test
    void plainSocketIsRead() throws IOException {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             Socket accepted = server.accept()) {
            client.getOutputStream().write("GET /s HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            RequestBuff request = new RequestBuff();
            // With no Content-Length the request ends at the blank line, so one read from the
            // socket completes it.
            request.writeSocket(accepted);
            assertTrue(request.isContentOver());
        }
    }

    @Test
    void invalidContentLengthThrows() {
        RequestBuff request = new RequestBuff();
        // A length that is not a number, or is negative, is rejected with IOException while the
        // header is parsed.
        assertThrows(IOException.class,
                () -> request.writeBytesWriter(piece("POST / HTTP/1.1\r\nContent-Length: ten\r\n\r\n")));
        RequestBuff negative = new RequestBuff();
        assertThrows(IOException.class,
                () -> negative.writeBytesWriter(piece("POST / HTTP/1.1\r\nContent-Length: -1\r\n\r\n")));
    }
}
