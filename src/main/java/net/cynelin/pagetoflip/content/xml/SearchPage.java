package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * The text of one page in search.xml.
 */
@Root(name = "page", strict = false)
public class SearchPage {
    @Attribute(required = false)
    public long id;
    @Text(required = false)
    public String value = "";
}
