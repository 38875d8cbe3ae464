/*
 * Represents one feed the content server serves, identified by remoteid, and holds both its
 * server-given description and the items loaded in this process. fetch starts a load under the
 * loading flag, applyPage merges the server's page into a new item list and placeAds decides which
 * ad items enter it, then the outcome goes out on the section's own item-event bus and on the
 * static bus shared by all sections. Kind flags derive from the feedType string, while ownership
 * and following are asked of the current user through FlipboardManager.instance. This class swaps
 * the item list for a new one on every change instead of editing it in place.
 */
package flipboard.service;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import aj.FirstLaunchSections;
import app.carousel.BrandSafetyTargetingKeysKt;
import app.ui.FacebookAdHelper;
import app.rx.ResultWrapper;
import events.EventEmitter;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.Metric;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;
import flipboard.model.TopicInfo;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * A feed the user can open: a topic, a magazine, a profile or a service's feed, as the content
 * server describes it. It loads its items from the server and reports each load on its
 * item-event bus.
 */
public class Section {
    /**
     * Remote id of the personal cover-stories feed; isCoverStories also accepts the "coverstories"
     * feed type.
     */
    public static final String COVER_STORIES_ID = "auth/flipboard/coverstories";

    /** Every section's loads, for views that follow any section (contributors, covers). */
    private static final EventEmitter<SectionLoadResult> eventBus = new EventEmitter<>();

    /**
     * Compared through remoteIdsMatch, which ignores percent-encoding, case and a leading
     * "flipboard/".
     */
    public String remoteid;
    public String title;
    /**
     * The kind string the flags test: "topic", "board", "magazine", "community", "group",
     * "profile", "hashtag" or "coverstories".
     */
    public String feedType;
    public String service;
    public String imageURL;
    private String customTitle;
    private String description;
    private String authorDisplayName;
    private String authorUsername;
    private String authorUserId;
    private String authorDescription;
    /** "public" or "private" (magazines). */
    private String visibility;
    private boolean locked;
    private boolean paywalled;
    private boolean curated;
    private boolean quaraVan;
    /**
     * Set when the section exists only on this device; such a section is not followable.
     */
    private boolean localOnly;
    /**
     * Starts non-null; copyDescription replaces it only with a non-null meta and keeps the old
     * rootTopic when the new meta lacks one.
     */
    private SectionMeta meta = new SectionMeta();
    private List<TopicInfo> subsections;
    private String boardId;
    /**
     * Overwritten by every copyDescription, so it becomes 0 when a description doesn't carry it.
     */
    private int version;
    private AdMetricValues adMetricValues;
    private List<SidebarGroup> sidebarGroups;

    /** The personalize sheet may not be saved with no topic selected. */
    public boolean requiresTopicSelection;
    /** The personalize sheet selects the suggested topics marked "preselect" (once). */
    public boolean preselectTopics;
    /** Set while the user is personalizing this section. */
    public boolean isPersonalizing;
    /** Changes made here (topics, a new board) that the section's items don't reflect yet. */
    public boolean hasPendingChanges;

    /**
     * The transient fields are state of this process (items, paging, buses), left out by
     * serializers that honour the modifier. items is replaced by a new list on each change, so a
     * list obtained earlier stays as it was.
     */
    private transient List<FeedItem> items = new ArrayList<>();
    private transient List<Commentary> contributors;
    /**
     * Key of the next page from the last applied page; null means there are no more pages, which
     * makes fetch(true) refuse.
     */
    private transient String nextPageKey;
    /**
     * Guarded by the section's lock; true from the start of fetch until its response or error has
     * been handled.
     */
    private transient boolean loading;
    /**
     * Wall-clock milliseconds of the last applied page; 0 until one is applied.
     */
    private transient long lastUpdated;
    private transient boolean hidden;
    private transient EventEmitter<SectionItemEvent> itemEventBus;
    private transient BehaviorSubject<List<SidebarGroup>> sidebarGroupsSubject;

