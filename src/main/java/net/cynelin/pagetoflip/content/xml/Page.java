package net.cynelin.pagetoflip.content.xml;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One page of an issue in mobile.xml: its size in PDF points and the files beside mobile.xml
 * that show it, and its hotspots.
 */
@Root(name = "page", strict = false)
public class Page {
    @Element(required = false)
    public long id;
    @Element(required = false)
    public float org_width;
    @Element(required = false)
    public float org_height;
    @Element(required = false)
    public String thumbnail = "";
    @Element(required = false)
    public String single_page = "";
    @Element(required = false)
    public Tab tab;
    @ElementList(inline = true, required = false, entry = "hotspot")
    public List<Hotspot> hotspots = new ArrayList<>();
}
