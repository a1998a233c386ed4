package com.qualatec.stubs;

import com.google.gson.Gson;
import com.qualatec.essay.data.ApkInfo;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;

/**
 * Stand-in for the update server, which can't be had here: answers
 * POST /apkVersion/getVersionInfo with the ApkInfo JSON of the version data it is started with, and
 * serves the APK bytes, when it has them, at the path of that appUpdateUrl. It listens on 127.0.0.1; useAsHttpProxy()
 * sets the JVM's standard HTTP proxy properties so that the app's fixed host names reach it.
 */
public class UpdateServer {

    private final HttpServer server;

    public UpdateServer(ApkInfo apkInfo, byte[] apk) throws IOException {
        this(new Gson().toJson(apkInfo), apkInfo.appUpdateUrl, apk);
    }

    /** Answers the version request with the given reply text, as is. */
    public UpdateServer(final String versionReply, final String appUpdateUrl, final byte[] apk) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/apkVersion/getVersionInfo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("POST".equals(exchange.getRequestMethod())) {
                    exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
                    reply(exchange, 200, versionReply.getBytes("UTF-8"));
                } else {
                    reply(exchange, 405, new byte[0]);
                }
            }
        });
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String apkPath = appUpdateUrl == null ? null : URI.create(appUpdateUrl).getPath();
                if (apk != null && exchange.getRequestURI().getPath().equals(apkPath)) {
                    reply(exchange, 200, apk);
                } else {
                    reply(exchange, 404, new byte[0]);
                }
            }
        });
        server.start();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public void useAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
    }
}
