package net.cynelin.pagetoflip;

/**
 * Reads a shared link, the inverse of R.string.sharing_url. R.string.share_url_parser names the
 * flavour's parser; ShareIntentActivity builds it with its no-argument constructor.
 */
public abstract class BaseShareUrlParser {

    /**
     * Returns the id or entity name, or null when the link names none.
     */
    public abstract String parse(String url);
}
