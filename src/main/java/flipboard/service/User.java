package flipboard.service;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import events.EventEmitter;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;
import flipboard.model.UserState;
import flipboard.model.ValidSectionLink;
import io.reactivex.Observable;

/**
 * The current user: signed out (anonymous, uid "0") until a login, with the sections, magazines,
 * accounts and muting state the content server keeps for them.
 */
public class User {
    public enum Message { SYNC_STARTED, SYNC_SUCCEEDED, SYNC_FAILED }

    public final String uid;
    /** The same id, under the name the server's calls use. */
    public final String userid;
    public final EventEmitter<Message> syncStateBus = new EventEmitter<>();
    public volatile int notificationCount;

    private volatile List<Section> sections = new ArrayList<>();
    /** Counts the follows and unfollows made here, so a sync answered before one doesn't undo it. */
    private final AtomicInteger followChanges = new AtomicInteger();
    private volatile List<Magazine> magazines = new ArrayList<>();
    private volatile FlapClient.UserProfile profile;
    private volatile UserState userState = new UserState();
    private volatile boolean initialized;
    private volatile boolean magazinesChanged;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private Section coverStories;

    public User(String uid) {
        this.uid = uid;
        this.userid = uid;
    }

    // Identity and state

    public boolean isAnonymous() {
        return uid == null || "0".equals(uid);
    }

    public boolean hasUid() {
        return !isAnonymous() && !uid.isEmpty();
    }

    public boolean isLoggedIn() {
        return !isAnonymous();
    }

    /** True once the server's copy of the user has been loaded. */
    public boolean isInitialized() {
        return initialized;
    }

    public boolean isReadOnly() {
        FlapClient.UserProfile currentProfile = profile;
        return currentProfile != null && currentProfile.getReadOnly();
    }

    public boolean needsLogin() {
        return isAnonymous();
    }

    public boolean getNeedsLogin() {
        return needsLogin();
    }

    public boolean isSignedIn(String service) {
        if (service == null || "flipboard".equals(service)) {
            return isLoggedIn();
        }
        return findAccount(service) != null;
    }

    public boolean prefersBriefingImages() {
        return SharedPrefs.getUserPrefs().getBoolean("prefers_briefing_images", false);
    }

    /** The user's Flipboard account, or null while signed out. */
    public Object getAccount() {
        return getAccount("flipboard");
    }

    public Account getAccount(String service) {
        synchronized (accounts) {
            return accounts.get(service);
        }
    }

    public Account findAccount(String service) {
        return getAccount(service);
    }

    /** Replaces the accounts with those the server reports (after a profile load or an email change). */
    void setAccounts(List<Account> newAccounts) {
        synchronized (accounts) {
            accounts.clear();
            if (newAccounts != null) {
                for (Account account : newAccounts) {
                    accounts.put(account.type(), account);
                }
            }
        }
    }

    public FlapClient.UserProfile getProfile() {
        return profile;
    }

    public UserState mutingData() {
        return userState;
    }

    void setUserState(UserState state) {
        if (state != null) {
            userState = state;
        }
    }

    /** The user's notification settings, or null when the user has none (signed out). */
    public Object notificationSettings() {
        FlapClient.UserProfile currentProfile = profile;
        return currentProfile != null && !isAnonymous() ? currentProfile.getNotificationSettings() : null;
    }

    // Sections

    public List<Section> getSections() {
        return sections;
    }

    /** The cover-stories section, whether or not the server listed it. */
    public synchronized Section getCoverStories() {
        Section listed = findSection(Section.COVER_STORIES_ID);
        if (listed != null) {
            coverStories = listed;
        } else if (coverStories == null) {
            coverStories = new Section(Section.COVER_STORIES_ID, "coverstories", "Cover Stories", "flipboard", null, false);
        }
        return coverStories;
    }

    /** A followed section with this id, or null. */
    public Section findSection(String remoteId) {
        if (remoteId == null) {
            return null;
        }
        for (Section section : sections) {
            if (section.matchesId(remoteId)) {
                return section;
            }
        }
        return null;
    }

    public Section findSectionById(String remoteId) {
        return findSection(remoteId);
    }

    /** The followed section with this id, or a new (not followed) section for it. */
    public Section getSectionById(String remoteId) {
        return getSection(remoteId, null, null, "flipboard", null, false);
    }

    public Section getSection(String remoteId) {
        return getSectionById(remoteId);
    }

    public Section getSection(String remoteId, String type, String title, String service, Object image, boolean localOnly) {
        Section found = findSection(remoteId);
        if (found != null) {
            return found;
        }
        if (Section.remoteIdsMatch(remoteId, Section.COVER_STORIES_ID)) {
            return getCoverStories();
        }
        return new Section(remoteId, type != null ? type : typeOf(remoteId), title, service != null ? service : "flipboard", image, localOnly);
    }

    public Section getOrCreateSection(String remoteId, String type, String title, String service, Object image, boolean localOnly) {
        return getSection(remoteId, type, title, service, image, localOnly);
    }

