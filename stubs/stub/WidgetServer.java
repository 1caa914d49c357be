/*
 * Stub: a small stand-in for the web app's server, which can't be had here. An HTTPS server on
 * localhost (self-signed certificate for localhost in localhost.p12) that answers the widget
 * endpoint: it reads the posted payload=up:[…];ca:[…] and returns the accounts and readings of
 * exactly those ids, looked up in widget-data.properties.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class WidgetServer {
    private static final char[] PASSWORD = "stubpass".toCharArray();
    private static final Pattern IDS = Pattern.compile("(up|ca):\\[([^\\]]*)\\]");

    /** Every payload the widget endpoint received, in order. */
    public final BlockingQueue<String> payloads = new LinkedBlockingQueue<>();
    private final Properties data = new Properties();
    private final HttpsServer server;

    private WidgetServer(int port) throws Exception {
        try (InputStream in = WidgetServer.class.getResourceAsStream("widget-data.properties")) {
            data.load(in);
        }
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/widget", this::answer);
        server.start();
    }

    /** Starts the server on localhost at the given port. */
    public static WidgetServer start(int port) throws Exception {
        return new WidgetServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    /** A TLS context holding the server's key, which also trusts the server's certificate. */
    public static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = WidgetServer.class.getResourceAsStream("localhost.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String payload = form.startsWith("payload=") ? URLDecoder.decode(form.substring(8), StandardCharsets.UTF_8) : "";
        payloads.add(payload);
        List<String> accounts = new ArrayList<>();
        List<String> readings = new ArrayList<>();
        Matcher matcher = IDS.matcher(payload);
        while (matcher.find()) {
            for (String id : matcher.group(2).split(",")) {
                String row = data.getProperty(matcher.group(1) + "." + id.trim());
                if (row == null) {
                    continue;
                }
                String[] values = row.split(",");
                if (matcher.group(1).equals("ca")) {
                    accounts.add(String.format("{\"balance\":\"%s\",\"average\":\"%s\"}", values[0], values[1]));
                } else {
                    readings.add(String.format("{\"unit\":\"%s\",\"reading\":%s,\"average\":%s}", values[0], values[1], values[2]));
                }
            }
        }
        byte[] body = ("{\"accounts\":[" + String.join(",", accounts) + "],\"readings\":[" + String.join(",", readings) + "]}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
