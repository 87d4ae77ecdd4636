/*
 * Holds the effects listed inline under "settings"; the Dictionary finds each by its entry name,
 * and a null list yields null.
 */
package net.cynelin.pagetoflip.content.xml;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.util.Dictionary;

@Root(name = "settings", strict = false)
public class Settings {
    @ElementList(inline = true, required = false)
    Dictionary<Effect> effects = new Dictionary<>();

    public Effect getEffect(String key) {
        return effects == null ? null : effects.get(key);
    }
}