    public Section getSectionFromLink(FeedSectionLink link) {
        return getSection(link.remoteid, link.feedType, link.title, link.service, null, false);
    }

    public Section getSectionByLink(ValidSectionLink link) {
        return getSection(link.getRemoteId(), link.getFeedType(), link.getTitle(), link.getService(), null, false);
    }

    /** The feed type a remote id names ("topic/x" is a topic, "sid/.../magazine/..." a magazine). */
    static String typeOf(String remoteId) {
        if (remoteId == null) {
            return null;
        }
        if (remoteId.startsWith("topic/")) return "topic";
        if (remoteId.startsWith("board/")) return "board";
        if (remoteId.startsWith("hashtag/")) return "hashtag";
        if (remoteId.contains("/magazine/")) return "magazine";
        if (remoteId.contains("/community/")) return "community";
        if (remoteId.startsWith("profile/")) return "profile";
        return "topic";
    }

    public boolean isFollowing(Section section) {
        return section != null && findSection(section.remoteid) != null;
    }

    // Following

    /**
     * Follows the section: it is in the user's sections at once, and on the server when
     * updateServer. With addToHome it also goes on the home carousel; with syncAfter the user is
     * loaded again once the server has it.
     */
    public void followSection(Section section, boolean updateServer, boolean syncAfter, String from, Object actionValue, String referringSectionId, boolean addToHome) {
        followChanges.incrementAndGet();
        boolean wasFollowing = isFollowing(section);
        if (!wasFollowing) {
            List<Section> updated = new ArrayList<>(sections);
            updated.add(section);
            sections = updated;
        }
        UserService.Companion.getEventBus().post(new FollowingChanged(section, true));
        if (updateServer) {
            FlipboardManager.instance.getFlapClient().follow(section, addToHome).subscribe(
                    response -> {
                        applySections(response);
                        if (addToHome) {
                            flipboard.io.TopicRegistry.INSTANCE.onFavoritesChanged(response);
                        }
                        if (syncAfter) {
                            sync(null, 0);
                        }
                    },
                    error -> {
                        FlipboardManager.log("follow " + section.remoteid + " failed: " + error);
                        // A full home refuses the follow: it is undone, and the follow button says why.
                        if (addToHome && error instanceof FlapClient.FlapException && ((FlapClient.FlapException) error).getCode() == HttpURLConnection.HTTP_CONFLICT) {
                            if (!wasFollowing) {
                                List<Section> undone = new ArrayList<>(sections);
                                undone.remove(section);
                                sections = undone;
                            }
                            UserService.Companion.getEventBus().post(new FollowingChanged(section, wasFollowing, true));
                        }
                    });
        }
        FlipboardManager.instance.getAnalytics().logEvent("follow_section", FlipboardManager.bundleOf("section_id", section.remoteid, "nav_from", from));
    }

    public void unfollowSection(Section section, boolean updateServer, String from, Object actionValue, Object ad, String referringSectionId) {
        followChanges.incrementAndGet();
        List<Section> updated = new ArrayList<>(sections);
        for (int i = updated.size() - 1; i >= 0; i--) {
            if (updated.get(i).isSameSection(section)) {
                updated.remove(i);
            }
        }
        sections = updated;
        UserService.Companion.getEventBus().post(new FollowingChanged(section, false));
        if (updateServer) {
            FlipboardManager.instance.getFlapClient().unfollow(Collections.singletonList(section.remoteid)).subscribe(
                    response -> {
                        applySections(response);
                        flipboard.io.TopicRegistry.INSTANCE.onFavoritesChanged(response);
                    },
                    error -> FlipboardManager.log("unfollow " + section.remoteid + " failed: " + error));
        }
        FlipboardManager.instance.getAnalytics().logEvent("unfollow_section", FlipboardManager.bundleOf("section_id", section.remoteid, "nav_from", from));
    }

    /** Follows the section (as followSection, without adding it to the home carousel). */
    public void addSection(Section section, boolean updateServer, boolean syncAfter, String from, Object actionValue, Object ad, Object referringSectionId, Object unused) {
        followSection(section, updateServer, syncAfter, from, actionValue, referringSectionId instanceof String ? (String) referringSectionId : null, false);
    }

    /** Puts a followed section at the given place among the user's sections. */
    public void moveSection(Section section, int position) {
        List<Section> updated = new ArrayList<>(sections);
        Section known = findSection(section.remoteid);
        if (known == null) {
            return;
        }
        updated.remove(known);
        updated.add(Math.min(position, updated.size()), known);
        sections = updated;
    }

    /** Takes the followed sections of a server answer (if it has them). */
    public void applyServerSections(FlapClient.SectionsResponse response) {
        applySections(response);
    }

    /** Takes the server's list of followed sections, keeping the loaded state of known ones. */
    void applySections(FlapClient.SectionsResponse response) {
        if (response.getSections() == null) {
            return;
        }
        List<Section> merged = new ArrayList<>();
        for (Section fresh : response.getSections()) {
            merged.add(merge(fresh));
        }
        sections = merged;
    }

