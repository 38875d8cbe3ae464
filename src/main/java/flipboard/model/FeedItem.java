package flipboard.model;

import android.net.Uri;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.formats.NativeCustomTemplateAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import flipboard.service.AdFlipTracker;

/**
 * One entry of a feed as the content server sends it: a post, status, image, video, album,
 * section link, section cover, group (storyboard, franchise) or ad. Fields carry the server's
 * JSON names; the derived members (type flags, available image, video URLs, section links...)
 * are computed from them. Ad-network objects and the parent group are kept in memory only.
 */
public class FeedItem {
    public static final String TYPE_POST = "post";
    public static final String TYPE_STATUS = "status";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_VIDEO = "video";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_ALBUM = "album";
    public static final String TYPE_SECTION = "section";
    public static final String TYPE_SECTION_COVER = "sectionCover";
    public static final String TYPE_GROUP = "group";
    public static final String TYPE_ACTIVITY = "activity";
    public static final String TYPE_NATIVE_AD = "native-ad";
    public static final String TYPE_MRAID = "mraid";
    public static final String FEED_TYPE_STORYBOARD = "storyboard";

    /** How long fetched commentary (likes, shares, metrics) is good for. */
    private static final long ACTIVITY_REFRESH_MILLIS = 5 * 60 * 1000L;

    // Identity and type
    private String id;
    private String type;
    /** The section this item was fetched in. */
    public String sectionID;
    /** For items that stand for a section (section items, magazines in a pagebox). */
    public String remoteid;
    public String socialId;
    public String feedType;
    public String service;
    private long dateCreated;
    /** Where the app inserted the item in its feed (pageboxes, ads). */
    public Integer itemInsertIndex;

    // Text
    private String title;
    public String excerptText;
    private transient String strippedExcerptText;
    /** Status text, may hold markup. */
    public String text;
    public String description;
    public String captionText;
    public String language;
    private String authorDisplayName;
    public String authorUsername;
    public Image authorImage;
    private String callToActionText;
    /** Non-null when the author is verified; the value names the kind of verification. */
    public Object verifiedType;

    // Images
    private Image image;
    public Image coverImage;
    public String imageURL;
    public boolean canSaveImage = true;
    private String sourceURL;
    /** The article as a reader document, when the content server offers one. */
    public ReaderDocument readerDocument;

    // Links
    private FeedSectionLink section;
    public List<FeedSectionLink> sections;
    public List<FeedSectionLink> sectionLinks;
    public List<String> urls;

    // Structure
    private FeedItem refersTo;
    public FeedItem mainItem;
    private List<FeedItem> items;
    private transient FeedItem parentGroup;
    /** The number of carousel pages a story fills in a storyboard. */
    public int multiPageSpan;
    public List<Object> overlayCustomizations;
    public Customizer customizer;
    public ItemRenderHints itemRenderHints;
    private Commentary commentary;
    private transient long commentaryFetchedAt;
    public String itemActivityId;
    public Map<String, Object> additionalUsage;
    public ItemPrice itemPrice;

    // Video
    public String videoClipURL;
    public String h264URL;
    public int width;
    public int height;
    /** Seconds. */
    public Integer duration;

    // Ads and sponsorship
    /** The ad this item shows, set when the item comes from the ad server. */
    public transient Ad flintAd;
    /** The kind of ad slot: "adx", "full_bleed", "brand_safety". */
    public String adType;
    private transient AdFlipTracker.AdDisplayData adHolder;
    private transient NativeAd facebookNativeAd;
    private transient NativeCustomTemplateAd dfpNativeCustomTemplateAd;
    private transient UnifiedNativeAd dfpUnifiedNativeAd;
    private String clickValue;
    private List<String> clickTrackingUrls;
    public AdMetricValues metricValues;
    public Size size;
    /** The MRAID creative of an mraid item. */
    public String script;
    private String impressionValue;
    public boolean sponsored;
    public String sponsorUrl;
    public boolean sponsoredUrlClickout;
    public String sponsoredBy;
    public Object sponsoredItemLogoImageUrlLightMode;
    public Object sponsoredItemLogoImageUrlDarkMode;

    // Flags
    public boolean canShareLink = true;
    public boolean canShare = true;
    public boolean canLike = true;
    public boolean canReply = true;
    public boolean hideCaretIcon;
    /** Positive when the item is not safe for work. */
    public int nsfw;
    public boolean paywall;

