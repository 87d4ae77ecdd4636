/*
 * Builds every file of an issue's web folder in the constructor. It loads the PDF once and walks
 * its pages in order, adding each page's entry to mobile.xml and search.xml and rendering its
 * thumbnail and one-page PDF. The fixed files, issue.pdf and the catalogue's extra files are added
 * after that, and then everything is zipped. mFiles keeps insertion order, so the zip lists the
 * page files first, and an extra file named like a built one replaces that file's content. A
 * hotspot's first field is the number of the page it is placed on.
 */
package distserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * The files of an issue's web folder, made from its PDF: mobile.html, mobile.xml (pages with
 * their sizes, thumbnails and one-page PDFs, and a tab on each page the PDF's outline names),
 * settings.xml, search.xml (the text of each page), img/N.png, pages/N.pdf, the full issue.pdf
 * and the issue's own files; and the zip of them all. The catalogue's hotspots of a page go into
 * its mobile.xml entry.
 */
class IssueFiles {
    final Map<String, byte[]> mFiles = new LinkedHashMap<String, byte[]>();
    final byte[] mZip;

    IssueFiles(Catalogue.Issue issue, String catalogId) throws IOException {
        byte[] pdf = Files.readAllBytes(issue.mPdf.toPath());
        StringBuilder mobile = new StringBuilder("<data>\n<fullPdfUri>issue.pdf</fullPdfUri>\n<catalogId>")
                .append(catalogId).append("</catalogId>\n<releaseId>").append(issue.mId)
                .append("</releaseId>\n<tracking>").append(issue.mTracking).append("</tracking>\n");
        StringBuilder search = new StringBuilder("<search>\n");
        PDDocument document = Loader.loadPDF(pdf);
        try {
            PDFRenderer renderer = new PDFRenderer(document);
            PDFTextStripper stripper = new PDFTextStripper();
            Map<PDPage, String> tabs = new HashMap<PDPage, String>();
            PDDocumentOutline outline = document.getDocumentCatalog().getDocumentOutline();
            for (PDOutlineItem item : outline == null ? new ArrayList<PDOutlineItem>() : outline.children())
                tabs.put(item.findDestinationPage(document), item.getTitle());
            for (int i = 0; i < document.getNumberOfPages(); i++) {
                int n = i + 1;
                PDPage page = document.getPage(i);
                mobile.append("<page><id>").append(n).append("</id><org_width>")
                        .append(page.getMediaBox().getWidth()).append("</org_width><org_height>")
                        .append(page.getMediaBox().getHeight()).append("</org_height><thumbnail>img/")
                        .append(n).append(".png</thumbnail><single_page>pages/").append(n)
                        .append(".pdf</single_page>");
                if (tabs.containsKey(page))
                    mobile.append("<tab><tabtext>").append(escape(tabs.get(page))).append("</tabtext></tab>");
                for (Map.Entry<Integer, String[]> hotspot : issue.mHotspots.entrySet())
                    if (Integer.parseInt(hotspot.getValue()[0]) == n)
                        hotspot(mobile, hotspot.getKey(), hotspot.getValue());
                mobile.append("</page>\n");
                stripper.setStartPage(n);
                stripper.setEndPage(n);
                search.append("<page id=\"").append(n).append("\">")
                        .append(escape(stripper.getText(document).trim())).append("</page>\n");
                mFiles.put("img/" + n + ".png", png(renderer.renderImage(i, 0.25f)));
                PDDocument single = new PDDocument();
                try {
                    single.importPage(page);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    single.save(out);
                    mFiles.put("pages/" + n + ".pdf", out.toByteArray());
                } finally {
                    single.close();
                }
            }
        } finally {
            document.close();
        }
        mFiles.put("mobile.html", ("<html><head><title>" + escape(issue.mTitle)
                + "</title></head><body><a href=\"issue.pdf\">" + escape(issue.mTitle) + "</a></body></html>")
                .getBytes(StandardCharsets.UTF_8));
        mFiles.put("mobile.xml", mobile.append("</data>\n").toString().getBytes(StandardCharsets.UTF_8));
        mFiles.put("settings.xml", ("<setting><settings>\n"
                + "<effect name=\"showTOC\"><showEffect>" + (issue.mToc > 0 ? "on" : "off")
                + "</showEffect><page>" + issue.mToc + "</page></effect>\n"
                + "<effect name=\"createPDFFromSelected\"><showEffect>on</showEffect></effect>\n"
                + "</settings></setting>\n").getBytes(StandardCharsets.UTF_8));
        mFiles.put("search.xml", search.append("</search>\n").toString().getBytes(StandardCharsets.UTF_8));
        mFiles.put("issue.pdf", pdf);
        for (Map.Entry<String, File> file : issue.mFiles.entrySet())
            mFiles.put(file.getKey(), Files.readAllBytes(file.getValue().toPath()));
        mZip = zip(mFiles);
    }

    /**
     * page, left, top, width, height, type, videotyp, autoplay, url, title, description; type
     * article gives the article's JSON in place of the description.
     */
    private static void hotspot(StringBuilder mobile, int id, String[] fields) {
        String[] names = {"x", "y", "width", "height", "type"};
        String last = "article".equals(fields[5]) ? "article" : "description";
        mobile.append("<hotspot><id>").append(id).append("</id>");
        for (int i = 0; i < names.length; i++)
            mobile.append('<').append(names[i]).append('>').append(fields[i + 1]).append("</").append(names[i]).append('>');
        mobile.append("<action><videotyp>").append(fields[6]).append("</videotyp><autoplay>").append(fields[7])
                .append("</autoplay><url>").append(escape(fields[8])).append("</url><title>").append(escape(fields[9]))
                .append("</title><").append(last).append('>').append(escape(fields[10])).append("</").append(last)
                .append("></action></hotspot>");
    }

    /**
     * The first page, scaled to fit width x height.
     */
    static byte[] cover(Catalogue.Issue issue, int width, int height) throws IOException {
        PDDocument document = Loader.loadPDF(issue.mPdf);
        try {
            PDPage page = document.getPage(0);
            float scale = Math.min(width / page.getMediaBox().getWidth(), height / page.getMediaBox().getHeight());
            return png(new PDFRenderer(document).renderImage(0, scale));
        } finally {
            document.close();
        }
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            out.putNextEntry(new ZipEntry(file.getKey()));
            out.write(file.getValue());
            out.closeEntry();
        }
        out.close();
        return bytes.toByteArray();
    }
}
