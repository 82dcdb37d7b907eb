/*
 * Plays the phone against the receiver on 127.0.0.1:8765 with plain HTTP over a socket, so that
 * each test sets every header (Host, Origin, Authorization) as a phone or a browser would.
 */
package com.galvaro.tv;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Each Phone is one client with its own token, so two instances act as two phones competing for
 * one session.
 */
final class Phone {
    /**
     * Empty until a pairing succeeds; while empty, send adds no Authorization header.
     */
    String token = "";

    /** Status code and body of one answer. */
    static final class Answer {
        final int status;
        final String body;
        Answer(int status, String body) { this.status = status; this.body = body; }
        JSONObject json() throws Exception { return new JSONObject(body); }
        /**
         * Gives an empty string when the body has no error field; json() throws if the body is not
         * JSON.
         */
        String error() throws Exception { return json().optString("error"); }
    }

    Answer post(String path, String body) throws Exception {
        return send("POST", path, "127.0.0.1:8765", "", body);
    }

    Answer post(String path, JSONObject body) throws Exception { return post(path, body.toString()); }

    /** Pairs with the code and keeps the token. */
    Answer pair(String code) throws Exception {
        Answer answer = post("/v1/session", new JSONObject().put("code", code));
        // Only a 200 replaces the token, so a refused pairing leaves the previous token in use.
        if (answer.status == 200) token = answer.json().getString("token");
        return answer;
    }

    Answer send(String method, String path, String host, String extraHeaders, String body)
            throws Exception {
        // A null body sends no Content-Length header at all, while an empty string sends
        // Content-Length: 0.
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        // extraHeaders is appended raw, so each header in it must end with CRLF.
        StringBuilder request = new StringBuilder(method + " " + path + " HTTP/1.1\r\n")
                .append("Host: ").append(host).append("\r\n")
                .append("Connection: close\r\n").append(extraHeaders);
        if (!token.isEmpty()) request.append("Authorization: Bearer ").append(token).append("\r\n");
        if (body != null) request.append("Content-Length: ").append(bytes.length).append("\r\n");
        request.append("\r\n");
        // The socket always goes to OverlayService.PORT; the host argument only fills the Host
        // header.
        try (Socket socket = new Socket("127.0.0.1", OverlayService.PORT)) {
            // A receiver that never answers fails the test after ten seconds instead of hanging
            // it.
            socket.setSoTimeout(10_000);
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            // Reading to end of stream works because Connection: close makes the receiver close
            // the socket after answering.
            in.transferTo(raw);
            String text = raw.toString(StandardCharsets.UTF_8);
            int split = text.indexOf("\r\n\r\n");
            // The status is characters 9 to 11 of a line such as "HTTP/1.1 403 Forbidden"; the
            // body starts after the first blank line.
            return new Answer(Integer.parseInt(text.substring(9, 12)), text.substring(split + 4));
        }
    }
}