    public Section() {
    }

    /**
     * Only a String image is kept; any other object, or null, leaves imageURL null.
     */
    public Section(String remoteid, String type, String title, String service, Object image, boolean localOnly) {
        this.remoteid = remoteid;
        this.feedType = type;
        this.title = title;
        this.service = service;
        this.imageURL = image instanceof String ? (String) image : null;
        this.localOnly = localOnly;
    }

    /** A board as the server's board list gives it. */
    public Section(TocSection board) {
        this.remoteid = board.remoteid;
        this.title = board.title;
        this.feedType = "board";
        this.service = "flipboard";
        this.boardId = board.boardId;
        this.version = board.version;
        this.subsections = board.subsections;
        if (board.rootTopic != null) {
            meta.rootTopic = board.rootTopic.remoteid;
        }
        // The board's items aren't loaded yet, so it starts with pending changes.
        this.hasPendingChanges = true;
    }

    /** A section of the first-launch configuration, under the given title. */
    public Section(FirstLaunchSections.FirstRunSection firstRunSection, String title) {
        this.remoteid = firstRunSection.getRemoteid();
        // A missing kind falls back to what User.typeOf derives from the id, and a missing service
        // to "flipboard".
        this.feedType = firstRunSection.getFeedType() != null ? firstRunSection.getFeedType() : User.typeOf(remoteid);
        this.service = firstRunSection.getService() != null ? firstRunSection.getService() : "flipboard";
        this.imageURL = firstRunSection.getImageURL();
        this.title = title;
    }

    // Identity

    public String getRemoteId() {
        return remoteid;
    }

    public String getSectionId() {
        return remoteid;
    }

    public String sectionId() {
        return remoteid;
    }

    public String getFeedId() {
        return remoteid;
    }

    public String getTitle() {
        return title;
    }

    public String title() {
        return title;
    }

