package com.bramevan.parkrunutilities;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Dropbox's API servers (api.dropboxapi.com, content.dropboxapi.com), which can't be
 * reached here. An HTTP server on 127.0.0.1 (free port) answers the two calls the app makes:
 * users/get_current_account gives the account that the bearer token was issued for (issueToken),
 * files/upload stores the bytes under the path given, overwriting. A token it did not issue is
 * refused with 401 invalid_access_token, as Dropbox does.
 * The SDK's own https requests reach it unchanged: the stand-in installs (once per JVM) a URL
 * stream handler for https that sends *.dropboxapi.com requests over plain HTTP to 127.0.0.1 on
 * the port kept in the system property PORT, and gives every other https URL to the JDK's handler.
 */
public class DropboxApiServer {

    static final String PORT = "dropbox.standin.port";

    /** Stored files: path given to files/upload, then the bytes. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> accounts = new ConcurrentHashMap<>();
    private final HttpServer server;

    public DropboxApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/2/", this::handle);
        server.start();
        System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
        try {
            URL.setURLStreamHandlerFactory(new Router());
        } catch (Error alreadyInstalled) {
            // Installed by an earlier run in this JVM (maybe another Robolectric class loader);
            // it reads the port from the system property on each request.
        }
    }

    /** Signs an account with this display name in; returns its new token (uid = its number). */
    public String issueToken(String displayName) {
        String token = UUID.randomUUID().toString().replace("-", "");
        accounts.put(token, (accounts.size() + 1) + "\n" + displayName);
        return token;
    }

    public String uid(String token) {
        return accounts.get(token).split("\n")[0];
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String account = auth == null ? null : accounts.get(auth.replace("Bearer ", ""));
        try {
            if (account == null) {
                send(ex, 401, new JSONObject().put("error_summary", "invalid_access_token/")
                        .put("error", new JSONObject().put(".tag", "invalid_access_token")));
            } else if (ex.getRequestURI().getPath().equals("/2/users/get_current_account")) {
                send(ex, 200, account(account.split("\n")[0], account.split("\n")[1]));
            } else if (ex.getRequestURI().getPath().equals("/2/files/upload")) {
                String path = new JSONObject(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"))
                        .getString("path");
                files.put(path, body);
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                String now = iso.format(new Date());
                send(ex, 200, new JSONObject().put(".tag", "file")
                        .put("name", path.substring(path.lastIndexOf('/') + 1))
                        .put("id", "id:" + files.size()).put("path_lower", path.toLowerCase())
                        .put("path_display", path).put("client_modified", now)
                        .put("server_modified", now).put("rev", String.format("%09x", files.size()))
                        .put("size", body.length));
            } else {
                send(ex, 404, new JSONObject().put("error_summary", "not_found/"));
            }
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        }
        ex.close();
    }

    /** The SDK's FullAccount JSON for account number uid with this display name. */
    private static JSONObject account(String uid, String displayName) throws Exception {
        String[] words = displayName.split(" ", 2);
        String surname = words.length > 1 ? words[1] : "";
        return new JSONObject().put("account_id", String.format("dbid:%035d", Integer.parseInt(uid)))
                .put("name", new JSONObject().put("given_name", words[0]).put("surname", surname)
                        .put("familiar_name", words[0]).put("display_name", displayName)
                        .put("abbreviated_name", words[0].charAt(0)
                                + (surname.isEmpty() ? "" : surname.substring(0, 1))))
                .put("email", "user" + uid + "@example.com").put("email_verified", true)
                .put("disabled", false).put("locale", "en")
                .put("referral_link", "https://www.dropbox.com/referrals/" + uid)
                .put("is_paired", false).put("account_type", new JSONObject().put(".tag", "basic"))
                .put("root_info", new JSONObject().put(".tag", "user")
                        .put("root_namespace_id", uid).put("home_namespace_id", uid));
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** https handler: *.dropboxapi.com to the stand-in over plain HTTP, the rest to the JDK. */
    static class Router implements URLStreamHandlerFactory {
        // Made before the factory is installed, so it keeps the JDK's own https handler.
        private final URL jdkHttps;

        Router() throws IOException {
            jdkHttps = new URL("https://127.0.0.1/");
        }

        @Override
        public URLStreamHandler createURLStreamHandler(String protocol) {
            if (!protocol.equals("https")) return null;
            return new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    return target(u).openConnection();
                }

                @Override
                protected URLConnection openConnection(URL u, Proxy p) throws IOException {
                    return target(u).openConnection(p);
                }
            };
        }

        private URL target(URL u) throws IOException {
            if (u.getHost().endsWith(".dropboxapi.com")) {
                return new URL("http", "127.0.0.1", Integer.getInteger(PORT, 0), u.getFile());
            }
            return new URL(jdkHttps, u.toExternalForm());
        }
    }
}
