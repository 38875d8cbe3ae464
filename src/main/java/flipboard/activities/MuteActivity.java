/*
 * Shows the user's muted source domains and muted authors as one checkbox list, and writes the
 * user's edits back when the screen pauses. onCreate reads the user state once and builds a
 * MuteAdapter. The adapter's constructor flattens that state into header rows, domain rows in
 * stored order, and author rows sorted by name. Checkbox clicks only flip flags on the row
 * objects. Nothing is sent until onPause calls saveChanges, which batches mute and unmute requests
 * for authors and unmute requests for unchecked domains through the user service.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import app.ui.CrashLogger;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView2;
import flipboard.json.JsonMapper;
import flipboard.model.ConfigService;
import flipboard.model.UserState;
import flipboard.service.UserService;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import app.R;

public class MuteActivity extends FlipboardActivity {
    UserService userService;
    /**
     * The adapter reads the muted domain and author lists from this state only when it is
     * constructed, so later changes to the state do not show up in the list.
     */
    UserState.State userState;
    private MuteAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base onCreate has already started finishing the activity, returning here skips
        // building the adapter and the layout.
        if (isFinishing()) return;

        userService = appManager.getUserService();
        userState = userService.getUserState().state;
        adapter = new MuteAdapter();

        setContentView(R.layout.mute_activity);

        getToolbar().setTitle(getText(R.string.mute_topics_and_authors_title));

        ListView listView = (ListView) findViewById(R.id.mute_list_view);
        // The empty view is inflated without a parent and added to the root layout, because
        // ListView only toggles the visibility of an empty view that is already in the hierarchy.
        // It appears when neither domains nor authors are muted.
        View emptyView = View.inflate(this, R.layout.mute_activity_empty_view, null);
        ((ViewGroup) findViewById(R.id.mute_root_view)).addView(emptyView);
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Edits are committed on pause, so leaving the screen pushes pending changes. The changed
        // flags are reset inside saveChanges, which keeps a second pause from resending the same
        // authors.
        adapter.saveChanges();
    }

    /**
     * The view adapter that will display all the Mutes.
     */
    class MuteAdapter extends ArrayAdapter<Object> {
        /**
         * sourceItems tracks the domain rows for saveChanges.
         */
        List<MutedSourceItem> sourceItems = new ArrayList<MutedSourceItem>();
        /**
         * authorItems stays null when the user has no muted authors, and saveChanges relies on
         * that to skip the author pass.
         */
        List<MutedAuthorItem> authorItems;

        MuteAdapter() {
            // The layout and text view ids are 0 because getView builds every row itself.
            super(MuteActivity.this, 0, 0);

            // A section header is added only when its section has entries, so an empty state adds
            // no rows at all.
            if (!userState.data.mutedSourceDomains.isEmpty()) {
                add(new SectionHeaderItem(getString(R.string.mute_domains_section_name)));
                for (final String domain : userState.data.mutedSourceDomains) {
                    MutedSourceItem item = new MutedSourceItem(domain);
                    sourceItems.add(item);
                    add(item);
                }
            }

            if (userState.data.mutedAuthors.size() > 0) {
                add(new SectionHeaderItem(getString(R.string.mute_authors_section_name)));
                // createAuthorItems appends the sorted rows to the adapter itself, so the authors
                // section always follows the domains section.
                authorItems = createAuthorItems(userState.data.mutedAuthors);
            }
        }

        List<MutedAuthorItem> createAuthorItems(List<UserState.MutedAuthor> mutedAuthors) {
            List<MutedAuthorItem> list = new ArrayList<MutedAuthorItem>(mutedAuthors.size());
            int size = mutedAuthors.size();
            for (int i = 0; i < size; i++) {
                try {
                    final UserState.MutedAuthor mutedAuthor = mutedAuthors.get(i);
                    list.add(new MutedAuthorItem(mutedAuthor));
                } catch (ClassCastException e) {
                    // A ClassCastException here means a list element is not really a MutedAuthor,
                    // since generic types are not checked at runtime. That element is logged as
                    // JSON and left out instead of failing the whole screen.
                    CrashLogger.logNonFatal(new RuntimeException("Invalid muted author", e), JsonMapper.toJson(mutedAuthors.get(i)));
                }
            }
            // Sorting happens before the rows are added, so the on-screen order is
            // case-insensitive by display name: "bob", "Alice" and "carol" become Alice, bob,
            // carol.
            Collections.sort(list, new Comparator<MutedAuthorItem>() {
                @Override
                public int compare(MutedAuthorItem lhs, MutedAuthorItem rhs) {
                    return lhs.getDisplayName().compareToIgnoreCase(rhs.getDisplayName());
                }
            });

            for (MutedAuthorItem item : list) {
                add(item);
            }

            return list;
        }

        void saveChanges() {
            if (authorItems != null) {
                List<UserState.MutedAuthor> authorsToMute = null;
                List<UserState.MutedAuthor> authorsToUnmute = null;

                for (MutedAuthorItem item : authorItems) {
                    // Only toggled rows are sent. A row that is unchecked and then rechecked still
                    // has changed set and muted true, so its author is passed to muteAuthors
                    // again.
                    if (item.changed) {
                        // Clearing the flag stops the next pause from sending this author again
                        // unless the user toggles it once more.
                        item.changed = false;
                        if (item.muted) {
                            // The batch lists are created lazily, and a list that stays null means
                            // its service call is skipped entirely.
                            if (authorsToMute == null) {
                                authorsToMute = new ArrayList<UserState.MutedAuthor>();
                            }
                            authorsToMute.add(item.author);
                        } else {
                            if (authorsToUnmute == null) {
                                authorsToUnmute = new ArrayList<UserState.MutedAuthor>();
                            }
                            authorsToUnmute.add(item.author);
                        }
                    }
                }

                if (authorsToMute != null) {
                    userService.muteAuthors(authorsToMute);
                }

                if (authorsToUnmute != null) {
                    userService.unmuteAuthors(authorsToUnmute);
                }
            }

            List<MutedSourceItem> removedSourceItems = new LinkedList<>();
            List<String> removedSourceDomains = new LinkedList<>();

            for (MutedSourceItem item : sourceItems) {
                // enabled is false only when the user unchecked the domain, so the domain is
                // collected for unmuting.
                if (!item.enabled) {
                    removedSourceItems.add(item);
                    removedSourceDomains.add(item.domain);
                }
            }

            if (!removedSourceItems.isEmpty()) {
                // Dropping these items from sourceItems keeps a later pause from unmuting them
                // again, while their rows stay in the adapter.
                sourceItems.removeAll(removedSourceItems);
                userService.unmuteSourceDomains(removedSourceDomains);
            }

            // RESULT_OK is set on every save, whether or not anything changed.
            setResult(RESULT_OK);
        }

        @Override
        public boolean isEnabled(int position) {
            // Only author rows count as enabled list items. Headers and domain rows do not, though
            // the checkbox listeners on domain rows still fire.
            return getItem(position) instanceof MutedAuthorItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            Object item = getItem(position);
            View view = null;
            if (item instanceof SectionHeaderItem) {
                view = inflater.inflate(R.layout.list_item_header, parent, false);
                ((FLTextView2) view.findViewById(R.id.list_item_header_title)).setText(((SectionHeaderItem) item).title);
            } else if (item instanceof MutedAuthorItem) {
                final MutedAuthorItem authorItem = (MutedAuthorItem) item;
                view = inflater.inflate(R.layout.mute_activity_list_item, parent, false);

                // The author's service name selects the config whose icon64URL becomes the row
                // logo. The image is loaded only when the layout has a logo view and that URL is
                // non-null.
                ConfigService service = appManager.getConfigService(authorItem.author.serviceName);
                FLMediaView mediaView = (FLMediaView) view.findViewById(R.id.mute_activity_list_item_logo);
                if (mediaView != null && service.icon64URL != null) {
                    ImageLoader.with(MuteActivity.this)
                            .load(service.icon64URL)
                            .into(mediaView);
                }
                ((FLTextView2) view.findViewById(R.id.mute_activity_list_item_heading)).setText(authorItem.getDisplayName());
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.mute_activity_list_item_checkbox);
                checkBox.setChecked(authorItem.muted);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // muted mirrors the checkbox, and changed marks the row so that
                        // saveChanges includes it.
                        authorItem.muted = checkBox.isChecked();
                        authorItem.changed = true;
                    }
                });
            } else if (item instanceof MutedSourceItem) {
                final MutedSourceItem sourceItem = (MutedSourceItem) item;
                // Domain rows reuse the author row layout with the logo hidden.
                view = inflater.inflate(R.layout.mute_activity_list_item, parent, false);
                ((FLMediaView) view.findViewById(R.id.mute_activity_list_item_logo)).setVisibility(View.GONE);
                ((FLTextView2) view.findViewById(R.id.mute_activity_list_item_heading)).setText(sourceItem.getDomain());
                final CheckBox checkBox = (CheckBox) view.findViewById(R.id.mute_activity_list_item_checkbox);
                // A checked box means the domain is still muted.
                checkBox.setChecked(sourceItem.enabled);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sourceItem.enabled = checkBox.isChecked();
                    }
                });
            }
            return view;
        }

        class SectionHeaderItem {
            String title;

            SectionHeaderItem(String title) {
                this.title = title;
            }
        }

        class MutedAuthorItem {
            UserState.MutedAuthor author;
            boolean muted = true;
            boolean changed;

            MutedAuthorItem(UserState.MutedAuthor author) {
                this.author = author;
            }

            /**
             * The name falls back from the display name to the username and then to "", so the
             * sort comparator never receives null.
             */
            String getDisplayName() {
                String authorName = this.author.authorDisplayName;
                if (authorName == null) {
                    authorName = this.author.authorUsername;
                }
                if (authorName == null) {
                    authorName = "";
                }
                return authorName;
            }
        }

        class MutedSourceItem {
            /**
             * true means the domain is still muted; unchecking it sets this to false so that
             * saveChanges unmutes the domain.
             */
            boolean enabled = true;
            String domain;

            MutedSourceItem(String domain) {
                this.domain = domain;
            }

            String getDomain() {
                return domain;
            }
        }
    }

    @Override
    public String getPageName() {
        return "mute";
    }
}
