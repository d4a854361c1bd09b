/*
 * Stand-in for the trip upload server and its Twitter sign-in, which can't be had here: a small
 * HTTP server on this machine doing the work of the endpoints FileUploader calls under
 * FileUploader.UPLOAD_URL. It stores what it is sent and answers from what it stored.
 *   GET  /check                  420 unless the app's version (app-version) was declared current,
 *                                else "twitter_status=3" when the user (usercode) enabled Twitter,
 *                                "twitter_status=0" when not
 *   POST /trip                   stores the multipart file1; answers the trip's link
 *   GET  /<user>/twittertoken    a new sign-in token, as Twitter's authorize URL
 *   GET  /<user>/twittercheck    the user's twitter_status
 *   POST /<user>/triptweet       stores the files and the message to tweet
 *   POST /<user>/triponly        stores the files
 * Twitter's sign-in itself is a plain stand-in: authorize() is what the user's browser would do
 * on the authorize URL, and gives back the app's callback.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class UploadServer {

    public static final String AUTHORIZE_URL = "https://twitter.com/oauth/authorize?oauth_token=";
    public static final String CALLBACK = "alpinesport://twitter?result=OK";

    /** One stored upload: who sent it, to which endpoint, its files, its message and its link. */
    public static class Upload {
        public final String user;
        public final String endpoint;
        public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        public String message;
        public String link;

        Upload(String user, String endpoint) {
            this.user = user;
            this.endpoint = endpoint;
        }
    }

    private final HttpServer http;
    private final String path;
    private final Set<String> currentVersions = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> twitterUsers = Collections.synchronizedSet(new HashSet<String>());
    private final Map<String, String> tokens = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<Upload>());

    /** Listens on this machine's loopback address at the port (0: any free one), under path. */
    public UploadServer(int port, String path) throws IOException {
        this.path = path;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(path, this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The app version (versionCode) that the check answers as current. */
    public void declareCurrentVersion(String version) {
        currentVersions.add(version);
    }

    /** The user signs in on the authorize URL: the token's user gets Twitter enabled. */
    public String authorize(String authorizeUrl) {
        String user = tokens.remove(authorizeUrl.substring(AUTHORIZE_URL.length()));
        if (user == null) {
            return CALLBACK.replace("OK", "DENIED");
        }
        twitterUsers.add(user);
        return CALLBACK;
    }

    public List<Upload> uploads() {
        synchronized (uploads) {
            return new ArrayList<Upload>(uploads);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(path.length()).split("/");
        String user = exchange.getRequestHeaders().getFirst("usercode");
        String endpoint = parts[parts.length - 1];
        int status = 200;
        String answer;
        if (parts.length == 3) {
            user = parts[1];
        }
        if (endpoint.equals("check")) {
            if (currentVersions.contains(exchange.getRequestHeaders().getFirst("app-version"))) {
                answer = twitterStatus(user);
            } else {
                status = 420;
                answer = "version expired";
            }
        } else if (endpoint.equals("twittercheck")) {
            answer = twitterStatus(user);
        } else if (endpoint.equals("twittertoken")) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, user);
            answer = AUTHORIZE_URL + token;
        } else if (exchange.getRequestMethod().equals("POST") && (endpoint.equals("trip")
                || endpoint.equals("triponly") || endpoint.equals("triptweet"))) {
            answer = store(exchange, user, endpoint);
        } else {
            status = 404;
            answer = "not found";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String twitterStatus(String user) {
        return "twitter_status=" + (twitterUsers.contains(user) ? 3 : 0);
    }

    private String store(HttpExchange exchange, String user, String endpoint) throws IOException {
        Upload upload = new Upload(user, endpoint);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + type.replaceAll(".*boundary=([^;]+).*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int at = indexOf(body, boundary, 0);
        while (at >= 0) {
            int start = at + boundary.length + 2;
            int next = indexOf(body, boundary, start);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            byte[] content = new byte[next - 2 - (headersEnd + 4)];
            System.arraycopy(body, headersEnd + 4, content, 0, content.length);
            if (name.equals("message")) {
                upload.message = URLDecoder.decode(new String(content, StandardCharsets.UTF_8), "UTF-8");
            } else {
                upload.files.put(name, content);
            }
            at = next;
        }
        synchronized (uploads) {
            uploads.add(upload);
            upload.link = "http://bit.ly/as" + String.format("%04d", uploads.size());
        }
        return upload.link;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }
}
