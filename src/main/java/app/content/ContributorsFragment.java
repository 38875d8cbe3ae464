/*
 * Shows a magazine section's owner and contributors in a list with two header rows, opens a tapped
 * contributor's profile section, and lets a user for whom the section's isAuthor holds remove a
 * contributor through a confirm snackbar followed by an undo snackbar. onCreate looks up the
 * section from the id argument, reads the rights, subscribes to section load events and starts
 * fetching contributors. onCreateView then builds the adapter, which must exist before
 * onCreateOptionsMenu reads its count. A removal waits in pendingRemoval and is sent to the server
 * only when the undo snackbar is dismissed or the fragment pauses; a failed request rebuilds the
 * list from the section. The adapter keeps a full row list and a filtered one driven by the
 * toolbar search field.
 */
package app.content;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import app.carousel.SectionFetcher;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView2;
import flipboard.gui.FollowButton;
import flipboard.gui.ToastHelper;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.SectionNavigator;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.RequestHandler;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

import hj.StringFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;

import app.R;

import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.listeners.EventListener;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * Displays the contributors of a magazine section, with the ability to remove contributors
 * and view their profiles.
 */
public class ContributorsFragment extends PageTrackingFragment {
    // UI bindings
    private FLToolbar toolbar;
    /**
     * Besides showing the rows, the list is the anchor both snackbars attach to.
     */
    private ListView listView;

    /**
     * Set in onCreate and read by nearly every method below, so none of them may run before
     * onCreate.
     */
    Section section;
    /**
     * canEdit gates long-press removal and canInvite gates the s9 menu item; readRights sets both,
     * and they are read again once the section loads.
     */
    boolean canEdit;
    boolean canInvite;
    /**
     * The contributor already taken out of the adapter but not yet removed on the server, or null
     * when nothing waits; undo or removePendingContributor clears it.
     */
    Commentary pendingRemoval;
    /**
     * Created in onCreateView, so it is null until the view exists.
     */
    ContributorAdapter contributorAdapter;
    /**
     * Subscription to section load events, made in onCreate and disposed in onDestroy.
     */
    Disposable contributorLoads;

    /**
     * The id is stored under "extra_section_id", which onCreate reads back to look up the section.
     */
    public static ContributorsFragment newInstance(String sectionId) {
        ContributorsFragment contributorsFragment = new ContributorsFragment();
        Bundle args = new Bundle();
        args.putString("extra_section_id", sectionId);
        contributorsFragment.setArguments(args);
        return contributorsFragment;
    }

    /**
     * The owner row is built in populate without section links, so its link comes from the
     * section's own profile link; other rows use their first section link. Nothing opens for a
     * null commentary, a row with no link, or a fragment with no context.
     */
    void openContributor(Commentary commentary) {
        if (commentary == null) {
            return;
        }
        FeedSectionLink link = null;
        if (commentary.type.equals("owner")) {
            link = section.getSectionInfo().getProfileSectionLink();
        } else if (commentary.sectionLinks != null && !commentary.sectionLinks.isEmpty()) {
            link = commentary.sectionLinks.get(0);
        }
        Context context = getContext();
        if (context == null || link == null) {
            return;
        }
        SectionNavigator.forLink(link).open(context, "contributor_list");
    }

