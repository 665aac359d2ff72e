/*
 * Checks whether text is a JSON object or array by trying to parse it each way, and returns at the
 * first success.
 */
package com.welledor.ig.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * True for text that parses as a JSON object or array; null, "" and plain words are not.
     */
    public static boolean isJSONValid(String text) {
        if (text == null) return false;
        try {
            new JSONObject(text);
        } catch (JSONException e) {
            try {
                // Reached only when the object parse threw, so array text such as [1,2] is
                // accepted here.
                new JSONArray(text);
            } catch (JSONException e2) {
                return false;
            }
        }
        return true;
    }
}
