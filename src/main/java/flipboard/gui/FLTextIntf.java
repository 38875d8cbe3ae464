package flipboard.gui;

/**
 * A view that shows a piece of text, whatever its class.
 */
public interface FLTextIntf {
    void setText(CharSequence text);
}
