package flipboard.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * A named log channel that can be switched on and off at run time (the developer settings list
 * every channel). The root channel is on; named channels start off.
 */
public class AppLogger {
    /** The tag every line is written under; a named channel adds ": name". */
    public static final String baseTag = "flipboard";
    public static final String tag = baseTag;

    private static final Map<String, AppLogger> loggers = new TreeMap<>();

    /** The root channel, under all its names. */
    public static final AppLogger ROOT = new AppLogger("main", true);
    public static final AppLogger main = ROOT;
    public static final AppLogger MAIN = ROOT;
    public static final AppLogger DEFAULT = ROOT;
    public static final AppLogger defaultLogger = ROOT;
    public static final AppLogger defaultLog = ROOT;

    private final String name;
    private volatile boolean enabled;

    private AppLogger(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
        synchronized (loggers) {
            loggers.put(name, this);
        }
    }

    /** The channel of this name, created (switched off) the first time. */
    public static AppLogger create(String name) {
        return getLogger(name);
    }

    /** A channel below parent; its name is "parent/name" unless the parent is the root. */
    public static AppLogger createChild(AppLogger parent, String name) {
        String fullName = parent == ROOT ? name : parent.name + "/" + name;
        synchronized (loggers) {
            AppLogger logger = loggers.get(fullName);
            return logger != null ? logger : new AppLogger(fullName, false);
        }
    }

    public static AppLogger getDefault() {
        return ROOT;
    }

    /** The names of all channels, sorted. */
    public static Iterable<String> getLogNames() {
        synchronized (loggers) {
            return new ArrayList<>(loggers.keySet());
        }
    }

    public static AppLogger getLogger(String name) {
        synchronized (loggers) {
            AppLogger logger = loggers.get(name);
            return logger != null ? logger : new AppLogger(name, false);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Lines are written only while the channel is on. */
    public boolean isLoggable() {
        return enabled;
    }

    public String getName() {
        return name;
    }

    public String name() {
        return name;
    }

    /** The tag this channel writes under: the base tag alone for the root. */
    public String getTag() {
        return this == ROOT ? baseTag : baseTag + ": " + name;
    }

    public String tag() {
        return getTag();
    }

    /** Writes a String.format line at debug level while the channel is on. */
    public void debug(String format, Object... args) {
        if (enabled) {
            Log.d(getTag(), args.length == 0 ? format : String.format(Locale.US, format, args));
        }
    }

    /** Warnings are written whether or not the channel is on. */
    public void warning(String message) {
        Log.w(getTag(), message);
    }

    public void logException(Throwable throwable) {
        Log.e(getTag(), String.valueOf(throwable.getMessage()), throwable);
    }
}
