package flipboard.model;

/**
 * A service the app can connect to (Flipboard, a social network...), as the app's configuration
 * describes it: its name, icon, and how its locked tile looks in the table of contents.
 */
public class ConfigService {
    public String id;
    public String name;
    public String icon64URL;
    /** The tile colour of a locked section, hex without '#', e.g. "3b5998". */
    public String tocServiceTileColor;
    /** The text of a locked section's tile, e.g. "Sign in to Tumblr". */
    public String signInText;

    public String getIcon64URL() {
        return icon64URL;
    }

    public String getTocServiceTileColor() {
        return tocServiceTileColor;
    }

    /** The sign-in line of this service's locked tile, or null to use the generic one. */
    public String tocSignInText() {
        return signInText != null && !signInText.isEmpty() ? signInText : null;
    }
}
