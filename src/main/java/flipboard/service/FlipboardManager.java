/*
 * Holds the process-wide core of the app: the application context, the one content-server client
 * with the service objects built on it, and the current user, which sign-in, sign-out and reset
 * replace. The constructor publishes itself in the static instance field first, then restores the
 * user whose uid was last stored, subscribes to board refresh events and refreshes AppSettings.
 * Every change of user goes through setUser, which stores the uid, resets TopicRegistry and posts
 * a UserChangedEvent. The inner classes read the user field at each call, so they follow these
 * changes, and many getters are aliases returning the same object.
 */
package flipboard.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.ui.HttpCache;
import flipboard.activities.FlipboardActivity;
import flipboard.io.TopicRegistry;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.ValidSectionLink;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import okhttp3.OkHttpClient;

/**
 * The app's core, one per process: the application context, the current user, the client of
 * the content server and the services built on it.
 */
public class FlipboardManager {
    /**
     * Log tag of every message written through log().
     */
    private static final String TAG = "flipboard";

    /**
     * Assigned by the constructor, so it is null until a FlipboardManager has been made;
     * getInstance(), appServices() and the classes that reach the core through this field depend
     * on that.
     */
    public static FlipboardManager instance;

    private final Context appContext;
    /**
     * The single content-server client: flap below is built on this same object, and ClientFactory
     * derives its builders from its HTTP client. Field initializers run before the constructor
     * body, so both exist before instance is assigned.
     */
    private final FlapClient flapClient = new FlapClient();
    private final Flap flap = new Flap(flapClient);
    /**
     * Bound to the main looper, so whatever it posts runs on the main thread, whichever thread
     * posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UserService userService = new UserService();
    private final NetworkManager networkManager;
    private final NetworkStatus networkStatus;
    private final NetworkFactory networkFactory = new NetworkFactory();
    private final Accounts accounts = new Accounts();
    private final AccountSections accountSections = new AccountSections();
    private final SectionManager sectionManager = new SectionManager();
    private final TocService tocService = new TocService();
    private final SocialItemCache socialItemCache = new SocialItemCache();
    private final RequestHandler requestHandler = new RequestHandler();
    private final DynamicRules dynamicRules = new DynamicRules();
    private final Analytics analytics = new Analytics();
    /**
     * Replaced only through setUser (sign-in, sign-out, reset); volatile so any thread reading it
     * sees the latest user without locking.
     */
    private volatile User user;
    /**
     * Stored and returned as is; nothing else in this class reads it.
     */
    private volatile int currentPosition;

    /**
     * Builds the core. instance is assigned before the remaining steps, so anything they reach
     * through FlipboardManager.instance finds this object; NetworkStatus keeps a reference to it
     * as well.
     */
    public FlipboardManager(Context appContext) {
        this.appContext = appContext;
        instance = this;
        networkManager = new NetworkManager(appContext);
        networkStatus = new NetworkStatus(this);
        // Restores the last user from the stored uid; with none stored it is the anonymous uid
        // "0", the same uid logout and resetDataAndSettings use.
        user = new User(SharedPrefs.getUserPrefs().getString("uid", "0"));
        // A new or changed board changes the user's sections: load them again.
        UserService.Companion.getEventBus().events()
                .filter(event -> event instanceof BoardRefreshEvent)
                .subscribe(event -> ((BoardRefreshEvent) event).getUser().sync(null, 0));
        // Runs last, once the user and the network objects exist.
        AppSettings.refresh();
    }

    public static FlipboardManager getInstance() {
        return instance;
    }

    /** The services the app's screens share. */
    public static AppServices appServices() {
        // A new wrapper on each call, always around the same userService; since it reads the
        // static instance, it can only be used after the constructor has run.
        return new AppServices(instance.userService);
    }

    // Context

    public Context getAppContext() {
        return appContext;
    }

    public Context appContext() {
        return appContext;
    }

    public Context getContext() {
        return appContext;
    }

    public Resources getResources() {
        return appContext.getResources();
    }