    public String getCustomTitle() {
        return customTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getSectionType() {
        return feedType;
    }

    public String serviceName() {
        return service;
    }

    public String getImageUrl() {
        // Resolved through FlapClient.resolveOrNull on each call; the stored imageURL itself is
        // left as given.
        return FlapClient.resolveOrNull(imageURL);
    }

    public String getBoardId() {
        return boardId;
    }

    public int getVersion() {
        return version;
    }

    public boolean matchesId(String id) {
        return remoteIdsMatch(remoteid, id);
    }

    public boolean matchesRemoteId(String id) {
        return remoteIdsMatch(remoteid, id);
    }

    public boolean isSameSection(Section other) {
        return other != null && remoteIdsMatch(remoteid, other.remoteid);
    }

    /** Two remote ids name the same section: equal once decoded and without the "flipboard/" prefix. */
    public static boolean remoteIdsMatch(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        // Example: "flipboard%2Ftopic%2FNews" decodes to "flipboard/topic/News", loses the prefix
        // and then matches "topic/news", since case is ignored. A null on either side never
        // matches, not even two nulls.
        return normalize(a).equalsIgnoreCase(normalize(b));
    }

    private static String normalize(String id) {
        String decoded = Uri.decode(id);
        // Only one leading prefix is removed; the same text elsewhere in the id stays.
        return decoded.startsWith("flipboard/") ? decoded.substring("flipboard/".length()) : decoded;
    }

    /** What the server needs to know of this section to follow it. */
    public Map<String, Object> toLink() {
        // A LinkedHashMap keeps the keys in this order; null fields go in as null values rather
        // than being left out.
        Map<String, Object> link = new java.util.LinkedHashMap<>();
        link.put("remoteid", remoteid);
        link.put("title", title);
        link.put("feedType", feedType);
        link.put("service", service);
        link.put("imageURL", imageURL);
        return link;
    }

    // Meta

    public SectionMeta getMeta() {
        return meta;
    }

    public SectionMeta meta() {
        return meta;
    }

    public SectionMeta getMetadata() {
        return meta;
    }

    public SectionMeta getSectionMeta() {
        return meta;
    }

    public SectionMeta getSectionInfo() {
        return meta;
    }

    public String magazineTarget() {
        return meta.getMagazineTarget();
    }

    public AuthorInfo getAuthorInfo() {
        // A new snapshot on each call; later description updates don't change an AuthorInfo
        // already returned.
        return new AuthorInfo(authorDisplayName, authorUsername, authorDescription);
    }

    /** The section as a table-of-contents entry: its topics (a board's subsections). */
    public TocSection getTocSection() {
        TocSection toc = new TocSection();
        toc.remoteid = remoteid;
        toc.title = title;
        toc.boardId = boardId;
        toc.version = version;
        // A new list holding the same topics, so adding to or removing from the returned toc
        // leaves this section's subsections alone; a section without subsections gives an empty
        // list.
        toc.subsections = subsections != null ? new ArrayList<>(subsections) : new ArrayList<>();
        return toc;
    }

    // Flags

    public boolean isCoverStories() {
        // Either the fixed id or the feed type marks the cover-stories feed.
        return COVER_STORIES_ID.equals(remoteid) || "coverstories".equals(feedType);
    }

    public boolean isPersonalFeed() {
        return isCoverStories();
    }

    public boolean isTopic() {
        return "topic".equals(feedType);
    }

    public boolean isTopicalBoard() {
        return "board".equals(feedType);
    }

    public boolean isCustomSection() {
        return isTopicalBoard();
    }

    public boolean isMagazine() {
        // Groups ("community" or "group") count as magazines too.
        return "magazine".equals(feedType) || isGroup();
    }

    public boolean isGroup() {
        return "community".equals(feedType) || "group".equals(feedType);
    }

    public boolean isProfile() {
        return "profile".equals(feedType);
    }

    public boolean isHashtag() {
        // Any title starting with "#" counts, whatever the feed type.
        return "hashtag".equals(feedType) || (title != null && title.startsWith("#"));
    }

    public boolean isPersonalizable() {
        return isCoverStories() || isTopic() || isTopicalBoard();
    }

    public boolean canPersonalize() {
        // A locked section can't be personalized even when its kind allows it.
        return isPersonalizable() && !isLocked();
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isPaywalled() {
        return paywalled;
    }

    public boolean isCurated() {
        return curated;
    }

    public boolean isQuaraVan() {
        return quaraVan;
    }

    public boolean isLocalOnly() {
        return localOnly;
    }

    public boolean isPrivate() {
        // Only the exact value "private" is private; a null or any other visibility counts as
        // public.
        return "private".equals(visibility);
    }

    public boolean isPublic() {
        return !isPrivate();
    }

    public boolean isFollowable() {
        // Needs an id, and excludes the cover-stories feed and sections that exist only on this
        // device.
        return remoteid != null && !isCoverStories() && !localOnly;
    }

    public boolean isFollowing() {
        FlipboardManager manager = FlipboardManager.instance;
        // Gives false before the core exists, instead of reaching a null instance.
        return manager != null && manager.getUser().isFollowing(this);
    }

    public boolean isFollowed() {
        return isFollowing();
    }

    public boolean isFavorite() {
        return flipboard.io.TopicRegistry.INSTANCE.isFavorite(remoteid);
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isOwned() {
        return isOwnedByCurrentUser();
    }

    public boolean isOwnedByCurrentUser() {
        FlipboardManager manager = FlipboardManager.instance;
        return manager != null && isAuthor(manager.getUser());
    }

    public boolean isAuthor(User user) {
        // Compares the author id with the user's uid; a section without an author id has no author
        // at all.
        return user != null && authorUserId != null && authorUserId.equals(user.uid);
    }

    public boolean isEditable() {
        // Every board is editable, whoever made it.
        return isOwnedByCurrentUser() || isTopicalBoard();
    }

    public boolean isEditableBy(User user) {
        if (isAuthor(user)) {
            return true;
        }
        String target = meta.getMagazineTarget();
        // Besides the author, a contributor to the magazine named by meta's target can edit.
        return user != null && target != null && user.isMagazineContributor(target);
    }

    /** The owner invites contributors, and so does a contributor when the magazine lets contributors invite others. */
    public boolean canInviteContributors(User user) {
        // Example: a contributor who isn't the owner may invite only when
        // magazineContributorsCanInviteOthers is set; the owner always may.
        return isAuthor(user) || (meta.magazineContributorsCanInviteOthers && isEditableBy(user));
    }

    public boolean isSectionCover() {
        FeedItem cover = coverItem();
        return cover != null && cover.isSectionCover();
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isVisibleTo(UserService userService) {
        // Public sections are visible to everyone; a private one only to users who can edit it.
        return isPublic() || (userService != null && isEditableBy(userService.getUser()));
    }

    public boolean isFollowedBy(UserService userService) {
        return userService != null && userService.isFollowing(this);
    }

    public boolean isItemHidden(FeedItem item) {
        return item != null && FlipboardManager.instance.getDynamicRules().shouldFilterItem(item, false);
    }

    public boolean hasHeader() {
        return isTopic() || isMagazine() || isProfile();
    }

    public boolean usesAuthorName() {
        return isProfile() && authorDisplayName != null;
    }

    // Content

    public List<FeedItem> getItems() {
        return items;
    }

    /** The item that stands for the section: its section cover, else its first item with an image. */
    public FeedItem coverItem() {
        // A section cover wins wherever it stands; otherwise the first item with an image, e.g.
        // [text, photoA, cover] gives cover and [text, photoA, photoB] gives photoA; an empty list
        // gives null.
        FeedItem withImage = null;
        for (FeedItem item : items) {
            if (item.isSectionCover()) {
                return item;
            }
            if (withImage == null && item.getAvailableImage() != null) {
                withImage = item;
            }
        }
        return withImage;
    }

    public FeedItem getCoverItem() {
        return coverItem();
    }

    /** The item describing the section itself (its section cover), if it has one. */
    public FeedItem getFeedItem() {
        for (FeedItem item : items) {
            if (item.isSectionCover()) {
                return item;
            }
        }
        return null;
    }

    public String authorDisplayName() {
        return authorDisplayName;
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public FeedItem findItemById(String id) {
        if (id == null) {
            return null;
        }
        // Searches the top-level items and their direct children, one level deep; a null id finds
        // nothing.
        for (FeedItem item : items) {
            if (id.equals(item.getId())) {
                return item;
            }
            if (item.getItems() != null) {
                for (FeedItem child : item.getItems()) {
                    if (id.equals(child.getId())) {
                        return child;
                    }
                }
            }
        }
        return null;
    }

    public List<Commentary> getContributors() {
        return contributors;
    }

    /** The magazine's authors: its contributors besides the owner (empty until they are fetched). */
    public List<Commentary> getAuthors() {
        // Never null: before fetchContributors succeeds it is an empty list.
        return contributors != null ? contributors : Collections.<Commentary>emptyList();
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public AdMetricValues getAdMetricValues() {
        return adMetricValues;
    }

    /** Loads the contributors from the server and announces them on the section event bus. */
    public void fetchContributors() {
        // On success a null list from the server becomes an empty one; both outcomes go on the
        // static section bus, not on the item bus.
        FlipboardManager.instance.getFlapClient().contributors(remoteid).subscribe(
                response -> {
                    contributors = response.getContributors() != null ? response.getContributors() : new ArrayList<>();
                    eventBus.post(new SectionLoadResult.SectionLoadSuccess(this));
                },
                error -> eventBus.post(new SectionLoadResult.SectionLoadFailure(this, error)));
    }

    public void removeContributor(Commentary contributor, RequestHandler.MagazineCallback<Map<String, Object>> callback) {
        // The local list loses the contributor only after the server confirms; a failure leaves it
        // in place and passes the error message on.
        FlipboardManager.instance.getFlapClient().removeContributor(remoteid, contributor).subscribe(
                result -> {
                    if (contributors != null) {
                        contributors.remove(contributor);
                    }
                    callback.onSuccess(result);
                },
                error -> callback.onFailure(error.getMessage()));
    }

    // Streams

    /** The section's sidebar groups (metrics, tabs), as of its latest load. */
    public Observable<List<SidebarGroup>> getSidebarGroups() {
        // hide() keeps callers from pushing values; a new subscriber gets the latest groups at
        // once, if any have been loaded.
        return sidebarGroupsSubject().hide();
    }

    public List<SidebarGroup> getSidebarGroupList() {
        // Empty rather than null before any page has brought groups.
        return sidebarGroups != null ? sidebarGroups : Collections.<SidebarGroup>emptyList();
    }

    public Observable<ResultWrapper<Metric>> getDynamicMetrics(String type) {
        // Each call is a new request; the result is not kept in the section.
        return FlipboardManager.instance.getFlapClient().sectionMetric(remoteid, type)
                .map(ResultWrapper::new);
    }

    /** The section's items: those loaded, or the first page loaded now. */
    public Observable<FeedItem> itemObservable() {
        // Items already loaded are replayed from a copy, so later loads don't change what this
        // emits.
        if (!items.isEmpty()) {
            return Observable.fromIterable(new ArrayList<>(items));
        }
        // With nothing loaded, fetches the first page and keeps it, but without setting the
        // loading flag or posting any event.
        return FlipboardManager.instance.getFlapClient().sectionPage(remoteid, null)
                .flatMapIterable(page -> {
                    applyPage(page, false);
                    return new ArrayList<>(items);
                });
    }

    /**
     * Created on first use under the section lock, so concurrent callers get the same bus.
     */
    public synchronized EventEmitter<SectionItemEvent> getItemEventBus() {
        if (itemEventBus == null) {
            itemEventBus = new EventEmitter<>();
        }
        return itemEventBus;
    }

    public static EventEmitter<SectionLoadResult> getEventBus() {
        return eventBus;
    }

    private synchronized BehaviorSubject<List<SidebarGroup>> sidebarGroupsSubject() {
        // The first call creates the subject and seeds it with groups already held, so groups
        // applied before anyone subscribed are still replayed.
        if (sidebarGroupsSubject == null) {
            sidebarGroupsSubject = BehaviorSubject.create();
            if (sidebarGroups != null) {
                sidebarGroupsSubject.onNext(sidebarGroups);
            }
        }
        return sidebarGroupsSubject;
    }

    // Loading

    /**
     * Loads the first page (or, with loadMore, the next one) from the server. Returns false when
     * nothing was started: a load is running, or there is no next page.
     */
    public boolean fetch(boolean loadMore) {
        // Checking and setting the flag happen under one lock, so of two concurrent calls only one
        // starts a load.
        synchronized (this) {
            // loadMore without a nextPageKey means the last page is in; a first-page load goes
            // ahead even when items exist, and replaces them.
            if (loading || (loadMore && nextPageKey == null)) {
                return false;
            }
            loading = true;
        }
        EventEmitter<SectionItemEvent> bus = getItemEventBus();
        // The start events go out before the request, FetchStarted first, then Start.
        bus.post(new Event.FetchStarted(loadMore));
        bus.post(new SectionItemEvent.Start(loadMore));
        // loadMore asks for the page after the last one applied; otherwise the null key asks for
        // the first page.
        FlipboardManager.instance.getFlapClient().sectionPage(remoteid, loadMore ? nextPageKey : null).subscribe(
                page -> {
                    List<FeedItem> added = applyPage(page, loadMore);
                    synchronized (this) {
                        // The flag is cleared before any event is posted, so a listener may start
                        // the next load in response.
                        loading = false;
                    }
                    // Only the items this page added are announced, each as NewItem, followed by
                    // Finished, Finish and FetchFinished, and last the static success.
                    for (FeedItem item : added) {
                        bus.post(new ItemEvent.NewItem(item, loadMore));
                    }
                    bus.post(new ItemEvent.Finished(loadMore));
                    bus.post(new SectionItemEvent.Finish(loadMore));
                    bus.post(new Event.FetchFinished(loadMore));
                    eventBus.post(new SectionLoadResult.SectionLoadSuccess(this));
                },
                error -> {
                    synchronized (this) {
                        loading = false;
                    }
                    // A failed load keeps the items already loaded; listeners get Error, then
                    // FetchError, then the static failure.
                    bus.post(new SectionItemEvent.Error(error, loadMore));
                    bus.post(new Event.FetchError(error, loadMore));
                    eventBus.post(new SectionLoadResult.SectionLoadFailure(this, error));
                });
        // True means a load was started, not that it will succeed.
        return true;
    }

    /** Puts a page from the server into the section; returns the items it added. */
    synchronized List<FeedItem> applyPage(FlapClient.SectionResponse page, boolean loadMore) {
        // A page may carry a new description of the section, which is copied before its items are
        // taken.
        Section described = page.getSection();
        if (described != null) {
            copyDescription(described);
        }
        // Items the app can't show (a post without text, an empty group...) are dropped here; a
        // Facebook ad item only names its placement (placeAds loads its ad), so it is kept.
        List<FeedItem> added = new ArrayList<>();
        Map<String, Ad> ads = page.getAds();
        if (page.getItems() != null) {
            for (FeedItem item : page.getItems()) {
                // Ads are keyed by item id; a matching ad and item are linked both ways.
                Ad ad = ads != null && item.getId() != null ? ads.get(item.getId()) : null;
                if (ad != null) {
                    item.flintAd = ad;
                    ad.setItem(item);
                }
                // Placement items pass even when the validator would reject them, since placeAds
                // must see them to request their ad.
                if (FeedItemValidator.isValid(item) || isFacebookPlacement(item)) {
                    added.add(item);
                }
            }
        }
        // A first-page load starts from an empty list, dropping what was loaded; load-more starts
        // from a copy of the current items.
        List<FeedItem> newItems = loadMore ? new ArrayList<>(items) : new ArrayList<>();
        // Ads are checked against the last item already in the list, so the first ad of a page can
        // be refused because of the previous page's last item.
        added = placeAds(added, newItems);
        newItems.addAll(added);
        // The list is swapped whole, so a list obtained earlier isn't changed.
        items = newItems;
        nextPageKey = page.getNextPageKey();
        lastUpdated = System.currentTimeMillis();
        // The old groups are kept when a page carries none, and subscribers hear only of new
        // groups.
        if (page.getSidebarGroups() != null) {
            sidebarGroups = page.getSidebarGroups();
            sidebarGroupsSubject().onNext(sidebarGroups);
        }
        return added;
    }

    /**
     * Where ads enter the item list. A Facebook ad item only names its placement: it is left out,
     * and the ad the placement loads goes in after the item before it (when none loads, the error
     * is logged and nothing goes in). A brand-safety ad goes in only if the item before it allows.
     */
    private List<FeedItem> placeAds(List<FeedItem> page, List<FeedItem> before) {
        List<FeedItem> placed = new ArrayList<>();
        // previous is the last item that went in; refused ads and placements don't change it.
        FeedItem previous = before.isEmpty() ? null : before.get(before.size() - 1);
        for (FeedItem item : page) {
            Ad ad = item.flintAd;
            if (isFacebookPlacement(item)) {
                // The placement item itself never enters the list; its ad is requested with the
                // item before it as the anchor.
                requestFacebookAd(ad, previous);
                continue;
            }
            List<FeedItem> next = previous != null ? Collections.singletonList(previous) : Collections.emptyList();
            // Brand-safety keys come from the item before (none at the start of the list).
            // Example: [story, refusedAd, ad2] checks ad2 against story, since refusedAd was
            // skipped.
            if (ad != null && !BrandSafetyTargetingKeysKt.allows(BrandSafetyTargetingKeysKt.brandSafetyKeysOf(next), ad)) {
                AdFlipTracker.log.warning("ad " + item.getId() + " may not show next to " + (previous != null ? previous.getId() : null));
                continue;
            }
            placed.add(item);
            previous = item;
        }
        return placed;
    }

    /** A Facebook ad item: it only names the placement whose ad is loaded in its place. */
    private static boolean isFacebookPlacement(FeedItem item) {
        // Both conditions must hold: an attached ad, and an ad_type equal to Ad.TYPE_FACEBOOK.
        return item.flintAd != null && Ad.TYPE_FACEBOOK.equals(item.flintAd.ad_type);
    }

    private void requestFacebookAd(Ad ad, FeedItem after) {
        FacebookAdHelper.INSTANCE.requestNativeAd(new AdFlipTracker.AdDisplayData(ad, null), false).subscribe(
                loaded -> {
                    // The loaded ad's item is linked back to the placement's ad before it goes in.
                    FeedItem adItem = loaded.getAd().getItem();
                    adItem.flintAd = ad;
                    synchronized (this) {
                        // Inserts right after the anchor, or at the start when there was none;
                        // indexOf gives -1 when the anchor has left the list, e.g. after a
                        // first-page reload, which makes at 0, and then nothing is inserted.
                        int at = after != null ? items.indexOf(after) + 1 : 0;
                        if (after != null && at == 0) {
                            return; // the page it belonged to is gone
                        }
                        // Copy, insert and swap under the same lock as applyPage, so the two can't
                        // interleave.
                        List<FeedItem> newItems = new ArrayList<>(items);
                        newItems.add(at, adItem);
                        items = newItems;
                    }
                    // Announced as a load-more item followed by Finish, without FetchFinished or a
                    // static event.
                    getItemEventBus().post(new ItemEvent.NewItem(adItem, true));
                    getItemEventBus().post(new SectionItemEvent.Finish(true));
                },
                error -> AdFlipTracker.log.warning("no ad for placement " + ad.placement_id + ": " + error.getMessage()));
    }

    /** Takes the server's description of this section, keeping local state (items, flags). */
    public void updateFrom(Section other) {
        copyDescription(other);
    }

    synchronized void copyDescription(Section other) {
        // Title, kind, service and image are kept when the other side has none; the fields after
        // them are overwritten even with null.
        if (other.title != null) title = other.title;
        if (other.feedType != null) feedType = other.feedType;
        if (other.service != null) service = other.service;
        if (other.imageURL != null) imageURL = other.imageURL;
        customTitle = other.customTitle;
        description = other.description;
        authorDisplayName = other.authorDisplayName;
        authorUsername = other.authorUsername;
        authorUserId = other.authorUserId;
        authorDescription = other.authorDescription;
        visibility = other.visibility;
        locked = other.locked;
        paywalled = other.paywalled;
        curated = other.curated;
        quaraVan = other.quaraVan;
        if (other.meta != null) {
            // A rootTopic set from a board survives a new meta that lacks one.
            String rootTopic = meta.rootTopic;
            meta = other.meta;
            if (meta.rootTopic == null) meta.rootTopic = rootTopic;
        }
        // Subsections and board id are likewise kept when absent, while version always follows the
        // other side.
        if (other.subsections != null) subsections = other.subsections;
        if (other.boardId != null) boardId = other.boardId;
        version = other.version;
        adMetricValues = other.adMetricValues;
        requiresTopicSelection = other.requiresTopicSelection;
        // Once true, preselectTopics stays true whatever later descriptions say.
        preselectTopics = preselectTopics || other.preselectTopics;
    }

    @Override
    public String toString() {
        return "Section{" + remoteid + ", " + title + "}";
    }

    // The item-event family: one bus, three names for its phases (see the consumers).

    /** Any event of a section's loads. */
    public abstract static class Event {
        /**
         * Every event records whether it belongs to a load-more, so listeners can tell appending
         * from replacing.
         */
        private final boolean loadMore;

        Event(boolean loadMore) {
            this.loadMore = loadMore;
        }

        public boolean isLoadMore() {
            return loadMore;
        }

        /**
         * Though nested here, these extend SectionItemEvent, which lets one bus of that type carry
         * every event of the family.
         */
        public static class FetchStarted extends SectionItemEvent {
            public FetchStarted(boolean loadMore) {
                super(loadMore);
            }
        }

        public static class FetchFinished extends SectionItemEvent {
            public FetchFinished(boolean loadMore) {
                super(loadMore);
            }
        }

        public static class FetchError extends SectionItemEvent {
            private final Throwable throwable;

            public FetchError(Throwable throwable, boolean loadMore) {
                super(loadMore);
                this.throwable = throwable;
            }

            public Throwable getThrowable() {
                return throwable;
            }
        }
    }

    /** An event about the section's items. */
    public abstract static class ItemEvent extends Event {
        ItemEvent(boolean loadMore) {
            super(loadMore);
        }

        /** One item arrived. */
        public static class NewItem extends SectionItemEvent {
            private final FeedItem item;

            public NewItem(FeedItem item, boolean loadMore) {
                super(loadMore);
                this.item = item;
            }

            public FeedItem getItem() {
                return item;
            }
        }

        /** A load has put all its items in the section. */
        public static class Finished extends SectionItemEvent {
            public Finished(boolean loadMore) {
                super(loadMore);
            }
        }
    }

    /** The type of the section's item-event bus. */
    public abstract static class SectionItemEvent extends ItemEvent {
        SectionItemEvent(boolean loadMore) {
            super(loadMore);
        }

        public static class Start extends SectionItemEvent {
            public Start(boolean loadMore) {
                super(loadMore);
            }
        }

        public static class Finish extends SectionItemEvent {
            public Finish(boolean loadMore) {
                super(loadMore);
            }
        }

        public static class Error extends SectionItemEvent {
            private final Throwable throwable;

            public Error(Throwable throwable, boolean loadMore) {
                super(loadMore);
                this.throwable = throwable;
            }

            public Throwable getThrowable() {
                return throwable;
            }
        }
    }

    /** The outcome of one load of some section, on the static event bus. */
    public abstract static class SectionLoadResult {
        /**
         * The section whose load this reports; listeners on the static bus tell sections apart by
         * it.
         */
        private final Section section;

        SectionLoadResult(Section section) {
            this.section = section;
        }

        public Section getSection() {
            return section;
        }

        public static class SectionLoadSuccess extends SectionLoadResult {
            public SectionLoadSuccess(Section section) {
                super(section);
            }
        }

        public static class SectionLoadFailure extends SectionLoadResult {
            private final Throwable error;

            public SectionLoadFailure(Section section, Throwable error) {
                super(section);
                this.error = error;
            }

            public Throwable getError() {
                return error;
            }
        }
    }

    /** Who made the section (profiles, magazines). */
    public static class AuthorInfo {
        public final String authorDisplayName;
        public final String authorUsername;
        public final String authorDescription;

        AuthorInfo(String authorDisplayName, String authorUsername, String authorDescription) {
            this.authorDisplayName = authorDisplayName;
            this.authorUsername = authorUsername;
            this.authorDescription = authorDescription;
        }
    }
}
