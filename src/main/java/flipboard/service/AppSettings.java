/*
 * Holds the remote configuration in static volatile fields that start as defaults and are replaced
 * whole when a /config bundle arrives. Readers call ensureLoaded, which starts a fetch through
 * refresh unless the configuration is already loaded or a fetch is in flight. refresh passes the
 * bundle to apply, then marks the configuration loaded and posts each queued whenLoaded action to
 * the main thread. A failed fetch clears loading, so the next read tries again.
 */
package flipboard.service;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import flipboard.model.ConfigService;

/**
 * The app's remote configuration: loaded from the content server's /config at start (and on
 * refresh), with working defaults until then.
 */
public class AppSettings {
    private static final Gson GSON = new Gson();

    /** What /config answers. */
    public static class ConfigBundle {
        public AppConfig app;
        public MagazineConfig magazine;
        /** Per service (by name): its display config and its device whitelist. */
        public Map<String, JsonObject> services;
        public List<Edition> editions;
    }

    /**
     * apply replaces this reference rather than changing the object, so a caller holding the old
     * config keeps a consistent one.
     */
    public static volatile AppConfig instance = new AppConfig();
    private static volatile MagazineConfig magazine = new MagazineConfig();
    private static volatile Map<String, JsonObject> services = new HashMap<>();
    private static volatile List<Edition> editions = Collections.emptyList();
    /**
     * True once the URLs of the current config are absolute. getConfig resolves the defaults' URLs
     * only after a server URL exists, and apply sets this too.
     */
    private static volatile boolean resolved;
    private static volatile boolean loaded;
    private static volatile boolean loading;
    /** What waits for the configuration (whenLoaded). */
    private static final List<Runnable> whenLoaded = new ArrayList<>();

    public static AppConfig getConfig() {
        ensureLoaded();
        AppConfig config = instance;
        // The volatile check skips the lock in the usual case. The second check inside the lock
        // stops two threads from resolving the same defaults twice. apply shares this lock as a
        // static synchronized method.
        if (!resolved && FlapServer.baseUrl() != null) {
            synchronized (AppSettings.class) {
                if (!resolved) {
                    config.resolveUrls();
                    magazine.defaultMagazineImageURLString = FlapClient.resolveOrNull(magazine.defaultMagazineImageURLString);
                    resolved = true;
                }
            }
        }
        return config;
    }

    public static AppConfig config() {
        return getConfig();
    }

    public static AppConfig current() {
        return getConfig();
    }

    public static AppConfig get() {
        return getConfig();
    }

    static MagazineConfig magazineConfig() {
        getConfig();
        return magazine;
    }

    /** Loads the configuration from the server; the defaults stay when it can't be had. */
    public static void refresh() {
        if (FlapServer.baseUrl() == null || FlipboardManager.instance == null) {
            return;
        }
        // This is set before the request, so ensureLoaded calls made while it runs don't start a
        // second fetch.
        loading = true;
        FlipboardManager.instance.getFlapClient().config().subscribe(
                bundle -> {
                    apply(bundle);
                    List<Runnable> waiting;
                    // loaded is set and the queue copied under the lock that whenLoaded uses. An
                    // action added at the same time is either copied here or sees loaded and runs
                    // directly.
                    synchronized (whenLoaded) {
                        loaded = true;
                        waiting = new ArrayList<>(whenLoaded);
                        whenLoaded.clear();
                    }
                    loading = false;
                    for (Runnable action : waiting) {
                        FlipboardManager.instance.postOnMainThread(action);
                    }
                },
                error -> {
                    // The defaults remain and loaded stays false, so the next ensureLoaded starts
                    // a new fetch.
                    loading = false;
                    FlipboardManager.log("config not loaded: " + error);
                });
    }

    /** Runs the action on the main thread once the configuration is loaded (soon, if it is). */
    public static void whenLoaded(Runnable action) {
        synchronized (whenLoaded) {
            if (!loaded) {
                whenLoaded.add(action);
                ensureLoaded();
                return;
            }
        }
        FlipboardManager.instance.runOnMainThread(action);
    }

    /** Starts loading the configuration unless it is loaded or on its way. */
    static void ensureLoaded() {
        if (!loaded && !loading) {
            refresh();
        }
    }

    /**
     * Each part replaces the current one only when the bundle has it, so a bundle without editions
     * keeps the old list. URLs are resolved before an object is published, and EditionManager
     * re-emits the current edition, whose name may have changed.
     */
    static synchronized void apply(ConfigBundle bundle) {
        if (bundle.app != null) {
            bundle.app.resolveUrls();
            instance = bundle.app;
        }
        if (bundle.magazine != null) {
            bundle.magazine.defaultMagazineImageURLString = FlapClient.resolveOrNull(bundle.magazine.defaultMagazineImageURLString);
            magazine = bundle.magazine;
        }
        if (bundle.services != null) {
            services = new HashMap<>(bundle.services);
        }
        if (bundle.editions != null) {
            editions = bundle.editions;
        }
        resolved = true;
        EditionManager.INSTANCE.configChanged();
    }

    /** The display config of a service; an empty one for a service the server doesn't name. */
    static ConfigService configService(String service) {
        ensureLoaded();
        JsonObject json = service != null ? services.get(service) : null;
        // An unknown or null service parses an empty object, giving a ConfigService with its field
        // defaults rather than null.
        return GSON.fromJson(json != null ? json : new JsonObject(), ConfigService.class);
    }

    static Map<String, ServiceConfig> serviceConfigs() {
        ensureLoaded();
        Map<String, ServiceConfig> result = new HashMap<>();
        // A new ServiceConfig is parsed for every entry on each call.
        for (Map.Entry<String, JsonObject> entry : services.entrySet()) {
            result.put(entry.getKey(), GSON.fromJson(entry.getValue(), ServiceConfig.class));
        }
        return result;
    }

    static boolean serviceRequiresSignIn(String service) {
        // This does not call ensureLoaded; before loading it reads the defaults' list.
        return instance.signInRequiredServices != null && instance.signInRequiredServices.contains(service);
    }

    static List<Edition> editions() {
        ensureLoaded();
        return editions;
    }
}
