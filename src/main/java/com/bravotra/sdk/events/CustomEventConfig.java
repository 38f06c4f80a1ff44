/*
 * Builds a config from a JSON object holding "pixel", "class" and "parameter" values, and returns
 * null instead of throwing when any of them is missing.
 */
package com.bravotra.sdk.events;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomEventConfig {
    public String pixel;
    public String className;
    public String parameter;

    public static CustomEventConfig parse(JSONObject config) {

        CustomEventConfig result = new CustomEventConfig();

        try {
            result.pixel = config.getString("pixel");
            result.className = config.getString("class");
            result.parameter = config.getString("parameter");
        } catch (JSONException e) {
            return null;
        }

        return result;
    }
}
