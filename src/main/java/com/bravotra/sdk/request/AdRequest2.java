package com.bravotra.sdk.request;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;

import com.bravotra.sdk.consent.GdprSettings;
import com.bravotra.sdk.consent.VendorConsentParser;
import com.bravotra.sdk.util.DeviceInfo;
import com.bravotra.sdk.util.DisplayUtils;
import com.bravotra.sdk.util.TimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The parameters of an ad request, sent as the tag URL's query or as the JSON that fetchAd takes.
 */
public class AdRequest2 {
    // where the SDK's scripts are served; the property points runs at another host
    private static final String RESOURCE_URL = "https://sdk.tag-host.example/dist/";

    private final HashMap<String, String> params;
    private Context context;
    private boolean secure;

    public AdRequest2() {
        this(new HashMap<String, String>());
    }

    public AdRequest2(HashMap<String, String> params) {
        this.params = params;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void init(int width, int height, String placementId, String adapter) {
        params.put("placement_id", placementId);
        params.put("width", String.valueOf(width));
        params.put("height", String.valueOf(height));
        params.put("adapter", adapter);
    }

    /**
     * Adds the device and app parameters that the SDK's own classes give.
     */
    public void prepare(Context context) {
        DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        params.put("device_id", deviceInfo.getDeviceId());
        params.put("bundle", deviceInfo.getPackageName());
        params.put("gdpr", GdprSettings.getSubjectToGdpr(context));
        params.put("gdpr_consent", new VendorConsentParser(context).toString());
        params.put("timezone", String.valueOf(TimeUtils.timezoneOffsetHours()));
        params.put("timestamp", TimeUtils.currentTimestamp());
        Point screen = DisplayUtils.getScreenSize(context);
        params.put("screen_width", String.valueOf(screen.x));
        params.put("screen_height", String.valueOf(screen.y));
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void addParams(Map<String, String> more) {
        params.putAll(more);
    }

    public String buildUrl(String tagUrl) {
        Uri.Builder builder = Uri.parse(tagUrl).buildUpon();
        if (secure) builder.scheme("https");
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    public JSONObject toJson() {
        return new JSONObject(params);
    }

    public String getResourceUrl(String name) {
        return System.getProperty("bravotra.resource.url", RESOURCE_URL) + name;
    }
}
