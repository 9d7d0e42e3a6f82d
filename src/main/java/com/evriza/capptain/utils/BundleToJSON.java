package com.evriza.capptain.utils;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes a bundle as a JSON object, nested bundles as nested objects.
 */
public final class BundleToJSON {

	public static String toString(Bundle bundle) {
		return toJSON(bundle).toString();
	}

	private static JSONObject toJSON(Bundle bundle) {
		JSONObject json = new JSONObject();
		for (String key : bundle.keySet()) {
			Object value = bundle.get(key);
			try {
				json.put(key, value instanceof Bundle ? toJSON((Bundle) value) : JSONObject.wrap(value));
			} catch (JSONException e) {
				// Only a NaN or infinite number is refused: it has no JSON form.
				throw new IllegalArgumentException(e);
			}
		}
		return json;
	}
}
