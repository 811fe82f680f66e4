/*
 * Wraps org.json reads and writes so that none of these calls throws. Parsing falls back to an
 * empty object or array. Each getter returns a caller-given default (empty string, 0, false or
 * null when omitted) in these cases: the container is null, the key or index is absent, the value
 * is JSON null, or the value cannot be read as the asked type. Each setter does nothing on a null
 * container and swallows any library exception. Object getters can first resolve the key
 * case-insensitively through getNameCaseInsensitive, and setters store a null Java value as
 * JSONObject.NULL, which the object getters then treat as missing.
 */
package valrarix._engine30;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
	
	/**
	 * Returns the parsed object, or a new empty object when parsing throws for any reason, such as
	 * text that is not a JSON object, so callers never receive null.
	 */
	public static JSONObject create(String source) {
		JSONObject json = null;
		try { json = new JSONObject(source); } catch (Exception e) { /* IGNORED */ }
		if (json == null) {
			json = new JSONObject();
		}
		return json;
	}
	
	/**
	 * Same contract as create but for arrays: text that does not parse as a JSON array, for
	 * example an object literal, gives an empty array rather than null.
	 */
	public static JSONArray createArray(String source) {
		JSONArray json = null;
		try { json = new JSONArray(source); } catch (Exception e) { /* IGNORED */ }
		if (json == null) {
			json = new JSONArray();
		}
		return json;
	}
	
	// Get (From Object)
	
	public static String getString(JSONObject container, String name) {
		return getString(container, name, "", false);
	}
	
	public static String getString(JSONObject container, String name, boolean caseInsensitive) {
		return getString(container, name, "", caseInsensitive);
	}
	
	public static String getString(JSONObject container, String name, String defaultValue) {
		return getString(container, name, defaultValue, false);
	}
	
	/**
	 * All String getters end here. The read happens only when the container is non-null, the
	 * resolved name is non-null, the key exists and its value is not JSON null. Otherwise, or if
	 * the library throws while reading, defaultValue comes back untouched. With caseInsensitive
	 * set, a name that matches no key resolves to null and so also yields the default.
	 */
	public static String getString(JSONObject container, String name, String defaultValue, boolean caseInsensitive) {
		if (caseInsensitive) {
			name = JsonUtils.getNameCaseInsensitive(container, name);
		}
		if (container != null && name != null && container.has(name) && !container.isNull(name)) {
			try { defaultValue = container.getString(name); } catch (Exception e) { /* IGNORED */ }
		}
		return defaultValue;
	}
	
	public static int getInt(JSONObject container, String name) {
		return getInt(container, name, 0, false);
	}
	
	public static int getInt(JSONObject container, String name, boolean caseInsensitive) {
		return getInt(container, name, 0, caseInsensitive);
	}
	
	public static int getInt(JSONObject container, String name, int defaultValue) {
		return getInt(container, name, defaultValue, false);
	}
	
	/**
	 * Uses the same guard as the String version; a stored value the library cannot read as an int
	 * throws inside the try and the default is kept, so a returned default can mean either absent
	 * or unreadable.
	 */
	public static int getInt(JSONObject container, String name, int defaultValue, boolean caseInsensitive) {
		if (caseInsensitive) {
			name = JsonUtils.getNameCaseInsensitive(container, name);
		}
		if (container != null && name != null && container.has(name) && !container.isNull(name)) {
			try { defaultValue = container.getInt(name); } catch (Exception e) { /* IGNORED */ }
		}
		return defaultValue;
	}
	
	public static boolean getBoolean(JSONObject container, String name) {
		return getBoolean(container, name, false, false);
	}
	
	public static boolean getBoolean(JSONObject container, String name, boolean defaultValue) {
		return getBoolean(container, name, defaultValue, false);
	}
	
	public static boolean getBoolean(JSONObject container, String name, boolean defaultValue, boolean caseInsensitive) {
		if (caseInsensitive) {
			name = JsonUtils.getNameCaseInsensitive(container, name);
		}
		if (container != null && name != null && container.has(name) && !container.isNull(name)) {
			// Only a value the library reads as a boolean replaces the default; anything else
			// falls through to the default via the swallowed exception.
			try { defaultValue = container.getBoolean(name); } catch (Exception e) { /* IGNORED */ }
		}
		return defaultValue;
	}
	
	public static float getFloat(JSONObject container, String name) {
		return getFloat(container, name, 0f, false);
	}
	
	public static float getFloat(JSONObject container, String name, boolean caseInsensitive) {
		return getFloat(container, name, 0f, caseInsensitive);
	}
	
	public static float getFloat(JSONObject container, String name, float defaultValue) {
		return getFloat(container, name, defaultValue, false);
	}
	
	public static float getFloat(JSONObject container, String name, float defaultValue, boolean caseInsensitive) {
		if (caseInsensitive) {
			name = JsonUtils.getNameCaseInsensitive(container, name);
		}
		if (container != null && name != null && container.has(name) && !container.isNull(name)) {
			// Reads as double and narrows to float, so precision beyond float is lost and a
			// magnitude beyond the float range becomes infinity, e.g. a stored 1e40 comes back as
			// Float.POSITIVE_INFINITY.
			try { defaultValue = (float) container.getDouble(name); } catch (Exception e) { /* IGNORED */ }
		}
		return defaultValue;
	}
	
	public static JSONObject getJSONObject(JSONObject container, String name) {
		// Unlike the scalar getters, the short forms default to null, so their callers must check
		// the result.
		return getJSONObject(container, name, null, false);
	}

	public static JSONObject getJSONObject(JSONObject container, String name, boolean caseInsensitive) {
		return getJSONObject(container, name, null, caseInsensitive);
	}
	
	public static JSONObject getJSONObject(JSONObject container, String name, JSONObject defaultValue) {
		return getJSONObject(container, name, defaultValue, false);
	}
	
	public static JSONObject getJSONObject(JSONObject container, String name, JSONObject defaultValue, boolean caseInsensitive) {
		if (caseInsensitive) {
			name = JsonUtils.getNameCaseInsensitive(container, name);
		}
		if (container != null && name != null && container.has(name) && !container.isNull(name)) {
			// A key holding a non-object value, such as an array or a string, makes the library
			// throw and leaves the default in place.
			try { defaultValue = container.getJSONObject(name); } catch (Exception e) { /* IGNORED */ }
		}
		return defaultValue;
	}
	
	public static JSONArray getJSONArray(JSONObject container, String name) {
		return getJSONArray(container, name, null, false);
	}

	public static JSONArray getJSONArray(JSONObject container, String name, boolean caseInsensitive) {
		return getJSONArray(container, name, null, caseInsensitive);
	}
	
	public static JSONArray getJSONArray(JSONObject container, String name, JSONArray defaultValue) {
		return getJSONArray(container, name, defaultValue, false);
	}
	
	public static JSONArray getJSONArray(JSONObject container, String name, JSONArray defaultValue, boolean caseInsensitive) {
		if (caseInsensitive) {
			name = JsonUtils.getNameCaseInsensitive(container, name);
		}
		if (container != null && name != null && container.has(name) && !container.isNull(name)) {
			try { defaultValue = container.getJSONArray(name); } catch (Exception e) { /* IGNORED */ }
		}
		return defaultValue;
	}
	
	// Helper Function
	
	public static String getNameCaseInsensitive(JSONObject container, String name) {
		// Returns name unchanged when that exact key exists, the stored spelling when some key
		// equals it ignoring case, and null when the container or name is null or no key matches.
		// Both sides are lowercased with Locale.US so the result does not depend on the device
		// locale. Example: "Width" against keys {"height", "WIDTH"} skips "height" and returns
		// "WIDTH".
		if (container == null || name == null) {
			name = null;
		} else {
			// The exact-match test first avoids walking all keys in the common case.
			if (container.has(name) == false) {
				Iterator<?> keys = container.keys();
				String lowercaseName = name.toLowerCase(Locale.US); 
				// Cleared before the scan so that finding no match returns null, which makes the
				// typed getters fall back to their defaults.
				name = null;
				String next;
				while (keys.hasNext()) {
					next = (String) keys.next();
					if (next != null && TextUtils.equals(lowercaseName, next.toLowerCase(Locale.US))) {
						name = next;
						// If several keys differ only in case, the first one the key iterator
						// yields wins.
						break;
					}
				}
			}
		}
		return name;
	}
	
	// Put
	
	public static void put(JSONObject container, String name, String value) {
		// A null value is stored as JSONObject.NULL, so the key stays present with an explicit
		// JSON null; any exception from the library is swallowed and the object is left as it was.
		try { if (container != null) { container.put(name, value != null ? value : JSONObject.NULL); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void put(JSONObject container, String name, int value) {
		try { if (container != null) { container.put(name, value); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void put(JSONObject container, String name, boolean value) {
		try { if (container != null) { container.put(name, value); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void put(JSONObject container, String name, float value) {
		// Widened to double before storing; the library rejects NaN and infinite doubles by
		// throwing, so such a value is silently not stored.
		try { if (container != null) { container.put(name, (double) value); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void put(JSONObject container, String name, JSONObject value) {
		try { if (container != null) { container.put(name, value != null ? value : JSONObject.NULL); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void put(JSONObject container, String name, JSONArray value) {
		try { if (container != null) { container.put(name, value != null ? value : JSONObject.NULL); } } catch (Exception e) { /* IGNORED */ }
	}
	
	// Get (from Array)
	
	public static String getArrayString(JSONArray container, int index) {
		return getArrayString(container, index, "");
	}
	
	/**
	 * The index is bounds-checked before the library call, so a negative or too-large index
	 * returns the default without throwing. Unlike the object getters there is no JSON-null check
	 * here, so a null element is handed to the library as is.
	 */
	public static String getArrayString(JSONArray container, int index, String defaultValue) {
		if (container != null && index >= 0 && index < container.length()) {
			try { defaultValue = container.getString(index); } catch (Exception e) { /* IGNORED */ }
		}
		return defaultValue;
	}
	
	public static int getArrayInt(JSONArray container, int index) {
		return getArrayInt(container, index, 0);
	}
	
	/**
	 * Same bounds rule; an element the library cannot read as an int keeps the default.
	 */
	public static int getArrayInt(JSONArray container, int index, int defaultValue) {
		if (container != null && index >= 0 && index < container.length()) {
			try { defaultValue = container.getInt(index); } catch (Exception e) { /* IGNORED */ }
		}
		return defaultValue;
	}
	
	public static boolean getArrayBoolean(JSONArray container, int index) {
		return getArrayBoolean(container, index, false);
	}
	
	public static boolean getArrayBoolean(JSONArray container, int index, boolean defaultValue) {
		if (container != null && index >= 0 && index < container.length()) {
			try { defaultValue = container.getBoolean(index); } catch (Exception e) { /* IGNORED */ }
		}
		return defaultValue;
	}
	
	public static float getArrayFloat(JSONArray container, int index) {
		return getArrayFloat(container, index, 0f);
	}
	
	public static float getArrayFloat(JSONArray container, int index, float defaultValue) {
		if (container != null && index >= 0 && index < container.length()) {
			// Narrowed from double, with the same precision and range loss as getFloat.
			try { defaultValue = (float) container.getDouble(index); } catch (Exception e) { /* IGNORED */ }
		}
		return defaultValue;
	}
	
	public static JSONObject getArrayJSONObject(JSONArray container, int index) {
		// Defaults to null for an out-of-range index or a non-object element.
		return getArrayJSONObject(container, index, null);
	}
	
	public static JSONObject getArrayJSONObject(JSONArray container, int index, JSONObject defaultValue) {
		if (container != null && index >= 0 && index < container.length()) {
			try { defaultValue = container.getJSONObject(index); } catch (Exception e) { /* IGNORED */ }
		}
		return defaultValue;
	}
	
	public static JSONArray getArrayJSONArray(JSONArray container, int index) {
		return getArrayJSONArray(container, index, null);
	}
	
	public static JSONArray getArrayJSONArray(JSONArray container, int index, JSONArray defaultValue) {
		if (container != null && index >= 0 && index < container.length()) {
			try { defaultValue = container.getJSONArray(index); } catch (Exception e) { /* IGNORED */ }
		}
		return defaultValue;
	}
	
	// Add (to Array)
	
	public static void addArray(JSONArray container, String value) {
		// Appends at the end, storing a null value as JSONObject.NULL so the array length still
		// grows by one.
		try { if (container != null) { container.put(value != null ? value : JSONObject.NULL); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void addArray(JSONArray container, int value) {
		try { if (container != null) { container.put(value); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void addArray(JSONArray container, boolean value) {
		try { if (container != null) { container.put(value); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void addArray(JSONArray container, float value) {
		// Widened to double; NaN or infinite values make the library throw, and nothing is
		// appended.
		try { if (container != null) { container.put((double) value); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void addArray(JSONArray container, JSONObject value) {
		try { if (container != null) { container.put(value != null ? value : JSONObject.NULL); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void addArray(JSONArray container, JSONArray value) {
		try { if (container != null) { container.put(value != null ? value : JSONObject.NULL); } } catch (Exception e) { /* IGNORED */ }
	}

	// Put (to Array)
	
	public static void putArray(JSONArray container, int index, String value) {
		// Replaces the element at index. The library pads the array with nulls when index is past
		// the end, so putArray(a, 3, x) on an empty array yields length 4. A null value is stored
		// as JSONObject.NULL and any exception is swallowed.
		try { if (container != null) { container.put(index, value != null ? value : JSONObject.NULL); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void putArray(JSONArray container, int index, int value) {
		try { if (container != null) { container.put(index, value); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void putArray(JSONArray container, int index, boolean value) {
		try { if (container != null) { container.put(index, value); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void putArray(JSONArray container, int index, float value) {
		// Widened to double; a non-finite value is rejected by the library and silently skipped.
		try { if (container != null) { container.put(index, (double) value); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void putArray(JSONArray container, int index, JSONObject value) {
		try { if (container != null) { container.put(index, value != null ? value : JSONObject.NULL); } } catch (Exception e) { /* IGNORED */ }
	}
	
	public static void putArray(JSONArray container, int index, JSONArray value) {
		try { if (container != null) { container.put(index, value != null ? value : JSONObject.NULL); } } catch (Exception e) { /* IGNORED */ }
	}
	
}
