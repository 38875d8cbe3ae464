package flipboard.service;

import flipboard.activities.FlipboardActivity;
import io.reactivex.Observable;
import kotlin.Pair;

/**
 * The table-of-contents calls of the content server that act on a section as a whole: invites to
 * contribute to a magazine.
 */
public class TocService {
    /**
     * Creates an invite to contribute to the section; the result is the invite text and its URL.
     */
    public Observable<Pair<String, String>> createInvite(FlipboardActivity activity, String sectionId, String title, String remoteId, boolean asContributor, String rootTopicId) {
        return FlipboardManager.instance.getFlapClient()
                .createInvite(remoteId != null ? remoteId : sectionId, title, asContributor ? "contributor" : "reader", rootTopicId)
                .map(result -> {
                    if (!result.success || result.result == null) {
                        throw new IllegalStateException(result.errormessage != null ? result.errormessage : "invite failed");
                    }
                    String text = title != null ? "Join me in contributing to " + title : "Join me on Flipboard";
                    return new Pair<>(text, FlapClient.resolve(result.result));
                });
    }
}
