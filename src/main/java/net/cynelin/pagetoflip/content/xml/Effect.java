package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.util.Entry;

/**
 * One named entry of settings.xml, such as showTOC with the page of the table of contents.
 */
@Root(name = "effect", strict = false)
public class Effect implements Entry {
    @Attribute
    public String name;
    @Element(required = false)
    public String showEffect = "";
    @Element(required = false)
    public int page;

    @Override
    public String getName() {
        return name;
    }
}