    public Drawable getDrawable(int id) {
        return ContextCompat.getDrawable(appContext, id);
    }

    public SharedPreferences getSharedPreferences() {
        return SharedPrefs.getAppPrefs();
    }

    public SharedPreferences sharedPreferences() {
        return SharedPrefs.getAppPrefs();
    }

    public Locale getLocale() {
        Configuration configuration = appContext.getResources().getConfiguration();
        // Takes the first locale of the resource configuration, e.g. a list of fr_CA then en_US
        // gives fr_CA; an empty list falls back to the JVM default locale.
        return configuration.getLocales().isEmpty() ? Locale.getDefault() : configuration.getLocales().get(0);
    }

    // Typefaces

    public Typeface getTypeface() {
        return Typeface.DEFAULT;
    }

    public Typeface getDefaultTypeface() {
        return Typeface.DEFAULT;
    }

    public Typeface getHeaderTypeface() {
        return Typeface.create(Typeface.SERIF, Typeface.BOLD);
    }

    public Typeface getBoldTypeface() {
        return Typeface.DEFAULT_BOLD;
    }

    public Typeface getAuthorTypeface() {
        return Typeface.create("sans-serif-medium", Typeface.NORMAL);
    }

    public Typeface getCoverTitleTypeface() {
        return Typeface.create(Typeface.SERIF, Typeface.BOLD);
    }

    public Typeface getItemTitleTypeface() {
        return Typeface.create(Typeface.SERIF, Typeface.NORMAL);
    }

    public Typeface getStoryboardTitleTypeface() {
        return Typeface.create("sans-serif-condensed", Typeface.BOLD);
    }

    // Threads

    public void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void postOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Runs now when on the main thread, else posts to it. */
    public void runOnMainThread(Runnable runnable) {
        // Comparing loopers tells whether the caller is on the main thread; there the runnable
        // runs synchronously before this returns, elsewhere it runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void runOnUiThread(Runnable runnable) {
        runOnMainThread(runnable);
    }

    public void runInBackground(Runnable runnable) {
        // Runs on RxJava's io scheduler; the returned Disposable is dropped, so the caller can
        // neither cancel nor wait for the work.
        Schedulers.io().scheduleDirect(runnable);
    }

    // User

    public User getUser() {
        return user;
    }

    public User user() {
        return user;
    }

    public User currentUser() {
        return user;
    }

    public UserService getUserService() {
        return userService;
    }

    public UserService userService() {
        return userService;
    }

    /**
     * Signs in with email and password: on success the signed-in user replaces the current one,
     * their uid is stored, and they are loaded from the server.
     */
    public Observable<User> login(String email, String password) {
        // A 401 from the server becomes a LoginException carrying the server's message, so callers
        // can show it; any other error passes through unchanged.
        return flapClient.login(email, password).onErrorResumeNext((Throwable error) -> {
            if (error instanceof FlapClient.FlapException && ((FlapClient.FlapException) error).getCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return Observable.error(new LoginException(((FlapClient.FlapException) error).getServerMessage()));
            }
            return Observable.error(error);
        }).map(response -> {
            // A response that arrives can still be a failure: success false or no user gives a
            // LoginException with the server's errormessage, or "login failed" when there is none.
            if (!response.getSuccess() || response.getUser() == null) {
                throw new LoginException(response.getErrormessage() != null ? response.getErrormessage() : "login failed");
            }
            // The new user takes the profile from the response before setUser announces it, so
            // UserChangedEvent listeners already see the profile; sync then loads the rest, and
            // the user is emitted after that.
            User loggedIn = new User(response.getUser().getUid());
            loggedIn.applyProfile(response.getUser());
            setUser(loggedIn);
            loggedIn.sync(null, 0);
            return loggedIn;
        });
    }

    /** Signs out: the anonymous user replaces the current one. */
    public void logout() {
        // setUser runs first, so the field already holds the anonymous user when sync is called on
        // it.
        setUser(new User("0"));
        user.sync(null, 0);
    }

