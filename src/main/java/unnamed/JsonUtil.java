/*
 * Reads values out of org.json objects and arrays without throwing. Each getter first returns the
 * default for a null container or for a key that is absent or JSON null, then leaves type
 * conversion to org.json's opt methods. The alias methods and optValue overloads only forward,
 * with the overload picked by the default's type. getJsonObject and getJsonArray fall back to
 * parseJson and parseJsonArray when the value is text.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Null-safe reads from org.json objects. A null container, an absent key or a JSON null gives the
 * default; values of another JSON type are converted where org.json can ("12" as int, "true" as
 * boolean), and an object or array held as text is parsed.
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    /** Any JSON value as text: numbers as written, objects and arrays as their JSON text. */
    public static String getString(JSONObject obj, String key, String defValue) {
        // isNull is true both for a missing key and for JSONObject.NULL, so both give defValue
        // rather than the text "null".
        if (obj == null || obj.isNull(key)) {
            return defValue;
        }
        return String.valueOf(obj.opt(key));
    }

    public static String getStringOrDefault(JSONObject obj, String key, String defValue) {
        return getString(obj, key, defValue);
    }

    public static String optString(JSONObject obj, String key, String defValue) {
        return getString(obj, key, defValue);
    }

    public static int getInt(JSONObject obj, String key, int defValue) {
        if (obj == null || obj.isNull(key)) {
            return defValue;
        }
        // optInt converts numeric text and truncates fractions, e.g. "12" or 12.7 both give 12.
        // Non-numeric text such as "abc" gives defValue.
        return obj.optInt(key, defValue);
    }

    public static long getLong(JSONObject obj, String key, long defValue) {
        if (obj == null || obj.isNull(key)) {
            return defValue;
        }
        return obj.optLong(key, defValue);
    }

    public static long getLongOrDefault(JSONObject obj, String key, long defValue) {
        return getLong(obj, key, defValue);
    }

    public static boolean getBoolean(JSONObject obj, String key, boolean defValue) {
        if (obj == null || obj.isNull(key)) {
            return defValue;
        }
        return obj.optBoolean(key, defValue);
    }

    public static String optValue(JSONObject obj, String key, String defValue) {
        return getString(obj, key, defValue);
    }

    public static boolean optValue(JSONObject obj, String key, boolean defValue) {
        return getBoolean(obj, key, defValue);
    }

    public static int optValue(JSONObject obj, String key, int defValue) {
        return getInt(obj, key, defValue);
    }

    public static JSONObject getJsonObject(JSONObject obj, String key) {
        if (obj == null || obj.isNull(key)) {
            return null;
        }
        Object value = obj.opt(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        // Only text that starts with a brace after trimming is parsed, and malformed text still
        // yields null through parseJson.
        if (value instanceof String && ((String) value).trim().startsWith("{")) {
            return parseJson((String) value);
        }
        return null;
    }

    public static JSONArray getJsonArray(JSONObject obj, String key) {
        if (obj == null || obj.isNull(key)) {
            return null;
        }
        Object value = obj.opt(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        if (value instanceof String && ((String) value).trim().startsWith("[")) {
            return parseJsonArray((String) value);
        }
        return null;
    }

    public static JSONObject getJsonObjectAt(JSONArray array, int index) {
        if (array == null) {
            return null;
        }
        // optJSONObject gives null for an index out of range or for a non-object element. Unlike
        // getJsonObject, text elements are not parsed.
        return array.optJSONObject(index);
    }

    public static String getStringAt(JSONArray array, int index) {
        // An index outside the array counts as null here too, so this returns null rather than
        // throwing.
        if (array == null || array.isNull(index)) {
            return null;
        }
        return String.valueOf(array.opt(index));
    }

    /** Null for null or malformed text. */
    public static JSONObject parseJson(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /** Null for null or malformed text. */
    public static JSONArray parseJsonArray(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }
}
