/*
 * Loads a document's three XML parts, mobile.xml, settings.xml and search.xml, from one base
 * location and keeps the parsed Data, Setting and SearchPages objects. Each part goes through the
 * same private loader, which picks network, asset or file access from the form of the location,
 * optionally decrypts the bytes and then parses them.
 */
package net.cynelin.pagetoflip.content.xml;

import android.content.Context;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.network.ExternalLoadingTools;
import net.cynelin.pagetoflip.util.IOUtils;

public class XmlProvider {
    public Data data;
    public Setting setting;
    public SearchPages searchPages;

    public void loadXmlData(final Context context, final String path, final byte[] passBytes) {
        data = (Data) loadXmlData(context, path, "mobile.xml", Data.class, passBytes);
        setting = (Setting) loadXmlData(context, path, "settings.xml", Setting.class, passBytes);
        searchPages = (SearchPages) loadXmlData(context, path, "search.xml", SearchPages.class, passBytes);
    }

    /**
     * On any failure the error is logged and a fresh instance from the type's no-argument
     * constructor is returned, so the fields are normally non-null; null comes back only if that
     * construction also fails.
     */
    private Object loadXmlData(final Context context, final String urlorpath, final String part, Class type, final byte[] passBytes) {
        InputStream stream = null;
        HttpURLConnection urlConnection = null;
        try {
            if (URLUtil.isNetworkUrl(urlorpath)) {
                urlConnection = ExternalLoadingTools.openGetTokenConnection(urlorpath + "/" + part);
                stream = ExternalLoadingTools.getHttpUrlConnectionInputStream(urlConnection);
            } else if (URLUtil.isAssetUrl(urlorpath)) {
                stream = context.getAssets().open(urlorpath.substring("file:///android_asset/".length()) + File.separator + part);
            } else {
                stream = new FileInputStream(urlorpath + File.separator + part);
            }

            // A non-null key wraps the raw stream in a decrypting one before parsing; the finally
            // block closes whichever stream was assigned last.
            if (passBytes != null)
                stream = CryptUtils.decrypt(stream, passBytes);
            return XmlLoadingTools.loadXml(stream, type);
        } catch (Exception e) {
            Log.e("loadXmlData", "folderPath: " + urlorpath + " lastPathSegment: " + part, e);
        } finally {
            IOUtils.closeQuietly(stream);
            IOUtils.closeQuietly(urlConnection);
        }
        try {
            return type.getConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
