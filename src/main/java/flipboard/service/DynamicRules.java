package flipboard.service;

import android.net.Uri;

import java.util.List;

import events.EventEmitter;
import flipboard.model.FeedItem;
import flipboard.model.UserState;

/**
 * The rules that hide items from the user's feeds: the authors and source domains they muted.
 * Changes to the rules are announced on eventBus so shown feeds can filter again.
 */
public class DynamicRules {
    public final EventEmitter<UserService.SectionEvent> eventBus = new EventEmitter<>();

    public EventEmitter<UserService.SectionEvent> getEventBus() {
        return eventBus;
    }

    /**
     * True when the item comes from a muted source domain or author. With includeOriginal, the
     * item an activity or status refers to is checked as well.
     */
    public boolean shouldFilterItem(FeedItem item, boolean includeOriginal) {
        if (item == null) {
            return false;
        }
        UserState state = FlipboardManager.instance.getUser().mutingData();
        if (state == null || state.state == null || state.state.data == null) {
            return false;
        }
        List<String> domains = state.state.data.mutedSourceDomains;
        List<UserState.MutedAuthor> authors = state.state.data.mutedAuthors;
        if (matches(item, domains, authors)) {
            return true;
        }
        return includeOriginal && item.getRefersTo() != null && item.getRefersTo() != item
                && matches(item.getRefersTo(), domains, authors);
    }

    private static boolean matches(FeedItem item, List<String> domains, List<UserState.MutedAuthor> authors) {
        String url = item.getSourceURL();
        if (url != null && domains != null) {
            String host = Uri.parse(url).getHost();
            if (host != null) {
                for (String domain : domains) {
                    if (host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase())) {
                        return true;
                    }
                }
            }
        }
        String author = item.getAuthorUsername();
        if (author != null && authors != null) {
            for (UserState.MutedAuthor muted : authors) {
                if (author.equals(muted.authorUsername)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Tells the shown feeds the rules changed. */
    void rulesChanged() {
        eventBus.post(new UserService.SectionEvent(null, "rules_changed"));
    }
}
