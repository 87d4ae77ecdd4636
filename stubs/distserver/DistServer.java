/*
 * Runs a loopback HttpServer with one handler that routes each request by the host of its absolute
 * URI, or else the Host header, to publisher, dist, the PdfMerger or videos. Any other request
 * gets 404, and a handler that throws gets 500 with the exception text. Tokens handed out on the
 * accesstoken path are kept in mTokens with their user, and the load path only checks that a given
 * token is there. Each issue's IssueFiles is built on its first request through files() and then
 * cached by id for the server's life. send() answers HEAD with only the Content-Length that the
 * same GET would carry.
 */
package distserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stands in for the distribution server (content.publisher.example and dist.example), which
 * cannot be had here. It is also the HTTP proxy the app reaches those hosts through: requests
 * come in absolute form, and each answer is found by host and path and computed from the
 * catalogue folder.
 * <ul>
 * <li>content.publisher.example/imprint.html: the publisher's imprint, the catalogue folder's
 * imprint.html.</li>
 * <li>content.publisher.example/rest/publication/accesstoken/{key}: a token; Basic credentials
 * must be a catalogue user's (403 otherwise), none give an anonymous one.</li>
 * <li>content.publisher.example/rest/publication/load/{key}: the catalogue JSON; an X-AccessCode
 * this server did not hand out gets 401.</li>
 * <li>dist.example/rest/cover/{id}[/{w}/{h}], dist.example/rest/cover/category/{id}[/{w}/{h}]:
 * covers as PNG.</li>
 * <li>dist.example/rest/download/release/{id}/native-android: the issue zip (HEAD: its size,
 * told to anyone, as the purchase dialog asks it before a purchase); 403 for a paid issue
 * without a user's login or a purchase of its product.</li>
 * <li>dist.example/issue/{id}/{file}: the issue's web folder (see IssueFiles).</li>
 * <li>/rest/... at its own address: the page-merge service (see PdfMerger).</li>
 * <li>videos.example/watch?v={name}: a video site's watch page; its stream map lists the video
 * catalogue.properties names for it in two qualities, at videos.example/videoplayback/{name}/{quality},
 * each with its type and codecs; a page without streams for any other name.</li>
 * </ul>
 */
public class DistServer implements HttpHandler {
    private final Catalogue mCatalogue;
    private final HttpServer mServer;
    private final Map<String, String> mTokens = new HashMap<String, String>();
    private final Map<Integer, IssueFiles> mIssueFiles = new HashMap<Integer, IssueFiles>();
    private final PdfMerger mMerger = new PdfMerger(this);

    /**
     * Serves the catalogue on a local port; 0 takes a free one.
     */
    public static DistServer start(File catalogue, int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new DistServer(catalogue, port);
    }

