// Stand-in for the host IDE app's repackaged JSON library: hands each call on to Android's org.json.
package org.json2;

import org.json.JSONException;

public class JSONObject {
    private final org.json.JSONObject object;

    public JSONObject(String source) {
        try {
            object = new org.json.JSONObject(source);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private JSONObject(org.json.JSONObject object) {
        this.object = object;
    }

    public JSONObject getJSONObject(String name) {
        try {
            return new JSONObject(object.getJSONObject(name));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getString(String name) {
        try {
            return object.getString(name);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
