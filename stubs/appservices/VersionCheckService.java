/*
 * Stand-in for the customer portal's version-check service, which can't be had here: an HTTPS server on this
 * machine (127.0.0.1:443; stubs/hosts maps services.customer-portal.example here, and the build's key store holds
 * its certificate) that answers GET /AppServices/CustomerApp.asmx/VersionCheck with the JSON that VersionResponse
 * reads. The answer is worked out from the request's versionCode against a catalogue: the latest version, the lowest
 * code still allowed, the description and the download URLs (stubs/version-catalogue.properties, or a test's own).
 */
package appservices;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VersionCheckService implements HttpHandler {

    public static final String PATH = "/AppServices/CustomerApp.asmx/VersionCheck";

    private final Properties catalogue;
    private final HttpsServer server;

    /** Serves on 127.0.0.1:443 with the key store that javax.net.ssl.keyStore names. */
    public VersionCheckService(Properties catalogue) throws Exception {
        this.catalogue = catalogue;
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, this);
        server.start();
    }

    public static Properties catalogue(String file) throws IOException {
        Properties catalogue = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            catalogue.load(in);
        }
        return catalogue;
    }

    public HttpsServer server() {
        return server;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int versionCode = 0;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2 && nameValue[0].equals("versionCode")) {
                versionCode = Integer.parseInt(URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        List<Map<String, String>> downloadUrls = new ArrayList<>();
        for (String url : catalogue.getProperty("downloadUrls", "").split(",")) {
            if (!url.isBlank()) {
                downloadUrls.add(Map.of("url", url.trim()));
            }
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("latestVersion", catalogue.getProperty("latestVersion"));
        answer.put("updateExist", versionCode < Integer.parseInt(catalogue.getProperty("latestVersionCode")));
        answer.put("updateRequired", versionCode < Integer.parseInt(catalogue.getProperty("minimumVersionCode")));
        answer.put("description", catalogue.getProperty("description", ""));
        answer.put("downloadUrls", downloadUrls);

        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
