package net.cynelin.pagetoflip.content.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The content of an issue's search.xml: the text of each page, in page order.
 */
@Root(name = "search", strict = false)
public class SearchPages {
    @ElementList(inline = true, required = false)
    public List<SearchPage> mSearchPage = new ArrayList<>();
}
