package net.cynelin.pagetoflip.content;

import java.util.List;

import net.cynelin.pagetoflip.content.xml.Hotspot;
import net.cynelin.pagetoflip.content.xml.Page;
import net.cynelin.pagetoflip.content.xml.SearchPage;

/**
 * A page of a document with its text for search; the text is null when search.xml lacks it.
 */
public class DocumentPage {
    private final Page mPage;
    private final SearchPage mSearchPage;

    public DocumentPage(Page page, SearchPage searchPage) {
        mPage = page;
        mSearchPage = searchPage;
    }

    public SearchPage getSearchPage() {
        return mSearchPage;
    }

    /**
     * The thumbnail image, relative to the document's base URI.
     */
    public String getThumbnailUri() {
        return mPage.thumbnail;
    }

    /**
     * The PDF of this page alone, relative to the document's base URI.
     */
    public String getPdfUri() {
        return mPage.single_page;
    }

    public List<Hotspot> getHotspots() {
        return mPage.hotspots;
    }
}