    /** Customizations the publisher set on the item. */
    public static class Customizer {
        public String videoURL;
        public Customizations customizations;

        public Customizations getCustomizations() {
            return customizations;
        }
    }

    public static class Customizations {
        public Boolean storyboardArrowHintDisabled;

        public Boolean getStoryboardArrowHintDisabled() {
            return storyboardArrowHintDisabled;
        }
    }

    public static class ItemRenderHints {
        public Boolean prefersNeutralBackgroundColor;

        public Boolean getPrefersNeutralBackgroundColor() {
            return prefersNeutralBackgroundColor;
        }
    }

    public FeedItem() {
    }

    public FeedItem(String type) {
        this.type = type;
    }

    // ---- Identity and type

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /** The id, or for an item made on the device without one, its source URL. */
    public String getIdString() {
        return id != null ? id : sourceURL;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSectionID() {
        return sectionID;
    }

    public String getRemoteid() {
        return remoteid;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getFeedType() {
        return feedType;
    }

    public String getService() {
        return service;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Integer getItemInsertIndex() {
        return itemInsertIndex;
    }

    public boolean isActivityItem() {
        return TYPE_ACTIVITY.equals(type);
    }

    public boolean isStatus() {
        return TYPE_STATUS.equals(type);
    }

    public boolean isPost() {
        return TYPE_POST.equals(type);
    }

    public boolean isImage() {
        return TYPE_IMAGE.equals(type);
    }

    public boolean isVideo() {
        return TYPE_VIDEO.equals(type);
    }

    public boolean isAudio() {
        return TYPE_AUDIO.equals(type);
    }

    public boolean isSection() {
        return TYPE_SECTION.equals(type);
    }

    public boolean isNativeAd() {
        return TYPE_NATIVE_AD.equals(type);
    }

    public boolean isSectionCover() {
        return TYPE_SECTION_COVER.equals(type);
    }

    public boolean isAlbum() {
        return TYPE_ALBUM.equals(type);
    }

    public boolean isGroup() {
        return TYPE_GROUP.equals(type);
    }

    /** A post laid out and hosted by Flipboard itself (its source is on flipboard.com). */
    public boolean isFlipmagItem() {
        if (!isPost() || sourceURL == null) {
            return false;
        }
        String host = Uri.parse(sourceURL).getHost();
        return host != null && (host.equals("flipboard.com") || host.endsWith(".flipboard.com"));
    }

    /** A story that fills more than one page of a storyboard carousel. */
    public boolean isMultiPage() {
        return multiPageSpan > 1;
    }

    /** A section item (or section cover) whose section is a storyboard. */
    public boolean isStoryboardSection() {
        if (FEED_TYPE_STORYBOARD.equals(feedType) && (isSection() || isSectionCover())) {
            return true;
        }
        FeedSectionLink link = getSection();
        return link != null && link.isType(FEED_TYPE_STORYBOARD);
    }

    /** A storyboard: the group of stories shown as one carousel. */
    public boolean isStoryBoard() {
        return isGroup() && FEED_TYPE_STORYBOARD.equals(feedType);
    }

    public boolean isSponsoredStoryboard() {
        return sponsored && (isStoryboardSection() || isStoryBoard());
    }

    /** A sponsored storyboard that names its brand, shown with the brand's header. */
    public boolean isSponsoredByBrand() {
        return isSponsoredStoryboard() && sponsoredBy != null && !sponsoredBy.isEmpty();
    }

    public boolean isBrandSafetyAd() {
        return "brand_safety".equals(adType);
    }

    public boolean isNativeAdx() {
        return isNativeAd() && "adx".equals(adType);
    }

    public boolean isMraidFullBleed() {
        return TYPE_MRAID.equals(type) && "full_bleed".equals(adType);
    }

    public boolean isMraidAdx() {
        return TYPE_MRAID.equals(type) && "adx".equals(adType);
    }

    public boolean getPaywall() {
        return paywall;
    }

    public int getNsfw() {
        return nsfw;
    }

    // ---- Text

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The title without markup, or null when there is none. */
    public String getStrippedTitle() {
        return stripMarkup(title);
    }

    /** The excerpt without markup, or null when there is none. */
    public String getStrippedExcerptText() {
        return strippedExcerptText != null ? strippedExcerptText : stripMarkup(excerptText);
    }

    public void setStrippedExcerptText(String strippedExcerptText) {
        this.strippedExcerptText = strippedExcerptText;
    }

    /** The status text without markup, or null when there is none. */
    public String getPlainText() {
        return stripMarkup(text);
    }

    public String getDescription() {
        return description;
    }

    public String getCaptionText() {
        return captionText;
    }

    public String getLanguage() {
        return language;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public void setAuthorDisplayName(String authorDisplayName) {
        this.authorDisplayName = authorDisplayName;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public String getCallToActionText() {
        return callToActionText;
    }

    public void setCallToActionText(String callToActionText) {
        this.callToActionText = callToActionText;
    }

    public Object getVerifiedType() {
        return verifiedType;
    }

    /** The credit of the image shown for this item, if it has one. */
    public String getImageAttribution() {
        Image shown = getAvailableImage();
        return shown != null ? shown.attribution : null;
    }

    // ---- Images

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * The image to show for this item: its own, else the one of the item it wraps, else the first
     * image among its children (albums, groups); null when there is none.
     */
    public Image getAvailableImage() {
        if (image != null) {
            return image;
        }
        if (refersTo != null && refersTo != this) {
            Image referred = refersTo.getAvailableImage();
            if (referred != null) {
                return referred;
            }
        }
        if (items != null) {
            for (FeedItem child : items) {
                if (child != null && child != this && child.image != null) {
                    return child.image;
                }
            }
        }
        return null;
    }

    public Image getCoverImage() {
        return coverImage;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    /** The largest rendition of the shown image, or null without one. */
    public String getLargestUrl() {
        Image shown = getAvailableImage();
        return shown != null ? shown.getLargestAvailableUrl() : null;
    }

    /** The item's image URL as sent, else the largest rendition of its shown image. */
    public String getImageUrl() {
        return imageURL != null ? imageURL : getLargestUrl();
    }

    /**
     * Up to max images of an album's children that may be cropped into a collage; empty unless
     * there are at least two of them.
     */
    public List<Image> getCroppableImages(int max) {
        FeedItem primary = getPrimaryItem();
        List<Image> images = new ArrayList<>();
        if ((primary.isAlbum() || primary.isGroup()) && primary.items != null) {
            for (FeedItem child : primary.items) {
                if (images.size() >= max) {
                    break;
                }
                Image childImage = child != null ? child.getAvailableImage() : null;
                if (childImage != null && childImage.hasValidUrl() && !childImage.hasHint("nocrop")) {
                    images.add(childImage);
                }
            }
        }
        return images.size() >= 2 ? images : Collections.<Image>emptyList();
    }

    public boolean getCanSaveImage() {
        return canSaveImage;
    }

    public String getSourceURL() {
        return sourceURL;
    }

    public void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    /** The URL usage events credit as the referrer: the source of the primary item. */
    public String getReferUrl() {
        return getPrimaryItem().sourceURL;
    }

    // ---- Links

    /** The section this item stands for or belongs to. */
    public FeedSectionLink getSection() {
        if (section != null) {
            return section;
        }
        if ((isSection() || isSectionCover()) && sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (link != null && !FeedSectionLink.TYPE_AUTHOR.equals(link.type)) {
                    return link;
                }
            }
        }
        return null;
    }

    public List<FeedSectionLink> getSections() {
        return sections;
    }

    public List<FeedSectionLink> getSectionLinks() {
        return sectionLinks;
    }

    /** The link to the author's profile, if the item has one. */
    public FeedSectionLink getAuthorSectionLink() {
        return firstLinkOfType(FeedSectionLink.TYPE_AUTHOR);
    }

    public FeedSectionLink getTopicSectionLink() {
        return firstLinkOfType(FeedSectionLink.TYPE_TOPIC);
    }

    /** The section a section item opens, or null when it has no usable link. */
    public FeedSectionLink getDetailSectionLink() {
        FeedSectionLink link = getSection();
        return link != null && link.remoteid != null ? link : null;
    }

    public List<String> getUrls() {
        return urls;
    }

    private FeedSectionLink firstLinkOfType(String linkType) {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                if (link != null && linkType.equals(link.type)) {
                    return link;
                }
            }
        }
        return null;
    }

    // ---- Structure

    public FeedItem getRefersTo() {
        return refersTo;
    }

    public void setRefersTo(FeedItem refersTo) {
        this.refersTo = refersTo;
    }

    /** The innermost item of the refersTo chain (a reshare's original); the item itself if none. */
    public FeedItem findOriginal() {
        FeedItem original = this;
        for (int depth = 0; depth < 16 && original.refersTo != null && original.refersTo != original; depth++) {
            original = original.refersTo;
        }
        return original;
    }

    /** The item with the content: an activity or ad wrapper's inner item, else this item. */
    public FeedItem getPrimaryItem() {
        FeedItem primary = this;
        for (int depth = 0; depth < 16 && (primary.isActivityItem() || primary.isNativeAd())
                && primary.refersTo != null && primary.refersTo != primary; depth++) {
            primary = primary.refersTo;
        }
        return primary;
    }

    public FeedItem getMainItem() {
        return mainItem;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        this.items = items;
    }

    public FeedItem getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(FeedItem parentGroup) {
        this.parentGroup = parentGroup;
    }

    public int getMultiPageSpan() {
        return multiPageSpan;
    }

    public List<Object> getOverlayCustomizations() {
        return overlayCustomizations;
    }

    public Customizer getCustomizer() {
        return customizer;
    }

    public ItemRenderHints getItemRenderHints() {
        return itemRenderHints;
    }

    /** The item's social activity (metrics, likes...); empty until some arrives. */
    public Commentary getCommentary() {
        if (commentary == null) {
            commentary = new Commentary();
        }
        return commentary;
    }

    public void setCommentary(Commentary commentary) {
        this.commentary = commentary;
        this.commentaryFetchedAt = System.currentTimeMillis();
    }

    public String getItemActivityId() {
        return itemActivityId;
    }

    /**
     * True when the item has an activity id and its commentary was not fetched in the last five
     * minutes before now.
     */
    public boolean shouldFetchActivity(long now) {
        return itemActivityId != null && now - commentaryFetchedAt > ACTIVITY_REFRESH_MILLIS;
    }

    /** Extra usage data for events about this item: its own, else its group's. */
    public Map<String, Object> findAdditionalUsage() {
        if (additionalUsage != null) {
            return additionalUsage;
        }
        return parentGroup != null && parentGroup != this ? parentGroup.findAdditionalUsage() : null;
    }

    public ItemPrice getItemPrice() {
        return itemPrice;
    }

    // ---- Video

    /**
     * The URL to play (of the primary item): a direct H.264 file, a clip, the publisher's video,
     * else the video's page.
     */
    public String getVideoUrl() {
        FeedItem primary = getPrimaryItem();
        if (primary != this) {
            return primary.getVideoUrl();
        }
        if (h264URL != null) {
            return h264URL;
        }
        if (videoClipURL != null) {
            return videoClipURL;
        }
        String customized = getCustomizerVideoUrl();
        if (customized != null) {
            return customized;
        }
        return isVideo() ? sourceURL : null;
    }

    public String getCustomizerVideoUrl() {
        return customizer != null ? customizer.videoURL : null;
    }

    public String getVideoClipURL() {
        return videoClipURL;
    }

    public String getH264URL() {
        return h264URL;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Integer getDuration() {
        return duration;
    }

    /** The video that can play inline (it has an H.264 file): this item's, or a child's. */
    public FeedItem getInlineH264VideoItem() {
        return findInlineVideo(false);
    }

    /** Like getInlineH264VideoItem, but a YouTube video counts too. */
    public FeedItem getInlineH264OrYoutubeVideoItem() {
        return findInlineVideo(true);
    }

    private FeedItem findInlineVideo(boolean allowYoutube) {
        FeedItem primary = getPrimaryItem();
        if (primary.isInlineVideo(allowYoutube)) {
            return primary;
        }
        if (primary.items != null) {
            for (FeedItem child : primary.items) {
                if (child != null && child.isInlineVideo(allowYoutube)) {
                    return child;
                }
            }
        }
        return null;
    }

    private boolean isInlineVideo(boolean allowYoutube) {
        return isVideo() && (h264URL != null || (allowYoutube && isYoutube()));
    }

    private boolean isYoutube() {
        if ("youtube".equals(service)) {
            return true;
        }
        String host = sourceURL != null ? Uri.parse(sourceURL).getHost() : null;
        return host != null && (host.endsWith("youtube.com") || host.equals("youtu.be"));
    }

    // ---- Ads and sponsorship

    public Ad getFlintAd() {
        return flintAd;
    }

    public AdFlipTracker.AdDisplayData getAdHolder() {
        return adHolder;
    }

    public void setAdHolder(AdFlipTracker.AdDisplayData adHolder) {
        this.adHolder = adHolder;
    }

    public NativeAd getFacebookNativeAd() {
        return facebookNativeAd;
    }

    public void setFacebookNativeAd(NativeAd facebookNativeAd) {
        this.facebookNativeAd = facebookNativeAd;
    }

    public NativeCustomTemplateAd getDfpNativeCustomTemplateAd() {
        return dfpNativeCustomTemplateAd;
    }

    public void setDfpNativeCustomTemplateAd(NativeCustomTemplateAd dfpNativeCustomTemplateAd) {
        this.dfpNativeCustomTemplateAd = dfpNativeCustomTemplateAd;
    }

    public UnifiedNativeAd getDfpUnifiedNativeAd() {
        return dfpUnifiedNativeAd;
    }

    public void setDfpUnifiedNativeAd(UnifiedNativeAd dfpUnifiedNativeAd) {
        this.dfpUnifiedNativeAd = dfpUnifiedNativeAd;
    }

    /** The click value to report: the item's own, else its ad's. */
    public String getClickValue() {
        if (clickValue != null) {
            return clickValue;
        }
        return flintAd != null ? flintAd.click_value : null;
    }

    /** The URLs to hit on a click: the item's own, else its ad's. */
    public List<String> getClickTrackingUrls() {
        if (clickTrackingUrls != null) {
            return clickTrackingUrls;
        }
        return flintAd != null ? flintAd.click_tracking_urls : null;
    }

    /** The item's own tracking URLs. */
    public AdMetricValues getMetricValues() {
        return metricValues;
    }

    /** The tracking URLs for this item: its own, else its ad's. */
    public AdMetricValues getAdMetricValues() {
        if (metricValues != null) {
            return metricValues;
        }
        return flintAd != null ? flintAd.getMetricValues() : null;
    }

    public Size getSize() {
        return size;
    }

    public String getScript() {
        return script;
    }

    /** The impression value to report: the item's own, else its ad's. */
    public String getImpressionValue() {
        if (impressionValue != null) {
            return impressionValue;
        }
        return flintAd != null ? flintAd.impressionValue : null;
    }

    public String getSponsorUrl() {
        return sponsorUrl;
    }

    public boolean getSponsoredUrlClickout() {
        return sponsoredUrlClickout;
    }

    public String getSponsoredBy() {
        return sponsoredBy;
    }

    public Object getSponsoredItemLogoImageUrlLightMode() {
        return sponsoredItemLogoImageUrlLightMode;
    }

    public Object getSponsoredItemLogoImageUrlDarkMode() {
        return sponsoredItemLogoImageUrlDarkMode;
    }

    // ---- Flags

    public boolean getCanShareLink() {
        return canShareLink;
    }

    public void setCanShareLink(boolean canShareLink) {
        this.canShareLink = canShareLink;
    }

    public boolean getCanShare() {
        return canShare;
    }

    public void setCanShare(boolean canShare) {
        this.canShare = canShare;
    }

    public boolean getCanLike() {
        return canLike;
    }

    public void setCanLike(boolean canLike) {
        this.canLike = canLike;
    }

    public boolean getCanReply() {
        return canReply;
    }

    public void setCanReply(boolean canReply) {
        this.canReply = canReply;
    }

    public boolean getHideCaretIcon() {
        return hideCaretIcon;
    }

    public void setHideCaretIcon(boolean hideCaretIcon) {
        this.hideCaretIcon = hideCaretIcon;
    }

    // ---- Helpers

    private static final Pattern BREAK = Pattern.compile("(?i)<br\\s*/?>|</p>|</div>|</li>");
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    private static final Pattern SPACE = Pattern.compile("\\s+");

    /** Text without tags, with the common entities decoded and white space collapsed; null if empty. */
    static String stripMarkup(String text) {
        if (text == null) {
            return null;
        }
        String stripped = TAG.matcher(BREAK.matcher(text).replaceAll(" ")).replaceAll("")
                .replace("&nbsp;", " ")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&#39;", "'")
                .replace("&apos;", "'")
                .replace("&amp;", "&");
        stripped = SPACE.matcher(stripped).replaceAll(" ").trim();
        return stripped.isEmpty() ? null : stripped;
    }
}
