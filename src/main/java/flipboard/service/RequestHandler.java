package flipboard.service;

import java.util.Map;

/**
 * Requests to the content server that answer through a callback rather than a stream: creating a
 * magazine.
 */
public class RequestHandler {

    /** The outcome of a magazine request: the server's answer, or its error message. */
    public interface MagazineCallback<T> {
        void onSuccess(T result);

        void onFailure(String message);
    }

    /**
     * Creates a magazine for the user; on success the callback gets the server's answer, whose
     * "magazine" entry is the new magazine.
     */
    public void createMagazine(User user, String title, String description, MagazineVisibility visibility, String category, String link,
                               MagazineCallback<Map<String, Object>> callback) {
        if (user == null || user.isAnonymous()) {
            callback.onFailure("login required");
            return;
        }
        String visibilityName = visibility != null ? visibility.getKey() : MagazineVisibility.publicMagazine.getKey();
        FlipboardManager.instance.getFlapClient().createMagazine(title, description, visibilityName, category, link).subscribe(
                result -> {
                    if (Boolean.TRUE.equals(result.get("success"))) {
                        callback.onSuccess(result);
                    } else {
                        Object message = result.get("errormessage");
                        callback.onFailure(message != null ? message.toString() : "magazine not created");
                    }
                },
                error -> callback.onFailure(error.getMessage()));
    }
}
