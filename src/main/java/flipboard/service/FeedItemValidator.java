/*
 * Checks whether a feed item is well formed for its kind, logs each bad item and can report it to
 * CrashLogger with its JSON. It also holds static counters for preloaded data use, which
 * reportPreloadUsage flushes as usage events. isValid calls validate with reporting on. validate
 * walks an ordered chain of per-kind checks and recurses through isValid for wrapped, ad, activity
 * and group children. The six atomic counters are shared static state: each count/items pair is
 * read and zeroed only when it is flushed. Small helpers unwrap activity items, tag urls for
 * phones and collect topic ids.
 */
package flipboard.service;

import flipboard.json.JsonMapper;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AppLogger;

import util.MapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import app.ui.CrashLogger;

/**
 * Helpers for validating {@link FeedItem}s and reporting preloaded data usage.
 */
public class FeedItemValidator {
    // content item types
    public static final List<String> ITEM_TYPES = MapUtil.listOf(new String[]{"post", "status", "image", "video",
            "album", "audio", "section", "sectionCover"});

    // page box item types
    public static final List<String> PAGEBOX_TYPES = MapUtil.listOf(new String[]{"pageboxList", "pageboxGrid",
            "pageboxAddService", "pageboxCreateAccount", "pageboxFindFriends", "pageboxCarousel",
            "pageboxCompleteProfile"});

    /**
     * Magazine preload counters: number of views and total items, both zeroed by
     * reportPreloadUsage and reported with display style "magazine".
     */
    public static final AtomicInteger magazinePreloadCount = new AtomicInteger();
    public static final AtomicLong    magazinePreloadItems = new AtomicLong();

    /**
     * General preload counters, reported under the same action as the magazine pair but with a
     * null display style.
     */
    public static final AtomicInteger preloadCount = new AtomicInteger();
    public static final AtomicLong    preloadItems = new AtomicLong();

    /**
     * Share counters, reported under the share_image_data action rather than use_preloaded_data.
     */
    public static final AtomicInteger sharePreloadCount = new AtomicInteger();
    public static final AtomicLong    sharePreloadItems = new AtomicLong();

    /**
     * If an activity item wraps an existing FeedItem, return the wrapped item.
     * If the given item is null, null is returned.
     * Otherwise the given item is returned unchanged.
     */
    public static FeedItem unwrapActivityItem(FeedItem item) {
        // Only one level is unwrapped, so a refersTo that is itself an activity item is returned
        // as is, and a null refersTo yields null.
        if (item != null && item.isActivityItem()) {
            item = item.getRefersTo();
        }
        return item;
    }

    /**
     * If the device is not a tablet, append the phone form factor to the url unless it is already there.
     */
    public static String appendPhoneFormFactor(final String url) {
        // On a phone the parameter is appended with '&', so the url is expected to already carry a
        // query string. A null url throws NullPointerException at contains only when the device is
        // not a tablet, because isTablet short-circuits the check.
        if (!FlipboardManager.getInstance().isTablet() &&
                !url.contains("&formFactor=phone")) {
            return url + "&formFactor=phone";
        }

        return url;
    }

    /**
     * Collects the remote ids of links whose type is topic, in link order. It returns null when
     * the item or its links are null, but an empty list when links exist and none are topics; 30
     * is only the initial capacity.
     */
    public static List<String> getTopicRemoteIds(FeedItem feedItem) {
        if (feedItem != null && feedItem.getSectionLinks() != null) {
            List<String> topicIds = new ArrayList<>(30);
            for (FeedSectionLink link : feedItem.getSectionLinks()) {
                if (link.isType("topic")) {
                    topicIds.add(link.remoteid);
                }
            }
            return topicIds;
        }
        return null;
    }

    /**
     * @return true if the given item's original is valid
     */
    private static boolean hasValidOriginal(FeedItem item) {
        // If findOriginal returns the item itself there is no separate original, so this returns
        // false, which also keeps isValid from recursing into the same item forever.
        FeedItem original = item.findOriginal();
        return original != item && isValid(original);
    }

    /**
     * @return true if the given item is valid
     */
    public static boolean isValid(FeedItem item) {
        // Reporting is always on here, so each invalid item, including children checked
        // recursively, is sent to CrashLogger as a non-fatal with its JSON.
        return validate(item, true);
    }

