package com.welbelix.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** JSON text to Map/List and back; all static. */
public class JsonHelper {

	/** The object in text as a Map (nested ones as Map and List), or null when it isn't one. */
	@SuppressWarnings("unchecked")
	public static Map<String, ?> toMap(String text) {
		Object value = parse(text);
		return value instanceof Map ? (Map<String, ?>) value : null;
	}

	public static List<?> toList(String text) {
		Object value = parse(text);
		return value instanceof List ? (List<?>) value : null;
	}

	/** A JSONObject for a Map, a JSONArray for a List, recursively; other values as they are. */
	public static Object toJSON(Object value) {
		if (value == null) return JSONObject.NULL;
		if (value instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				try {
					obj.put(String.valueOf(e.getKey()), toJSON(e.getValue()));
				} catch (JSONException ex) {
					throw new IllegalArgumentException(ex);
				}
			}
			return obj;
		}
		if (value instanceof List) {
			JSONArray arr = new JSONArray();
			for (Object item : (List<?>) value) arr.put(toJSON(item));
			return arr;
		}
		return value;
	}

	private static Object parse(String text) {
		if (text == null) return null;
		try {
			return fromJSON(new JSONTokener(text).nextValue());
		} catch (JSONException e) {
			return null;
		}
	}

	private static Object fromJSON(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String key = it.next();
				map.put(key, fromJSON(obj.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray arr = (JSONArray) value;
			List<Object> list = new ArrayList<Object>(arr.length());
			for (int i = 0; i < arr.length(); i++) list.add(fromJSON(arr.get(i)));
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}
}
