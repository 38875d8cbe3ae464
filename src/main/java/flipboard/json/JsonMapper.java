package flipboard.json;

import com.google.gson.Gson;

/**
 * Turns the app's models into JSON and back, as the content server speaks it.
 */
public class JsonMapper {
    private static final Gson GSON = new Gson();

    public static String toJson(Object value) {
        return GSON.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
