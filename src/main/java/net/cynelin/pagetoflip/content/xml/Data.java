/*
 * Simple XML maps the <data> root of mobile.xml onto these fields. Elements that are missing keep
 * their defaults (empty strings, false, an empty page list), and strict=false skips elements this
 * class does not name.
 */
package net.cynelin.pagetoflip.content.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The content of an issue's mobile.xml: its pages and the full PDF beside it.
 */
@Root(name = "data", strict = false)
public class Data {
    @Element(required = false)
    private String fullPdfUri = "";
    @Element(required = false)
    private String pdfAccessKey = "";
    @Element(required = false)
    private String catalogId = "";
    @Element(required = false)
    private String releaseId = "";
    @Element(required = false)
    private boolean tracking;
    /**
     * inline means the <page> elements sit directly under <data> with no wrapper element.
     */
    @ElementList(inline = true, required = false)
    private List<Page> pages = new ArrayList<>();

    public String getFullPdfUri() {
        return fullPdfUri;
    }

    public void setFullPdfUri(String fullPdfUri) {
        this.fullPdfUri = fullPdfUri;
    }

    public String getPdfAccessKey() {
        return pdfAccessKey;
    }

    public String getCatalogId() {
        return catalogId;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public boolean isTrackingEnabled() {
        return tracking;
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setPages(ArrayList<Page> pages) {
        this.pages = pages;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
     */
    public Page getPage(int index) {
        return pages.get(index);
    }

    public int size() {
        // The null check covers a list set to null through setPages.
        return pages == null ? 0 : pages.size();
    }
}
