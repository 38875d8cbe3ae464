package flipboard.model;

/**
 * How a sidebar group asks to be drawn, e.g. "sidebar", "tabs", "pageboxCarousel".
 */
public class RenderHint {
    public String type;

    public String getType() {
        return type;
    }
}
