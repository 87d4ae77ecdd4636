package net.cynelin.pagetoflip;

import android.net.Uri;

import java.util.List;

/**
 * Reads links of the form of R.string.sharing_url, <scheme>://<host>/share/<entity name>; an id
 * in the place of the name names the issue by its id.
 */
public class CommagShareUrlParser extends BaseShareUrlParser {

    @Override
    public String parse(String url) {
        List<String> segments = Uri.parse(url).getPathSegments();
        return segments.size() == 2 && "share".equals(segments.get(0)) ? segments.get(1) : null;
    }
}
