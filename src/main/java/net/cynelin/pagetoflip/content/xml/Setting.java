/*
 * Reads the "setting" XML element and answers feature questions from named effects in its nested
 * Settings, treating a missing block or effect as off.
 */
package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "setting", strict = false)
public class Setting {
    @Element
    public Settings settings = new Settings();

    Effect getEffect(String key) {
        return settings == null ? null : settings.getEffect(key);
    }

    public boolean isMergeEnabled() {
        final Effect effect = getEffect("createPDFFromSelected");
        return effect == null ? false : effect.showEffect.equals("on");
    }

    /**
     * Converts the 1-based showTOC page to a 0-based index: page 5 with "on" gives 4, while a
     * missing or other effect gives 0.
     */
    public int getTableOfContents() {
        final Effect effect = getEffect("showTOC");
        return effect != null && effect.showEffect.equals("on") ? effect.page - 1 : 0;
    }
}
