package com.brimetra.io.protcl;

import com.brimetra.io.BytesWriter;
import com.brimetra.io.protcl.http.RequestBuff;

import org.junit.jupiter.api.Test;

import java.io.IOException;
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
        request.writeBytesWriter(piece("POST /form?x=1&y=a%20b HTTP/1.1\r\nHost: h\r\nContent-Length: 14\r\n\r\nname="));
        assertFalse(request.isContentOver());
        request.writeBytesWriter(piece("J%26K&z=2"));
        assertTrue(request.isContentOver());

        assertEquals("/form", request.getURI().getPath());
        assertEquals(Map.of("x", "1", "y", "a b"), request.getParameters("get"));
        assertEquals(Map.of("name", "J&K", "z", "2"), request.getParameters("POST"));
        assertEquals("a b", request.getParameter("y"));
        assertEquals("J&K", request.getParameter("name"));
        assertNull(request.getParameter("none"));
    }

    @Test
    void invalidContentLengthThrows() {
        RequestBuff request = new RequestBuff();
        assertThrows(IOException.class,
                () -> request.writeBytesWriter(piece("POST / HTTP/1.1\r\nContent-Length: ten\r\n\r\n")));
        RequestBuff negative = new RequestBuff();
        assertThrows(IOException.class,
                () -> negative.writeBytesWriter(piece("POST / HTTP/1.1\r\nContent-Length: -1\r\n\r\n")));
    }
}
