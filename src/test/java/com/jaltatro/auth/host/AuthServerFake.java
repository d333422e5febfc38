package com.jaltatro.auth.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.util.StreamUtils;

/**
 * In-test auth server for the contexts that call it while they start: it records every request as
 * "METHOD uri body" and answers each with the envelope of a missing item, code 500.
 */
public class AuthServerFake {

    private static final List<String> REQUESTS = new CopyOnWriteArrayList<>();

    private static final HttpServer SERVER = start();

    private static HttpServer start() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                String body = StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
                REQUESTS.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
                byte[] reply = "{\"code\":500,\"msg\":\"不存在\"}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The first request recorded that starts with prefix, waiting up to ten seconds for it. */
    public static String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (String request : REQUESTS) {
                if (request.startsWith(prefix)) {
                    return request;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no request " + prefix);
    }

    public static void register(DynamicPropertyRegistry registry) {
        registry.add("authentication.auth-url", () -> "http://localhost:" + SERVER.getAddress().getPort());
    }
}
