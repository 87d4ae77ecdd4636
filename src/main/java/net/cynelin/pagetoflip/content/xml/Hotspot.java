package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A tappable area of a page in mobile.xml: its kind (type "video", "youtube" or "article"), its
 * place as fractions of the page from its top left, and the action a tap starts.
 */
@Root(name = "hotspot", strict = false)
public class Hotspot {
    @Element(required = false)
    public long id;
    @Element(required = false)
    public String type = "";
    @Element(required = false)
    public float x;
    @Element(required = false)
    public float y;
    @Element(required = false)
    public float width;
    @Element(required = false)
    public float height;
    @Element(required = false)
    public Action action = new Action();

    /**
     * The video: a URL or a file of the folder; videotyp "inline" plays it on the page,
     * autoplay "true" starts it at once. An article hotspot's article is the shop article's JSON
     * that ArticleDialogFragment reads.
     */
    @Root(name = "action", strict = false)
    public static class Action {
        @Element(required = false)
        public String url = "";
        @Element(required = false)
        public String title = "";
        @Element(required = false)
        public String description = "";
        @Element(required = false)
        public String videotyp = "";
        @Element(required = false)
        public String autoplay = "";
        @Element(required = false)
        public String article = "";
    }
}