    /**
     * Only the first branch whose whole condition holds runs. An item of a kind that passes its
     * own check falls through to later branches, so a valid status whose sub items contain null
     * still fails as null_child_item. Every failing branch ends at return false, and only the
     * final else returns true, except the group branch, which returns its own result.
     */
    private static boolean validate(FeedItem item, boolean report) {
        if (item == null) {
            return false;
        }

        // A status is empty only if it has no plain text, no urls and no valid distinct original;
        // any one of these lets it pass this check.
        if (item.isStatus() &&
                item.getPlainText() == null &&
                (item.getUrls() == null || item.getUrls().isEmpty()) &&
                !hasValidOriginal(item)) {
            AppLogger.defaultLog.warning("Got empty status update");
            if (report) {
                CrashLogger.logNonFatal(new IllegalArgumentException("empty_status"), JsonMapper.toJson(item));
            }
        } else if (item.isPost() &&
                (item.getStrippedTitle() == null || item.getStrippedTitle().isEmpty()) &&
                (item.getStrippedExcerptText() == null || item.getStrippedExcerptText().isEmpty())) {
            // A post fails only when both the stripped title and the stripped excerpt are null or
            // empty; either one alone is enough.
            AppLogger.defaultLog.warning("Got invalid post item");
            if (report) {
                CrashLogger.logNonFatal(new IllegalArgumentException("invalid_post_item"), JsonMapper.toJson(item));
            }
        } else if (item.isImage() && item.getAvailableImage() == null) {
            AppLogger.defaultLog.warning("Got empty image");
            if (report) {
                CrashLogger.logNonFatal(new IllegalArgumentException("empty_image"), JsonMapper.toJson(item));
            }
        } else if (item.isVideo() &&
                item.getCustomizerVideoUrl() == null &&
                item.getAvailableImage() == null) {
            AppLogger.defaultLog.warning("Got invalid video");
            if (report) {
                CrashLogger.logNonFatal(new IllegalArgumentException("invalid_video"), JsonMapper.toJson(item));
            }
        } else if (item.isSection() && item.getDetailSectionLink() == null) {
            AppLogger.defaultLog.warning("Got invalid section link");
            if (report) {
                CrashLogger.logNonFatal(new IllegalArgumentException("empty_section_link"), JsonMapper.toJson(item));
            }
        } else if (item.isNativeAd() && !isValid(item.getRefersTo())) {
            AppLogger.defaultLog.warning("Got invalid native ad");
        } else if (item.isSectionCover() && !isValidSectionCover(item)) {
            if (report) {
                CrashLogger.logNonFatal(new IllegalArgumentException("invalid_section_cover_item"), JsonMapper.toJson(item));
            }
            AppLogger.defaultLog.warning("Got invalid section cover item");
        } else if (item.isActivityItem() && !isValid(item.getRefersTo())) {
            if (report) {
                CrashLogger.logNonFatal(new IllegalArgumentException("invalid_activity_item"), JsonMapper.toJson(item));
            }
            AppLogger.defaultLog.warning("Got invalid activity item");
        } else if (item.isAlbum() && (item.getItems() == null || item.getItems().isEmpty())) {
            if (report) {
                CrashLogger.logNonFatal(new IllegalArgumentException("invalid_album_item"), JsonMapper.toJson(item));
            }
            AppLogger.defaultLog.warning("Got invalid album item");
        } else if ((item.isGroup())) {
            // A group needs a non-empty child list in which no child is a group, so nesting is one
            // level deep, and every child passes isValid.
            boolean isValidFranchise = !(item.getItems() == null || item.getItems().isEmpty());
            if (isValidFranchise) {
                for (FeedItem childItem : item.getItems()) {
                    // A null child is not a group; isValid then counts it as invalid.
                    if (childItem != null && childItem.isGroup()) {
                        isValidFranchise = false;
                        AppLogger.defaultLog.warning("Got group item within group item");
                        break;
                    }
                    // Using &= instead of breaking keeps checking the remaining children after a
                    // failure, so each invalid child is still logged and reported by its own
                    // isValid call. For example, children [valid post, empty image] give true then
                    // false.
                    isValidFranchise &= isValid(childItem);
                }
            }
            // Unlike the other branches, an invalid group is logged only when reporting is on.
            if (!isValidFranchise && report) {
                CrashLogger.logNonFatal(new IllegalArgumentException("invalid_franchise_item"), JsonMapper.toJson(item));
                AppLogger.defaultLog.warning("Got invalid franchise item");
            }
            return isValidFranchise;
        } else if (item.getItems() != null && item.getItems().contains(null)) {
            if (report) {
                CrashLogger.logNonFatal(new IllegalArgumentException("null_child_item"), JsonMapper.toJson(item));
            }
            AppLogger.defaultLog.warning("Got item with sub items containing null");
        } else if (item.isActivityItem() && item.getRefersTo() == null) {
            if (report) {
                CrashLogger.logNonFatal(new IllegalArgumentException("activity_item_null_refersTo"), JsonMapper.toJson(item));
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * @return true if the given item is a valid section cover
     */
    private static boolean isValidSectionCover(FeedItem item) {
        // Requires the item to be a section cover whose section and section remoteid are both
        // non-null.
        boolean isValidSectionCover = item.isSectionCover();
        isValidSectionCover &= item.getSection() != null && item.getSection().remoteid != null;
        return isValidSectionCover;
    }

    /**
     * The count is read and zeroed first. If it was zero, nothing is submitted and numberItems is
     * left as it was. Otherwise items is zeroed too and both are put into a general-category
     * event: count 3 and items 42 give view_count 3 and number_items 42, leaving both counters at
     * 0.
     */
    private static void submitPreloadUsage(UsageEvent.EventAction action,
                                           AtomicInteger count,
                                           AtomicLong numberItems, String displayStyle) {
        int countValue = count.getAndSet(0);
        if (countValue > 0) {
            UsageEvent event = UsageEvent.create(action, UsageEvent.EventCategory.general);
            event.set(UsageEvent.CommonEventData.display_style, displayStyle);
            event.set(UsageEvent.CommonEventData.number_items, numberItems.getAndSet(0));
            event.set(UsageEvent.CommonEventData.view_count, countValue);
            event.submit();
        }
    }

    /**
     * Flushes the three pairs in a fixed order. The magazine and general pairs share the
     * use_preloaded_data action and differ only by display style ("magazine" or null).
     */
    public static void reportPreloadUsage() {
        UsageEvent.EventAction preloadAction = UsageEvent.EventAction.use_preloaded_data;
        submitPreloadUsage(preloadAction, magazinePreloadCount, magazinePreloadItems, "magazine");
        submitPreloadUsage(preloadAction, preloadCount, preloadItems, null);
        submitPreloadUsage(UsageEvent.EventAction.share_image_data, sharePreloadCount, sharePreloadItems, null);

    }
}
