/*
 * Stand-in for the maker's release-policy and flags servers, which can't be had here: a small
 * HTTPS server on this machine that answers GET /NAME with the JSON file NAME from a folder, by
 * default stubs/policy, and 404 for anything else. The app's URLs stay as they are: stubs/hosts
 * maps their hosts to 127.0.0.1 and a trust store holds this server's self-signed certificate,
 * both given to the JVM (README). The build makes the key store with keytool.
 *
 * Usage: java stubs/PolicyServer.java KEYSTORE.p12 [FOLDER] [PORT]   (the port defaults to 443)
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PolicyServer {
    static final char[] PASSWORD = "stubpass".toCharArray();

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args.length > 1 ? args[1] : "stubs/policy").toAbsolutePath().normalize();
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[0]))) { keys.load(in, PASSWORD); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // The file is read at each request, so a changed policy is served at once.
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = "GET".equals(exchange.getRequestMethod()) && file.startsWith(folder)
                    && file.toString().endsWith(".json") && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file)
                    : "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            System.out.println("policy server: " + exchange.getRequestMethod() + " "
                    + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("policy server: https://127.0.0.1:" + port + " serves " + folder);
    }
}
