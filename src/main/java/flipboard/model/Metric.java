package flipboard.model;

/**
 * One figure of a profile or section (followers, articles, magazines...): its type, the label to
 * show, the raw count and the count as text.
 */
public class Metric {
    public String type;
    public String displayName;
    public int raw;
    public String value;

    public Metric() {
    }

    public Metric(String type, String displayName, int raw, String value) {
        this.type = type;
        this.displayName = displayName;
        this.raw = raw;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getRaw() {
        return raw;
    }

    public String getValue() {
        return value;
    }
}
