/*
 * Runs script requests, preloads and an image upload against a local HttpServer and checks both
 * sides. The server logs each request as its method, path, query, the X-Test header for /text and
 * any body, and answers according to the path. The log is a CopyOnWriteArrayList because server
 * threads add to it while the test reads it. After framesUntil sees the upload callback, the
 * server is stopped. The test then compares the script's results with the sorted server log.
 */
package com.b.a.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.engine.render.ScriptEngineTest;
import com.game.engine.core.Engine;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class NetworkTest extends ScriptEngineTest {

    @Test
    public void requestsPreloadsAndUploadsReachTheServerAndTheScript() throws Exception {
        final List<String> seen = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back to build the base address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // ISO-8859-1 maps each byte to one character, so the multipart checks can search the
            // raw body.
            String body = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
            String query = exchange.getRequestURI().getQuery();
            seen.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
                    + (path.equals("/text") ? " " + exchange.getRequestHeaders().getFirst("X-Test") : "")
                    + (body.isEmpty() || path.equals("/upload") ? "" : " " + body));
            if (path.equals("/upload")) {
                // Adds one entry recording whether the multipart body held the user field, the
                // file name and the file contents.
                seen.add(body.contains("name=\"user\"\r\n\r\nu1\r\n") + "," + body.contains("filename=\"pic.png\"") + "," + body.contains("PIXELS"));
            }
            byte[] out = path.equals("/text") ? "plain text".getBytes() : path.equals("/echo") ? query.getBytes()
                    : path.equals("/json") ? "{\"n\": 1, \"o\": {\"b\": true}}".getBytes() : new byte[] {1, 2, 3};
            // /upload answers 201 and every other path answers 200.
            exchange.sendResponseHeaders(path.equals("/upload") ? 201 : 200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        File pic = new File(Engine.rootPath + "res/pic.png");
        pic.getParentFile().mkdirs();
        Files.write(pic.toPath(), "PIXELS".getBytes());
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            renderer.runScript("var base = '" + base + "', got = {}, progress = [], stage = SAL_getCanvas(0, 0, 10, 10);"
                    + "SAL_request(base + 'text?x=1', 'GET', 'text', function (s, d) { got.text = s + ':' + d; }, {a: 'b'}, {'X-Test': 'yes'});"
                    + "SAL_request(base + 'json', 'post', 'json', function (s, d) { got.json = s + ':' + d.n + d.o.b; }, {k: 'v'});"
                    + "SAL_request(base + 'bin', 'get', 'arraybuffer', function (s, d) { got.bin = s + ':' + new Uint8Array(d).join('.'); });"
                    + "SAL_request(base + 'echo', 'GET', 'text', function (s, d) { got.e1 = d; }, {n: '1'}, {}, true);"
                    + "SAL_request(base + 'echo', 'GET', 'text', function (s, d) { got.e2 = d; }, {n: '2'}, {}, true);"
                    + "SAL_preload(stage, [base + 'p1', base + 'p2']);"
                    + "SAL_preload(stage, [base + 'p3', base + 'p4'], function (p) { progress.push(p); });"
                    + "SAL_uploadImage(base + 'upload', {name: 'pic.png', user: 'u1'}, 'http://res/pic.png', function () { got.upload = true; });"
                    + "var protocol = SAL_getHTTPProtocol();");
            // The finally block stops the server even if waiting fails.
            framesUntil("got.upload === true");
        } finally {
            server.stop(0);
        }
        assertEquals("http:", js("protocol"));
        assertEquals("200:plain text", js("got.text"));
        assertEquals("200:1true", js("got.json"));
        assertEquals("200:1.2.3", js("got.bin"));
        // Each of the two identical calls receives its own query echoed back.
        assertEquals("n=1,n=2", js("got.e1 + ',' + got.e2"));
        // The progress callback ends at 1, and every value reported is above 0 and at most 1.
        assertEquals(1, ((Number) js("progress[progress.length - 1]")).intValue());
        assertTrue(js("progress.join()").toString(), (Boolean) js("progress.every(function (p) { return p > 0 && p <= 1; })"));
        Collections.sort(seen);
        // GET parameters are appended to the existing query (x=1&a=b), while POST parameters go in
        // the body (k=v). The sort removes dependence on arrival order.
        assertEquals("[GET /bin, GET /echo?n=1, GET /echo?n=2, GET /p1, GET /p2, GET /p3, GET /p4, GET /text?x=1&a=b yes, POST /json k=v, POST /upload, true,true,true]", seen.toString());
    }
}