    /** The known instance of a section the server sent, updated from it; or the sent one if new. */
    Section merge(Section fresh) {
        Section known = findSection(fresh.remoteid);
        if (known == null && Section.remoteIdsMatch(fresh.remoteid, Section.COVER_STORIES_ID)) {
            known = coverStories;
        }
        if (known != null) {
            known.copyDescription(fresh);
            return known;
        }
        return fresh;
    }

    // Magazines

    public List<Magazine> getMagazines() {
        return magazines;
    }

    /** The magazines the user curates; the groups (community magazines) they belong to are apart. */
    public List<Magazine> getAllMagazines() {
        List<Magazine> own = new ArrayList<>();
        for (Magazine magazine : magazines) {
            if (!"community".equals(magazine.feedType)) {
                own.add(magazine);
            }
        }
        return own;
    }

    public Magazine findMagazine(String id) {
        if (id == null) {
            return null;
        }
        for (Magazine magazine : magazines) {
            if (id.equals(magazine.magazineTarget) || Section.remoteIdsMatch(id, magazine.remoteid)) {
                return magazine;
            }
        }
        return null;
    }

    public void addMagazine(Magazine magazine) {
        List<Magazine> updated = new ArrayList<>(magazines);
        updated.add(magazine);
        magazines = updated;
        magazinesChanged = true;
    }

    /** Marks the magazine list stale: the next sync loads it again. */
    public void setMagazinesChanged(boolean changed) {
        magazinesChanged = changed;
        if (changed && FlipboardManager.instance != null) {
            sync(null, 0);
        }
    }

    public boolean isMagazinesChanged() {
        return magazinesChanged;
    }

    /** The user contributes to (or owns) the magazine with this target. */
    public boolean isMagazineContributor(String magazineTarget) {
        return findMagazine(magazineTarget) != null;
    }

    // Sync

    /** Loads the user again from the server, reporting on syncStateBus. */
    public void sync() {
        sync(null, 0);
    }

    /**
     * After delayMillis, loads the user's sections, profile (magazines, accounts, notification
     * count) and muting state from the server, reporting SYNC_STARTED then SYNC_SUCCEEDED or
     * SYNC_FAILED on syncStateBus.
     */
    public void sync(Object reason, long delayMillis) {
        FlapClient client = FlipboardManager.instance.getFlapClient();
        AppSettings.ensureLoaded();
        int changesBefore = followChanges.get();
        Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
                .doOnNext(tick -> syncStateBus.emit(Message.SYNC_STARTED))
                .flatMap(tick -> Observable.zip(
                        client.userSections(uid),
                        client.profile(uid),
                        client.userState(),
                        (sectionsResponse, userProfile, state) -> {
                            if (followChanges.get() == changesBefore) {
                                applySections(sectionsResponse);
                            }
                            applyProfile(userProfile);
                            setUserState(state);
                            return true;
                        }))
                .subscribe(
                        done -> {
                            initialized = true;
                            magazinesChanged = false;
                            syncStateBus.emit(Message.SYNC_SUCCEEDED);
                        },
                        error -> {
                            FlipboardManager.log("sync of user " + uid + " failed: " + error);
                            syncStateBus.emit(Message.SYNC_FAILED);
                        });
    }

    void applyProfile(FlapClient.UserProfile userProfile) {
        profile = userProfile;
        magazines = userProfile.getMagazines() != null ? new ArrayList<>(userProfile.getMagazines()) : new ArrayList<>();
        List<Account> list = new ArrayList<>();
        if (!isAnonymous()) {
            list.add(Account.flipboard(userProfile));
        }
        setAccounts(list);
        setNotificationCount(userProfile.getNotificationCount());
    }

    /**
     * Reads the unread count from the server. The count event is sent even when the count did not
     * change, so a screen that started listening after the last change shows it too.
     */
    public void refreshNotificationCount() {
        FlipboardManager.instance.getFlapClient().notificationCount().subscribe(
                response -> {
                    notificationCount = response.getCount();
                    UserService.Companion.getEventBus().post(new NotificationCountEvent());
                },
                error -> FlipboardManager.log("notification count of user " + uid + " not read: " + error));
    }

    /** Tells the server the user has read their notifications; the unread count follows its answer. */
    public void markNotificationsRead() {
        FlipboardManager.instance.getFlapClient().markNotificationsRead().subscribe(
                response -> setNotificationCount(response.getCount()),
                error -> FlipboardManager.log("notifications of user " + uid + " not marked read: " + error));
    }

    void setNotificationCount(int count) {
        boolean changed = count != notificationCount;
        notificationCount = count;
        if (changed) {
            UserService.Companion.getEventBus().post(new NotificationCountEvent());
        }
    }

    /** Sends an event to the app's service event bus (UserService.eventBus). */
    public static void postEvent(Object event) {
        if (event instanceof ServiceEvent) {
            UserService.Companion.getEventBus().post((ServiceEvent) event);
        }
    }
}