    /**
     * Stays up until acted on or replaced, and swiping cannot close it. Its action is undo; any
     * dismissal sends the pending removal.
     */
    void showUndoSnackbar() {
        SnackbarManager.show(Snackbar.with(getActivity())
                .duration(Snackbar.SnackbarDuration.LENGTH_INDEFINITE)
                .colorResource(R.color.k)
                .text(R.string.w6)
                .textColorResource(R.color.S)
                .textTypeface(FlipboardManager.getInstance().getTypeface())
                .actionLabel(R.string.xc)
                .actionColorResource(R.color.c)
                .actionLabelTypeface(FlipboardManager.getInstance().getTypeface())
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        // Cleared before anything else so that a dismiss callback arriving
                        // afterwards finds nothing to send.
                        pendingRemoval = null;
                        // Only the adapter's lists lost the row, so rebuilding from the section
                        // brings the contributor back.
                        contributorAdapter.populate(section);
                        contributorAdapter.notifyDataSetChanged();
                    }
                })
                .eventListener(new EventListener() {
                    @Override
                    public void onDismiss(Snackbar snackbar) {
                        // Replacement counts too: if the user confirms a second removal, its
                        // snackbar replaces this one, so the first removal is sent before the
                        // second becomes pending.
                        removePendingContributor();
                    }
                    @Override
                    public void onDismissByReplace(Snackbar snackbar) { removePendingContributor(); }
                    @Override
                    public void onDismissed(Snackbar snackbar) { }
                    @Override
                    public void onShow(Snackbar snackbar) { }
                    @Override
                    public void onShowByReplace(Snackbar snackbar) { }
                    @Override
                    public void onShown(Snackbar snackbar) { }
                })
                .attachToAbsListView(listView)
                .swipeToDismiss(false));
    }

    /**
     * The confirm step runs for a limited time and has no event listener, so letting it expire
     * changes nothing; only its action moves the contributor into the pending state.
     */
    void confirmRemoval(Commentary contributor) {
        SnackbarManager.show(Snackbar.with(getActivity())
                .duration(Snackbar.SnackbarDuration.LENGTH_LONG)
                .colorResource(R.color.k)
                .text(R.string.v6)
                .textColorResource(R.color.S)
                .textTypeface(FlipboardManager.getInstance().getTypeface())
                .actionLabel(R.string.T8)
                .actionColorResource(R.color.y)
                .actionLabelTypeface(FlipboardManager.getInstance().getTypeface())
                .actionListener(new ActionClickListener() {
                    @Override
                    public void onActionClicked(Snackbar snackbar) {
                        // The removal is only sent once the undo snackbar goes away.
                        pendingRemoval = contributor;
                        // Only the adapter's lists change here; the section still lists the
                        // contributor, which is what undo and a failed request rebuild from.
                        contributorAdapter.removeContributor(pendingRemoval);
                        contributorAdapter.notifyDataSetChanged();
                        // This snackbar is replaced by the undo one, which then owns the pending
                        // removal.
                        showUndoSnackbar();
                    }
                })
                .attachToAbsListView(listView)
                .swipeToDismiss(false));
    }

    // Removes pending contributor if pending.
    void removePendingContributor() {
        // Read into a local because the field is cleared below while the request and its callback
        // still need the contributor.
        final Commentary contributor = pendingRemoval;
        if (contributor == null) {
            return;
        }
        // Clears pending removal before the request is sent.
        pendingRemoval = null;
        // Clearing pendingRemoval before this call means a second call, from the snackbar callback
        // or onPause, sends no duplicate request.
        section.removeContributor(contributor, new RequestHandler.MagazineCallback<Map<String, Object>>() {
            // On success the row is already gone from the adapter, so nothing more is done.
            @Override
            public void onSuccess(Map<String, Object> result) {
            }

            @Override
            public void onFailure(String errorMessage) {
                // The failure arrives on the client's thread, so the message and the list's
                // change run on the main thread.
                FlipboardManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        // reset the contributor list.
                        FlipboardActivity flipboardActivity = getFlipboardActivityOrNull();
                        // The activity may be gone or inactive by the time the failure arrives;
                        // then the toast is skipped but the list is still rebuilt.
                        if (flipboardActivity != null && flipboardActivity.isActive()) {
                            ToastHelper.showError(flipboardActivity,
                                    flipboardActivity.getString(R.string.Q7));
                        }

                        // Rebuilding from the section restores the contributor whose removal
                        // failed; the adapter is notified in the same step.
                        contributorAdapter.populate(section);
                        contributorAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    // Lifecycle
    // -------------

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // onCreateView has run by now, so the toolbar exists when it becomes the support action
        // bar.
        super.onActivityCreated(savedInstanceState);
        FlipboardActivity flipboardActivity = getFlipboardActivityOrNull();
        if (flipboardActivity != null) {
            flipboardActivity.setSupportActionBar(toolbar);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called for the fragment.
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // Precondition: the fragment is built through newInstance, so the arguments and the id are
        // present.
        String sectionId = args.getString("extra_section_id");
        // The load-event filter below matches this exact Section instance by identity.
        section = FlipboardManager.getInstance().getUser().getSection(sectionId, "magazine", null, null, null, false);
        readRights();
        // The section may not have its contributors yet (e.g. a magazine the user does not
        // follow): they are loaded, and the list and its menu are built again when they arrive.
        contributorLoads = Section.getEventBus().events()
                .filter(event -> event.getSection() == section && event instanceof Section.SectionLoadResult.SectionLoadSuccess)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(event -> onContributorsLoaded());
        // Fetched only after subscribing, so the success event of this fetch reaches the
        // subscription.
        section.fetchContributors();
        // A magazine the user does not follow is not loaded yet: its owner comes with it.
        if (section.getAuthorDisplayName() == null) {
            section.fetch(false);
        }
    }

    /**
     * Only the owner removes contributors; invites follow Section.canInviteContributors. The
     * server holds the same rules. Read again once the section loads (its owner comes with it).
     */
    void readRights() {
        canEdit = section.isAuthor(FlipboardManager.getInstance().getUser());
        canInvite = section.canInviteContributors(FlipboardManager.getInstance().getUser());
    }

    /**
     * Rights are read before the early return, so a menu built later by onCreateOptionsMenu still
     * sees the loaded values.
     */
    void onContributorsLoaded() {
        readRights();
        // A removal waiting on its undo snackbar keeps the list as it is.
        if (contributorAdapter == null || pendingRemoval != null) {
            // With no adapter yet, onCreateView will populate from the already loaded section
            // anyway.
            return;
        }
        contributorAdapter.populate(section);
        contributorAdapter.notifyDataSetChanged();
        if (getActivity() != null) {
            // Rebuilding the menu lets the s9 item follow the new rights and the search item
            // follow the new row count.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onDestroy() {
        // Stops load events from reaching the adapter after destruction; the subscription exists
        // because onCreate always creates it.
        contributorLoads.dispose();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        toolbar.inflateMenu(R.menu.b);
        // Users who cannot invite lose the s9 item, the one onOptionsItemSelected turns into an invite-contributors
        // action.
        if (!canInvite) {
            menu.removeItem(R.id.s9);
        }

        // Uses contributorAdapter, which only onCreateView creates. The count includes the two header rows
        // and the owner row, so 7 contributors already give 10 rows and show search. A filtered
        // list counts only its visible rows.
        if (contributorAdapter.getCount() < 10) {
            menu.removeItem(R.id.z9);
        } else {
            final MenuItem searchItem = menu.findItem(R.id.z9);
            final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling;
                    // filtering already happens on each change.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String filter) {
                    // Each change queues a run on the adapter's single Filter, which publishes
                    // results in the order the queries were made.
                    contributorAdapter.getFilter().filter(filter);
                    return true;
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // When the field loses focus it collapses and its query is emptied; the empty
                    // query reaches onQueryTextChange, and the empty filter restores every row.
                    if (!hasFocus) {
                        MenuItemCompat.collapseActionView(searchItem);
                        searchView.setQuery("", false);
                    }
                }
            });
        }

        // The parent hook runs only after the items have been adjusted.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the returned view to the container.
        View v = inflater.inflate(R.layout.b2, container, false);
        toolbar = v.findViewById(R.id.Mi);
        listView = v.findViewById(R.id.L8);

        toolbar.setTitle(R.string.x6);

        // Must be built here, before the menu is created, because onCreateOptionsMenu reads its
        // count.
        contributorAdapter = new ContributorAdapter();
        // Relies on the section set in onCreate.
        contributorAdapter.populate(section);
        listView.setAdapter(contributorAdapter);

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FlipboardActivity flipboardActivity = getFlipboardActivityOrNull();
        // Only s9 is handled here, and that item exists only when canInvite held at menu creation;
        // every selection still goes to super, whose result is returned.
        if (flipboardActivity != null && item.getItemId() == R.id.s9) {
            SectionFetcher.inviteContributors(flipboardActivity, section, null,
                    "magazine_contributors");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen while the undo snackbar is up sends the removal now; because the
        // field is cleared, a later dismiss callback sends nothing twice.
        removePendingContributor();
    }

    // List Adapter
    // ------------

    class ContributorAdapter extends BaseAdapter implements Filterable {
        /**
         * allContributors holds every row, including the two synthetic headers and the owner row.
         * visibleContributors is the subset the list shows after filtering. The filter reads
         * allContributors off the UI thread, so it iterates a snapshot of the list.
         */
        final List<Commentary> allContributors = new CopyOnWriteArrayList<>();
        final List<Commentary> visibleContributors = new ArrayList<>();
        /** One filter for every search, so its queue publishes the results in order. */
        private Filter filter;

        /**
         * One holder per row view, kept in the view's tag; it keeps the last bound contributor so
         * clicks act on the row's current contributor after the view is recycled.
         */
        class ContributorViewHolder implements View.OnClickListener, View.OnLongClickListener {
            private Commentary commentary;
            FLTextView2 authorName;
            FLTextView2 authorUsername;
            FLMediaView avatarView;
            FollowButton followButton;
            ContributorViewHolder(View view) {
                authorName = view.findViewById(R.id.wj);
                authorUsername = view.findViewById(R.id.o1);
                avatarView = view.findViewById(R.id.s8);
                followButton = view.findViewById(R.id.S5);

                // The whole row view takes clicks and long clicks, so the entire row is the touch
                // target.
                view.setBackgroundResource(R.drawable.n1);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);

                FlipboardManager flipboardManager = FlipboardManager.getInstance();
                Resources resources = flipboardManager.getResources();
                // The avatar is forced square, using the n0 dimension for both sides.
                int avatarSize = resources.getDimensionPixelSize(R.dimen.n0);
                ViewGroup.LayoutParams lp = avatarView.getLayoutParams();
                lp.width = avatarSize;
                lp.height = avatarSize;
                avatarView.setVisibility(View.VISIBLE);
                followButton.setInverted(false);
                followButton.setFrom("magazine_contributors");
            }
            /**
             * Called on every getView for a contributor or owner row, new or recycled, so every
             * field is set again each time.
             */
            void bind(Commentary contributor) {
                commentary = contributor;
                authorName.setText(commentary.authorDisplayName);
                authorUsername.setText(commentary.authorUsername);

                // Avatars
                avatarView.clear();
                ImageLoader.with(getContext())
                        .circleCrop()
                        .placeholder(R.drawable.o)
                        .load(commentary.authorImage)
                        .into(avatarView);

                // Shown only for a signed-in user and a row with a section link; the owner row,
                // built without links, always hides the button.
                if (!FlipboardManager.getInstance().getUser().isAnonymous() && commentary.sectionLinks != null &&
                        !commentary.sectionLinks.isEmpty()) {
                    followButton.setSection(FlipboardManager.getInstance().getUser().getSectionFromLink(commentary.sectionLinks.get(0)));
                    followButton.setFeedId(section.getFeedId());
                    followButton.setVisibility(View.VISIBLE);
                } else {
                    followButton.setVisibility(View.GONE);
                }
            }
            @Override
            public void onClick(View v) {
                openContributor(commentary);
            }
            @Override
            public boolean onLongClick(View v) {
                // Returning false leaves the long press unconsumed when the user may not edit or
                // the row is the owner's, which cannot be removed.
                if (!canEdit) {
                    return false;
                }
                if ("owner".equals(commentary.type)) {
                    return false;
                }
                confirmRemoval(commentary);
                return true;
            }
        }

        class HeaderViewHolder {
            FLTextView2 titleView;
            HeaderViewHolder(View view) {
                titleView = view.findViewById(R.id.gi);
            }
        }

        /**
         * List.remove drops the first matching element from each list; the object passed is the
         * one the lists hold, so removal during a search updates both.
         */
        public void removeContributor(Commentary contributor) {
            visibleContributors.remove(contributor);
            allContributors.remove(contributor);
        }

        /**
         * Rows always come in the same order: title header, owner row, count header, then the
         * contributors. For example, a server list of the owner plus 3 others gives 3 contributors
         * and 6 rows, with the count header formatted from t6 and 3. Exactly 1 contributor uses
         * the singular s6 text; 0 still uses t6. Any active filter is dropped, since every row
         * becomes visible again.
         */
        public void populate(Section section) {
            // The server's list holds the owner too (typed "owner"): the owner row stands for it.
            List<Commentary> contributors = new ArrayList<>();
            if (section.getContributors() != null) {
                for (Commentary contributor : section.getContributors()) {
                    if (!"owner".equals(contributor.type)) {
                        contributors.add(contributor);
                    }
                }
            }
            // Both lists are emptied before refilling, so repeated calls never duplicate rows.
            visibleContributors.clear();
            allContributors.clear();

            Commentary commentary;
            commentary = new Commentary();
            commentary.type = "header";
            // Header rows carry their title in authorDisplayName, which getView shows in the
            // header layout.
            commentary.authorDisplayName = FlipboardManager.getInstance().getAppContext().getString(R.string.u6);
            allContributors.add(commentary);

            commentary = new Commentary();
            commentary.type = "owner";
            commentary.authorDisplayName = section.getAuthorDisplayName();
            // The feed item may be null before the section has loaded; the owner row then has no
            // image or username.
            FeedItem sourceItem = section.getFeedItem();
            if (sourceItem != null) {
                commentary.authorImage = sourceItem.getPrimaryItem().getAuthorImage();
                commentary.authorUsername = sourceItem.getPrimaryItem().getAuthorUsername();
            }
            allContributors.add(commentary);

            final int count = contributors != null ? contributors.size() : 0;
            commentary = new Commentary();
            commentary.type = "header";
            if (count == 1) {
                commentary.authorDisplayName =
                        FlipboardManager.getInstance().getAppContext().getString(R.string.s6);
            } else {
                commentary.authorDisplayName = StringFormatter.format(
                        FlipboardManager.getInstance().getAppContext().getString(R.string.t6),
                        count);
            }
            allContributors.add(commentary);

            if (contributors != null) {
                allContributors.addAll(contributors);
            }
            visibleContributors.addAll(allContributors);
        }

        @Override
        public Commentary getItem(int position) {
            return visibleContributors.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift whenever the filter or a removal changes the
            // visible rows.
            return position;
        }

        @Override
        public int getCount() {
            return visibleContributors.size();
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled, so the list treats them as not clickable.
            return !"header".equals(getItem(position).type);
        }

        @Override
        public int getItemViewType(int position) {
            // Headers are type 1 and all other rows type 0; with getViewTypeCount returning 2, the
            // ListView recycles a view only into rows of its own type, which is what lets getView
            // cast the tag to the matching holder.
            return "header".equals(getItem(position).type) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Commentary contributor = getItem(position);
            if (getItemViewType(position) == 0) {
                ContributorViewHolder holder;
                if (convertView == null) {
                    view = View.inflate(parent.getContext(), R.layout.l0, null);
                    holder = new ContributorViewHolder(view);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ContributorViewHolder) view.getTag();
                }
                holder.bind(contributor);
            } else {
                HeaderViewHolder headerHolder;
                if (convertView == null) {
                    view = View.inflate(parent.getContext(), R.layout.n0, null);
                    headerHolder = new HeaderViewHolder(view);
                    view.setTag(headerHolder);
                } else {
                    view = convertView;
                    headerHolder = (HeaderViewHolder) view.getTag();
                }
                headerHolder.titleView.setText(contributor.authorDisplayName);
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            // Created once and reused for every query.
            if (filter == null) filter = new Filter() {
                // Runs on the Filter's worker thread and reads only allContributors; the visible
                // list is touched only in publishResults.
                @Override protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    List<Commentary> values = filterContributors(constraint);
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = values;
                    filterResults.count = values.size();
                    return filterResults;
                }
                @Override protected void publishResults(CharSequence constraint,
                        Filter.FilterResults results) {
                    // Runs on the main thread and replaces the visible rows in place with the
                    // worker's result.
                    visibleContributors.clear();
                    //noinspection unchecked
                    visibleContributors.addAll((List<Commentary>) results.values);
                    ContributorAdapter.this.notifyDataSetChanged();
                }
                private List<Commentary> filterContributors(CharSequence filter) {
                    // For an empty query the full list itself is returned rather than a copy;
                    // publishResults copies it into visibleContributors, so the two lists stay
                    // separate.
                    if (filter.length() == 0) {
                        return allContributors;
                    }
                    // Case-insensitive match on the display name.
                    String query = filter.toString().toLowerCase();
                    List<Commentary> filtered = new ArrayList<>();
                    for (Commentary commentary : allContributors) {
                        if (commentary.authorDisplayName.toLowerCase().contains(query)) {
                            filtered.add(commentary);
                        }
                    }
                    return filtered;
                }
            };
            return filter;
        }

    }

}
