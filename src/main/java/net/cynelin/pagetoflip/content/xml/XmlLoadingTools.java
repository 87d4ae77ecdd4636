package net.cynelin.pagetoflip.content.xml;

import java.io.InputStream;

import org.simpleframework.xml.core.Persister;

/**
 * Reads the issue XML files into their classes.
 */
public class XmlLoadingTools {

    public static Object loadXml(InputStream in, Class type) throws Exception {
        return new Persister().read(type, in, false);
    }
}
