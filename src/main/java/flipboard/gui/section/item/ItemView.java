package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows one feed item in a section. Besides the item and the view itself, each
 * implementer overrides the slots it needs; several slots are known under more than one name, and
 * each name passes on to the next one, so a call under any name reaches the implementer's override.
 */
public interface ItemView {

    FeedItem getItem();

    View getView();

    // Binding: bind -> setItem -> bindSection.

    default void bind(Section parentSection, Section section, FeedItem item) {
        setItem(parentSection, section, item);
    }

    default void setItem(Section parentSection, Section section, FeedItem item) {
        bindSection(parentSection, section, item);
    }

    default void bindSection(Section parentSection, Section section, FeedItem item) {
    }

    // The click listener of the child at an index: setStoryClickListener -> setActionClickListener
    // -> setClickListener -> setItemClickListener -> setOnClickListenerAt -> setOnItemClickListener.

    default void setStoryClickListener(int index, View.OnClickListener listener) {
        setActionClickListener(index, listener);
    }

    default void setActionClickListener(int index, View.OnClickListener listener) {
        setClickListener(index, listener);
    }

    default void setClickListener(int index, View.OnClickListener listener) {
        setItemClickListener(index, listener);
    }

    default void setItemClickListener(int index, View.OnClickListener listener) {
        setOnClickListenerAt(index, listener);
    }

    default void setOnClickListenerAt(int index, View.OnClickListener listener) {
        setOnItemClickListener(index, listener);
    }

    default void setOnItemClickListener(int index, View.OnClickListener listener) {
    }

    // Whether the child at an index takes part in actions: hasActionAt -> isCardAt -> canDismiss
    // -> isSwipeEnabled -> isSelectable.

    default boolean hasActionAt(int index) {
        return isCardAt(index);
    }

    default boolean isCardAt(int index) {
        return canDismiss(index);
    }

    default boolean canDismiss(int index) {
        return isSwipeEnabled(index);
    }

    default boolean isSwipeEnabled(int index) {
        return isSelectable(index);
    }

    default boolean isSelectable(int index) {
        return false;
    }

    // Layout flags of the whole view: isCollapsible -> isFullBleed -> isSelectable ->
    // isSwipeDisabled -> isExpanded.

    default boolean isCollapsible() {
        return isFullBleed();
    }

    default boolean isFullBleed() {
        return isSelectable();
    }

    default boolean isSelectable() {
        return isSwipeDisabled();
    }

    default boolean isSwipeDisabled() {
        return isExpanded();
    }

    default boolean isExpanded() {
        return false;
    }

    // A vertical offset in pixels (e.g. a header's height) the content keeps clear of; true when
    // the view applied it: isHeaderHidden -> setTopOffset -> setPosition.

    default boolean isHeaderHidden(int offset) {
        return setTopOffset(offset);
    }

    default boolean setTopOffset(int offset) {
        return setPosition(offset);
    }

    default boolean setPosition(int offset) {
        return false;
    }

    /** The action view at an index, or null. */
    default View getActionView(int index) {
        return null;
    }

    default void setItemId(long itemId) {
    }
}
