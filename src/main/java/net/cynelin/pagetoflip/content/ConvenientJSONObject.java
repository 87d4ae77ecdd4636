package net.cynelin.pagetoflip.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a server answer as JSON.
 */
public class ConvenientJSONObject {

    public static JSONObject createJSONObject(String json) throws JSONException {
        return new JSONObject(json);
    }
}
