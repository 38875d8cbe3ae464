package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's core, one per process: the application context, the current user and the client of
 * the content server.
 */
public class FlipboardManager {
    public static FlipboardManager instance;

    private final Context appContext;
    private final FlapClient flapClient = new FlapClient();
    private User user;

    public FlipboardManager(Context appContext) {
        this.appContext = appContext;
        instance = this;
        user = new User(SharedPrefs.getUserPrefs().getString("uid", "0"));
    }

    public static FlipboardManager getInstance() {
        return instance;
    }

    public Context getAppContext() {
        return appContext;
    }

    public Context appContext() {
        return appContext;
    }

    public SharedPreferences getSharedPreferences() {
        return SharedPrefs.getAppPrefs();
    }

    public User getUser() {
        return user;
    }

    public User user() {
        return user;
    }

    public User currentUser() {
        return user;
    }

    public FlapClient getFlapClient() {
        return flapClient;
    }
}
