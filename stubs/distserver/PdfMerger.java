/*
 * Keeps merge jobs in memory in one map: opening a job stores a new id with no PDF, the pdf
 * request fills that id with the chosen pages copied from the issue file that DistServer returns,
 * and download succeeds only once a job has been filled.
 */
package distserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Stands in for the page-merge service (pdf-service.example/rest), reached at the stand-in's own
 * address, http://127.0.0.1:{port}/rest. POST /merge opens a job and answers "/{id}"; POST
 * /{id}/pdf with the form url, pages (zero-based indexes, comma-separated) and password merges
 * those pages of the PDF at url (an issue's file on dist.example); GET /{id}/download is the
 * merged PDF.
 */
class PdfMerger {
    private static final Pattern ISSUE_FILE = Pattern.compile("http://dist\\.example/issue/(\\d+)/(.+)");
    private final DistServer mServer;
    private final Map<String, byte[]> mMerged = new HashMap<String, byte[]>();

    PdfMerger(DistServer server) {
        mServer = server;
    }

    /**
     * Answers a request for /rest/{path}.
     */
    void handle(HttpExchange exchange, String[] path) throws IOException {
        boolean post = exchange.getRequestMethod().equals("POST");
        if (path.length == 2 && path[1].equals("merge") && post) {
            String id = String.valueOf(mMerged.size() + 1);
            mMerged.put(id, null);
            DistServer.send(exchange, 200, "text/plain", ("/" + id).getBytes(StandardCharsets.UTF_8));
        } else if (path.length == 3 && mMerged.containsKey(path[1]) && path[2].equals("pdf") && post) {
            Map<String, String> form = new HashMap<String, String>();
            for (String field : new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&"))
                form.put(field.substring(0, field.indexOf('=')),
                        URLDecoder.decode(field.substring(field.indexOf('=') + 1), "UTF-8"));
            Matcher url = ISSUE_FILE.matcher(form.get("url"));
            byte[] pdf = url.matches() ? mServer.issueFile(Integer.parseInt(url.group(1)), url.group(2)) : null;
            if (pdf == null) {
                DistServer.send(exchange, 404, "text/plain", new byte[0]);
                return;
            }
            PDDocument source = Loader.loadPDF(pdf, form.get("password"));
            PDDocument merged = new PDDocument();
            try {
                for (String page : form.get("pages").split(","))
                    merged.importPage(source.getPage(Integer.parseInt(page)));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                merged.save(out);
                mMerged.put(path[1], out.toByteArray());
            } finally {
                merged.close();
                source.close();
            }
            DistServer.send(exchange, 201, "text/plain", new byte[0]);
        } else if (path.length == 3 && mMerged.get(path[1]) != null && path[2].equals("download")) {
            DistServer.send(exchange, 200, "application/pdf", mMerged.get(path[1]));
        } else {
            DistServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