    private void setUser(User newUser) {
        // The uid is written first so a restart restores this user; the field is set before the
        // event is posted, so listeners calling getUser() get the new user, and TopicRegistry is
        // reset on every change of user.
        SharedPrefs.getUserPrefs().edit().putString("uid", newUser.uid).apply();
        user = newUser;
        TopicRegistry.INSTANCE.reset();
        UserService.Companion.getEventBus().post(new UserChangedEvent(newUser));
    }

    /** A failed login, with the server's reason. */
    public static class LoginException extends RuntimeException {
        public LoginException(String message) {
            super(message);
        }
    }

    public Accounts getAccounts() {
        return accounts;
    }

    public AccountSections getAccount() {
        return accountSections;
    }

    public SectionManager getSectionManager() {
        return sectionManager;
    }

    public SectionManager getSections() {
        return sectionManager;
    }

    // Network

    public NetworkManager getNetworkManager() {
        return networkManager;
    }

    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }

    public NetworkStatus networkStatus() {
        return networkStatus;
    }

    public NetworkFactory getNetworkFactory() {
        return networkFactory;
    }

    public FlapClient getFlapClient() {
        return flapClient;
    }

    public Flap getFlap() {
        return flap;
    }

    // Flags

    /** The US edition. */
    public boolean isDomesticEdition() {
        // Compares country codes only: a locale of en_US or es_US gives true, en_GB gives false.
        return Locale.US.getCountry().equals(getLocale().getCountry());
    }

    public boolean isFeedEnabled() {
        return !isLimitedMode();
    }

    public boolean isItemSpacingEnabled() {
        // Until the user sets it, defaults to on for tablets and off for phones, as isTablet()
        // decides.
        return SharedPrefs.getAppPrefs().getBoolean("pref_key_item_spacing", isTablet());
    }

    /** The app runs with its reduced feature set (a setting, for low-end devices). */
    public boolean isLimitedMode() {
        return SharedPrefs.getAppPrefs().getBoolean("pref_key_limited_mode", false);
    }

    /** The display mode can't be chosen (automotive screens keep theirs). */
    public boolean isDisplayModeFixed() {
        return isAutomotive();
    }

    public boolean isDebugBuild() {
        // Tests the debuggable bit of the installed application's flags at run time rather than a
        // build constant.
        return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isReleaseAndroid() {
        return !isDebugBuild();
    }

    public boolean isTablet() {
        // The developer settings' "Application Mode Override" forces the phone or tablet layout.
        String mode = SharedPrefs.getAppPrefs().getString("pref_app_mode_override", null);
        // Only the exact values "Phone" and "Tablet" override; null or any other stored value
        // falls through to the screen check.
        if ("Phone".equals(mode) || "Tablet".equals(mode)) {
            return "Tablet".equals(mode);
        }
        // The common sw600dp threshold: a smallest width of 600dp or more counts as a tablet, so
        // 600 gives true and 411 gives false.
        return appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public boolean isAutomotive() {
        return appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE);
    }

    public boolean isFlipEnabled() {
        // Flipping needs both a user who isn't read-only and the full feature set; either
        // condition alone turns it off.
        return !user.isReadOnly() && !isLimitedMode();
    }

    /** The device can run the app as it is (Android 7 or newer). */
    public boolean hasCompatibleSetup() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /** The service's sections show only to users signed in to it. */
    public boolean requiresSignIn(String service) {
        // False for null, for the "flipboard" service itself and for a service without
        // configuration; only for the rest does AppSettings decide.
        return service != null && !"flipboard".equals(service) && configServiceFor(service) != null
                && AppSettings.serviceRequiresSignIn(service);
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int position) {
        currentPosition = position;
    }

    // Build and diagnostics

    public String versionName() {
        return buildInfo().versionName();
    }

    public long buildNumber() {
        return buildInfo().versionCode;
    }

    public BuildInfo buildInfo() {
        try {
            // Version name and long version code of the installed package; if the package can't be
            // found, the result has a null name and code 0.
            PackageInfo info = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            return new BuildInfo(info.versionName, info.getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            return new BuildInfo(null, 0);
        }
    }

    public String systemInfo() {
        return "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + "), "
                + Build.MANUFACTURER + " " + Build.MODEL + ", locale " + getLocale();
    }

    public String displayInfo() {
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels + " px, density " + metrics.density
                + (isTablet() ? ", tablet" : ", phone");
    }

    public String crashInfo() {
        Runtime runtime = Runtime.getRuntime();
        // Memory figures are bytes divided by 1024 with integer division, e.g. 3,000,000 bytes
        // used shows as 2929 KiB; the network part asks the system at call time.
        return "memory used " + (runtime.totalMemory() - runtime.freeMemory()) / 1024 + " KiB of "
                + runtime.maxMemory() / 1024 + " KiB, threads " + Thread.activeCount()
                + ", network " + (networkManager.isOffline() ? "offline" : "online");
    }

    /** The app's version. */
    public static class BuildInfo {
        private final String versionName;
        public final long versionCode;

        BuildInfo(String versionName, long versionCode) {
            this.versionName = versionName;
            this.versionCode = versionCode;
        }

        public String versionName() {
            return versionName;
        }
    }

    // Other services

    /**
     * Clears the app's settings, the user's data and the content cache (keeping the server
     * address), signs out and starts the app again.
     */
    public void resetDataAndSettings(Activity activity) {
        HttpCache.clearCache();
        // The server address is read before the clear so it can be written back.
        String server = FlapServer.baseUrl();
        // In one editor commit, clear() takes effect before the puts whatever the call order, so
        // the saved address survives the clear.
        SharedPrefs.getAppPrefs().edit().clear().putString(FlapServer.PREF_KEY, server).apply();
        SharedPrefs.getUserPrefs().edit().clear().apply();
        // The anonymous user replaces the current one; setUser stores uid "0" into the user prefs
        // that were just cleared.
        setUser(new User("0"));
        Intent restart = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        if (restart != null) {
            // CLEAR_TASK together with NEW_TASK drops the activities of the current task, so the
            // app starts again from its launcher screen.
            restart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(restart);
        }
        // The activity finishes even when the package has no launch intent, and in that case
        // nothing restarts the app.
        activity.finish();
    }

    /** Asks the server for a new briefing token for the user and stores it. */
    public void refreshBriefingToken(User forUser, Object unused) {
        flapClient.refreshBriefingToken(forUser.uid).subscribe(
                result -> {
                    // The token is stored only when the server reports success with a non-null
                    // value; a failed request is only logged and leaves any earlier token in
                    // place.
                    if (result.success && result.result != null) {
                        SharedPrefs.getUserPrefs().edit().putString("briefing_token", result.result).apply();
                    }
                },
                error -> log("briefing token refresh failed: " + error));
    }

    /** After delayMillis, loads the user's account again, then calls back on the main thread. */
    public void scheduleAccountCheck(long delayMillis, Function0<Unit> callback) {
        // Keeps the user of this moment, so a sign-in or sign-out during the delay doesn't move
        // the wait to another user.
        User current = user;
        // Subscribes before sync starts, so the first message after SYNC_STARTED can't be missed;
        // take(1) ends the wait at the first other message, whatever its outcome, and an error on
        // the bus calls back too, so the callback runs at most once.
        current.syncStateBus.events()
                .filter(message -> message != User.Message.SYNC_STARTED)
                .take(1)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> callback.invoke(), error -> callback.invoke());
        // delayMillis goes straight to sync, which applies the delay.
        current.sync(null, delayMillis);
    }

    /** Loads the commentary (profile metrics) of items by their activity ids. */
    public void fetchCommentary(List<String> activityIds, Function1<CommentaryResult, Unit> callback) {
        // Sends a copy of the ids; results go to the callback, while failures are only logged and
        // the callback is not called.
        flapClient.commentary(new ArrayList<>(activityIds)).subscribe(
                callback::invoke,
                error -> log("commentary failed: " + error));
    }

    public TocService getTocService() {
        return tocService;
    }

    public SocialItemCache getSocialItemCache() {
        return socialItemCache;
    }

    public RequestHandler getRequestHandler() {
        return requestHandler;
    }

    public DynamicRules getDynamicRules() {
        return dynamicRules;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    /** The configuration of a service (its icon, tile colour, sign-in text). */
    public ConfigService configServiceFor(String service) {
        return AppSettings.configService(service);
    }

    public ConfigService getConfigService(String service) {
        return configServiceFor(service);
    }

    /**
     * Writes at warning level under the "flipboard" tag.
     */
    static void log(String message) {
        Log.w(TAG, message);
    }

    static Bundle bundleOf(String... keysAndValues) {
        Bundle bundle = new Bundle();
        // Reads pairs while a value follows its key: ("a", "1", "b") gives just a=1 and drops the
        // trailing key; an empty array gives an empty Bundle.
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return bundle;
    }

    // Small views of the core that callers reach by name

    /** The services shared by the screens (FlipboardManager.appServices()). */
    public static class AppServices {
        private final UserService userService;

        AppServices(UserService userService) {
            this.userService = userService;
        }

        public UserService getUserService() {
            return userService;
        }
    }

    /** The current user's accounts. */
    public class Accounts {
        public Account getAccount(String service) {
            // Reads the user field at call time, so after a sign-in it answers for the new user.
            return user.getAccount(service);
        }

        /** Takes the accounts the server reported after a change (e.g. of email). */
        public void updateServices(Object myServices) {
            // A null value from the server leaves the accounts as they are.
            if (myServices == null) {
                return;
            }
            // Round-trips through JSON to turn whatever object the server sent into typed Account
            // objects.
            Account[] updated = flipboard.json.JsonMapper.fromJson(flipboard.json.JsonMapper.toJson(myServices), Account[].class);
            List<Account> list = new ArrayList<>();
            for (Account account : updated) {
                // An entry without a service counts as the "flipboard" account, and one without
                // userService gets one built from its email with false.
                if (account.service == null) {
                    account.service = "flipboard";
                }
                if (account.userService == null) {
                    account.userService = new AccountUserService(account.email, false);
                }
                list.add(account);
            }
            // Replaces the user's whole account list with the converted entries.
            user.setAccounts(list);
        }
    }

    /** Sections reached through links in items. */
    public class AccountSections {
        public Section getSectionForLink(FeedSectionLink link) {
            return user.getSectionFromLink(link);
        }
    }

    /** The sections the app knows: the user's, and those on the home carousel. */
    public class SectionManager {
        public Section getSectionByLink(ValidSectionLink link) {
            return user.getSectionByLink(link);
        }

        /** A known section (followed, or on or hidden from the home carousel), or null. */
        public Section getSectionByRemoteId(String remoteId) {
            Section followed = user.findSection(remoteId);
            // Followed sections win; only an id the user doesn't follow is looked up in
            // TopicRegistry, and null comes back when neither knows it.
            return followed != null ? followed : TopicRegistry.INSTANCE.findKnownSection(remoteId);
        }
    }

    /** Makes the HTTP clients of the app's other network users, sharing the content client's pool. */
    public class NetworkFactory {
        public final ClientFactory clientFactory = new ClientFactory();

        public ClientFactory getClientFactory() {
            return clientFactory;
        }
    }

    public class ClientFactory {
        public OkHttpClient.Builder newClientBuilder() {
            // OkHttp's newBuilder() shares the content client's connection pool and dispatcher;
            // settings changed on the builder apply only to the client built from it.
            return flapClient.getHttp().newBuilder();
        }
    }

    /** Posted on the service event bus when another user signs in (or out). */
    public static class UserChangedEvent extends ServiceEvent {
        private final User user;

        public UserChangedEvent(User user) {
            this.user = user;
        }

        public User getUser() {
            return user;
        }
    }
}