    private DistServer(File catalogue, int port) throws IOException {
        mCatalogue = new Catalogue(catalogue);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String[] path = uri.getPath().substring(1).split("/");
            if ("content.publisher.example".equals(host))
                publisher(exchange, path);
            else if ("dist.example".equals(host))
                dist(exchange, path);
            else if (uri.getHost() == null && path[0].equals("rest"))
                mMerger.handle(exchange, path);
            else if ("videos.example".equals(host))
                videos(exchange, path, uri.getQuery());
            else
                send(exchange, 404, "text/plain", new byte[0]);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void publisher(HttpExchange exchange, String[] path) throws IOException {
        File imprint = new File(mCatalogue.mFolder, "imprint.html");
        if (path.length == 1 && path[0].equals("imprint.html") && imprint.isFile()) {
            send(exchange, 200, "text/html", Files.readAllBytes(imprint.toPath()));
        } else if (path.length != 4 || !path[0].equals("rest") || !path[1].equals("publication")
                || !path[3].equals(mCatalogue.apiKey())) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (path[2].equals("accesstoken")) {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String user = authorization == null ? "" : user(authorization);
            if (user == null) {
                send(exchange, 403, "text/plain", new byte[0]);
            } else {
                String token = UUID.randomUUID().toString();
                mTokens.put(token, user);
                send(exchange, 200, "text/plain", token.getBytes(StandardCharsets.UTF_8));
            }
        } else if (path[2].equals("load")) {
            String token = exchange.getRequestHeaders().getFirst("X-AccessCode");
            if (token != null && !mTokens.containsKey(token))
                send(exchange, 401, "text/plain", new byte[0]);
            else
                send(exchange, 200, "application/json", json().getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void dist(HttpExchange exchange, String[] path) throws IOException {
        if (path.length >= 3 && path[0].equals("rest") && path[1].equals("cover")) {
            boolean category = path[2].equals("category");
            int at = category ? 3 : 2;
            int id = Integer.parseInt(path[at]);
            Catalogue.Issue issue = category ? mCatalogue.coverIssue(mCatalogue.mCategories, id) : mCatalogue.mIssues.get(id);
            if (issue == null) {
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            int width = path.length > at + 2 ? Integer.parseInt(path[at + 1]) : 300;
            int height = path.length > at + 2 ? Integer.parseInt(path[at + 2]) : 400;
            send(exchange, 200, "image/png", IssueFiles.cover(issue, width, height));
        } else if (path.length == 5 && path[0].equals("rest") && path[1].equals("download")
                && mCatalogue.mIssues.containsKey(Integer.parseInt(path[3]))) {
            Catalogue.Issue issue = mCatalogue.mIssues.get(Integer.parseInt(path[3]));
            if (!exchange.getRequestMethod().equals("HEAD") && !entitled(exchange, issue))
                send(exchange, 403, "text/plain", new byte[0]);
            else
                send(exchange, 200, "application/zip", files(issue).mZip);
        } else if (path.length >= 3 && path[0].equals("issue") && mCatalogue.mIssues.containsKey(Integer.parseInt(path[1]))) {
            String name = exchange.getRequestURI().getPath().substring(("/issue/" + path[1] + "/").length());
            byte[] file = files(mCatalogue.mIssues.get(Integer.parseInt(path[1]))).mFiles.get(name);
            if (file == null)
                send(exchange, 404, "text/plain", new byte[0]);
            else
                send(exchange, 200, name.endsWith(".xml") ? "text/xml" : name.endsWith(".png") ? "image/png"
                        : name.endsWith(".pdf") ? "application/pdf" : name.endsWith(".mp4") ? "video/mp4" : "text/html", file);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void videos(HttpExchange exchange, String[] path, String query) throws IOException {
        if (path[0].equals("watch") && query != null && query.startsWith("v=")) {
            String name = query.substring(2);
            String streams = "";
            for (String quality : mCatalogue.video(name) == null ? new String[0] : new String[] {"small", "medium"})
                streams += (streams.isEmpty() ? "" : ",") + "url=http://videos.example/videoplayback/" + name + "/"
                        + quality + "\\\\u0026quality=" + quality + "\\\\u0026type=video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"";
            String config = streams.isEmpty() ? "{}"
                    : "{\\\"url_encoded_fmt_stream_map\\\":\\\"" + URLEncoder.encode(streams, "UTF-8") + "\\\"}";
            send(exchange, 200, "text/html", ("<html><body><script>var config = \"" + config
                    + "\";</script></body></html>").getBytes(StandardCharsets.UTF_8));
        } else if (path.length == 3 && path[0].equals("videoplayback") && mCatalogue.video(path[1]) != null) {
            send(exchange, 200, "video/mp4", Files.readAllBytes(mCatalogue.video(path[1]).toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /**
     * A free issue, a catalogue user's login, or a purchase of the issue's product.
     */
    private boolean entitled(HttpExchange exchange, Catalogue.Issue issue) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String purchase = exchange.getRequestHeaders().getFirst("X-Purchase-Data");
        return issue.mPrice.isEmpty()
                || (authorization != null && user(authorization) != null)
                || (purchase != null && purchase.replace(" ", "").contains("\"productId\":\"" + issue.mPrice + "\""));
    }

    /**
     * The user of "Basic base64(email:password)" when the password is right, else null.
     */
    private String user(String authorization) {
        if (!authorization.startsWith("Basic "))
            return null;
        String login = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
        int colon = login.indexOf(':');
        String user = colon < 0 ? null : login.substring(0, colon);
        String password = user == null ? null : mCatalogue.password(user);
        return password != null && password.equals(login.substring(colon + 1)) ? user : null;
    }

    /**
     * The file of the issue's web folder, or null.
     */
    byte[] issueFile(int id, String name) throws IOException {
        return mCatalogue.mIssues.containsKey(id) ? files(mCatalogue.mIssues.get(id)).mFiles.get(name) : null;
    }

    private IssueFiles files(Catalogue.Issue issue) throws IOException {
        IssueFiles files = mIssueFiles.get(issue.mId);
        if (files == null) {
            files = new IssueFiles(issue, mCatalogue.apiKey());
            mIssueFiles.put(issue.mId, files);
        }
        return files;
    }

    private String json() {
        StringBuilder json = new StringBuilder("{\"categories\":");
        categories(json, mCatalogue.mCategories);
        return json.append(",\"releases\":[]}").toString();
    }

    private void categories(StringBuilder json, List<Catalogue.Category> categories) {
        json.append('[');
        for (Catalogue.Category category : categories) {
            if (json.charAt(json.length() - 1) != '[')
                json.append(',');
            json.append("{\"id\":").append(category.mId).append(",\"parent\":").append(category.mParent)
                    .append(",\"sortkey\":").append(category.mId).append(",\"name\":").append(quote(category.mName))
                    .append(",\"lastupdate\":0,\"description\":\"\",\"language\":\"\",\"childCategories\":");
            categories(json, category.mChildren);
            json.append(",\"releases\":[");
            for (Catalogue.Issue issue : category.mIssues) {
                if (json.charAt(json.length() - 1) != '[')
                    json.append(',');
                String web = "http://dist.example/issue/" + issue.mId;
                json.append("{\"id\":").append(issue.mId).append(",\"category\":").append(issue.mCategory)
                        .append(",\"sortkey\":").append(issue.mId).append(",\"name\":").append(quote(issue.mTitle))
                        .append(",\"description\":").append(quote(issue.mDescription))
                        .append(",\"urlToWebView\":").append(quote(web + "/mobile.html"))
                        .append(",\"previewAvailable\":true,\"urlToWebCover\":")
                        .append(quote("http://dist.example/rest/cover/" + issue.mId))
                        .append(",\"lastupdate\":").append(issue.mDate)
                        .append(",\"language\":").append(quote(issue.mLanguage))
                        .append(",\"versionnumber\":").append(issue.mVersion)
                        .append(",\"entityName\":").append(quote("issue-" + issue.mId))
                        .append(",\"accessLevel\":").append(quote(issue.mAccess))
                        .append(",\"tags\":[],\"purchase_id\":").append(quote(issue.mPrice)).append('}');
            }
            json.append("]}");
        }
        json.append(']');
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
