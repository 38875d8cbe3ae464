/*
 * Holds a franchise page's container item, its page position and titles, and converts them to and
 * from a Bundle. toBundle stores the item only as its id and section id. fromBundle looks both up
 * again in the current user's sections, so it needs that section to still exist and hold the item.
 */
package flipboard.gui.section;

import android.os.Bundle;

import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;

public class FranchiseArgs {
    public final FeedItem item;
    public String footerTitle;
    /**
     * -1 marks a position that was never set.
     */
    public int pageInFranchise = -1;
    public int totalPagesInFranchise = -1;
    String title;
    String remoteId;

    public FranchiseArgs(FeedItem item) {
        this.item = item;
    }

    public static FranchiseArgs fromBundle(Bundle args) {
        String containerItemSectionId = args.getString("franchiseGroupItemSectionId");
        Section containerSection = FlipboardManager.getInstance().getUser().findSectionById(containerItemSectionId);
        // A missing section or item yields null rather than a partial object, so callers must
        // handle null.
        if (containerSection != null) {
            String containerItemId = args.getString("franchiseGroupItemId");
            FeedItem containerItem = containerSection.findItemById(containerItemId);
            if (containerItem != null) {
                FranchiseArgs franchiseArgs = new FranchiseArgs(containerItem);
                // getInt gives 0 for an absent key, so a bundle lacking these keys yields 0, not
                // -1.
                franchiseArgs.pageInFranchise = args.getInt("pageInFranchise");
                franchiseArgs.totalPagesInFranchise = args.getInt("totalPagesInFranchise");
                franchiseArgs.remoteId = args.getString("remoteid");
                franchiseArgs.title = args.getString("title");
                franchiseArgs.footerTitle = args.getString("footerTitle");
                return franchiseArgs;
            }
        }
        return null;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // These keys must match the ones read in fromBundle.
        bundle.putString("franchiseGroupItemId", item.getId());
        bundle.putString("franchiseGroupItemSectionId", item.getSectionID());
        bundle.putString("title", title);
        bundle.putString("footerTitle", footerTitle);
        bundle.putString("remoteid", remoteId);
        bundle.putInt("pageInFranchise", pageInFranchise);
        bundle.putInt("totalPagesInFranchise", totalPagesInFranchise);
        return bundle;
    }
}
