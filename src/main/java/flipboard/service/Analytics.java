package flipboard.service;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's event log in the shape of Firebase Analytics: each named event with its data is sent
 * to the content server's usage endpoint.
 */
public class Analytics {
    public void logEvent(String name, Bundle params) {
        Map<String, Object> data = new HashMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                data.put(key, value != null ? value.toString() : null);
            }
        }
        FlipboardManager manager = FlipboardManager.instance;
        if (manager == null || FlapServer.baseUrl() == null) {
            return;
        }
        manager.getFlapClient().submitUsage(name, data).subscribe(
                result -> { },
                error -> FlipboardManager.log("analytics event " + name + " not sent: " + error));
    }
}
