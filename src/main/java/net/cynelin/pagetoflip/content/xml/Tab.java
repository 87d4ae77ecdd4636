/*
 * Maps a "tab" element's optional text and colour children, each defaulting to empty; pageId has
 * no annotation, so the XML never fills it.
 */
package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "tab", strict = false)
public class Tab {
    public long pageId;
    @Element(required = false)
    public String tabtext = "";
    @Element(required = false)
    public String tabtextcolor = "";
    @Element(required = false)
    public String tabcolor = "";
}
