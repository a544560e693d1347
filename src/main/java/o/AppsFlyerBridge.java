/*
 * Forwards events logged by page JavaScript to AppsFlyer. logEvent turns the JSON text in values
 * into a map and passes it, with the event name, to the shared AppsFlyerLib instance.
 */
package o;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.appsflyer.AppsFlyerLib;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The page logs its events to AppsFlyer through this bridge (AfBridge). */
public class AppsFlyerBridge {

    private final Context context;

    public AppsFlyerBridge(Context context) {
        this.context = context;
    }

    /** values: a JSON object of the event's values, or empty. */
    @JavascriptInterface
    public void logEvent(String name, String values) throws JSONException {
        // A null or empty values string gives an empty map, so the event is still logged, with no
        // values; malformed JSON throws JSONException out to the caller.
        Map<String, Object> map = new HashMap<>();
        if (values != null && !values.isEmpty()) {
            JSONObject json = new JSONObject(values);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // json.get keeps each value's JSON type, e.g. {"uid":"7"} puts uid -> "7" as a
                // String.
                map.put(key, json.get(key));
            }
        }
        AppsFlyerLib.getInstance().logEvent(context, name, map);
    }
}
