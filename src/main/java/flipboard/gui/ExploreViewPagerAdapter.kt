/*
 * Feeds a ViewPager with one list page per explore folder group. updateFolders turns the folder
 * config into three index-aligned lists of titles, section lists and group ids, then notifies the
 * pager. instantiateItem reads those lists by position to fill a pooled page view, whose ListView
 * gets a fresh ExploreListAdapter. Each section list is ordered by groupSections, which clusters
 * items by subhead, and groupBricks, which merges neighbouring bricks into multi-column rows.
 * destroyItem returns page views to the pool, and the page-0 list adapter is kept so the carousel
 * auto-scroll can be started and stopped from outside.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.viewpager.widget.PagerAdapter
import flipboard.activities.FlipboardActivity
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import app.R.id as IdRes
import app.R.layout as LayoutRes
import utils.CollectionUtil
import utils.ObjectPool
import java.util.Locale

internal class ExploreViewPagerAdapter(activity: FlipboardActivity) : PagerAdapter() {
    private val activity: FlipboardActivity
    private var pageTitles = emptyList<String>()
    private var pageSections = emptyList<List<ContentDrawerListItem>>()
    private var groupIds = emptyList<String>()
    /**
     * Recycled page views are keyed by ExploreTabViewHolder; destroyItem puts views in and
     * instantiateItem takes one out before it inflates a new one.
     */
    private val viewPool = ObjectPool<Any>(1, 3)
    /**
     * Holds the list adapter of page 0 only. It is cleared when page 0 is destroyed, and the
     * carousel auto-scroll methods do nothing while it is null.
     */
    private var currentAdapter: ExploreListAdapter? = null

    /**
     * Groups series of ConfigSection items that have a 'subhead' string together.
     */
    private fun groupSections(sections: List<ConfigSection>): List<ContentDrawerListItem> {
        val items: MutableList<ContentDrawerListItem> = ArrayList()
        // LinkedHashMap keeps cohorts in the order their subhead first appears, which sets the
        // order of the leftover groups at the end; sections with no subhead go under the null key.
        // Example: subheads [Sections, Tech, Sections, null] give cohorts Sections(2), Tech(1),
        // null(1).
        val cohorts: MutableMap<String?, MutableList<ConfigSection>> = LinkedHashMap()
        for (s in sections) {
            var cohort = cohorts[s.subhead]
            if (cohort == null) {
                cohort = ArrayList()
                cohorts[s.subhead] = cohort
            }
            cohort.add(s)
        }

        // If there was an empty subhead at the root level, be sure to display that first.
        run {
            // Only brick-carrying sections of the empty-subhead cohort are kept, with no header.
            // Since all of them share the subhead "", groupBricks leaves it on the first row and
            // sets later rows' subhead to null.
            val cohort = cohorts.remove("")
            if (cohort != null) {
                val cohortToAdd = ArrayList<ConfigSection>()
                for (section in cohort) {
                    if (section.brick != null) {
                        cohortToAdd.add(section)
                    }
                }
                if (!cohortToAdd.isEmpty()) {
                    items.addAll(groupBricks(cohortToAdd.toMutableList()))
                }
            }
        }

        // Then we want to display "Sections" and "Publishers".
        for (name in arrayOf<String>("Sections", "Publishers")) {
            // remove() takes each named cohort out of the map so the final loop does not emit it a
            // second time. Here and below, sections without a remoteid are dropped, and the
            // upper-cased header is added only if something remains.
            val cohort = cohorts.remove(name)
            if (cohort != null) {
                val cohortToAdd = ArrayList<ConfigSection>()
                for (section in cohort) {
                    if (section.remoteid != null) {
                        cohortToAdd.add(section)
                    }
                }
                if (!cohortToAdd.isEmpty()) {
                    items.add(ContentDrawerListItemHeader(name.uppercase(Locale.getDefault()), null))
                    items.addAll(cohortToAdd)
                }
            }
        }

        // Then we want to display all the other ones.
        for ((name, cohort) in cohorts) {
            val cohortToAdd = ArrayList<ConfigSection>()
            for (section in cohort) {
                if (section.remoteid != null) {
                    cohortToAdd.add(section)
                }
            }
            if (!cohortToAdd.isEmpty()) {
                // The null-key cohort is added without a header; any other non-empty name gets an
                // upper-cased header in the default locale.
                if (name != null && name.length > 0) {
                    items.add(ContentDrawerListItemHeader(name.uppercase(Locale.getDefault()), null))
                }
                items.addAll(cohortToAdd)
            }
        }
        return items
    }

    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        container.removeView(view as View)
        val tag = view.tag as ExploreTabViewHolder
        // Clearing items drops the page list reference while the view sits in the pool;
        // instantiateItem sets it again on reuse.
        tag.items = null
        viewPool[ExploreTabViewHolder::class] = view
        if (tag.listView.adapter === currentAdapter) currentAdapter = null
    }

    override fun getCount(): Int {
        return pageSections.size
    }

    /**
     * Matches the page's list by identity, not equality. updateFolders always builds new lists, so
     * after an update every existing page returns POSITION_NONE and notifyDataSetChanged makes the
     * pager destroy and re-instantiate all of them. Without an update, a page keeps its index.
     */
    override fun getItemPosition(item: Any): Int {
        val tag = (item as View).tag as ExploreTabViewHolder
        val sections = tag.items
        var i = 0
        for (candidate in pageSections) {
            if (candidate === sections) {
                return i
            }
            i++
        }
        return POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A pooled view already carries its holder as its tag, so only a freshly inflated view
        // needs one created.
        var convertView = viewPool[ExploreTabViewHolder::class, View::class.java]
        val tag: ExploreTabViewHolder
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(LayoutRes.explore_tab, container, false)
            tag = ExploreTabViewHolder(convertView)
            convertView.tag = tag
        } else {
            tag = convertView.tag as ExploreTabViewHolder
        }
        // A new adapter is made for every instantiation, even on a reused view, so adapter state
        // from the view's previous page is not carried over.
        val adapter = ExploreListAdapter(activity, null, groupIds[position])
        tag.listView.adapter = adapter
        if (position == 0) {
            currentAdapter = adapter
        }
        val sections = pageSections[position]
        // tag.items must be the exact list object from pageSections, because getItemPosition finds
        // the page by identity.
        tag.items = sections
        adapter.setItems(sections)
        container.addView(convertView)
        return convertView
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        return view === item
    }

    override fun getPageTitle(position: Int): String {
        // Titles are upper-cased only at display time; pageTitles keeps them as given, or "..."
        // for untitled folders.
        return pageTitles[position].uppercase(Locale.getDefault())
    }

    /**
     * Linear search over the index-aligned groupIds that returns the page index, or -1 when no
     * page has the group; e.g. groupIds [a, b, c] and "c" give 2.
     */
    fun indexOfGroup(groupId: String): Int {
        val count = groupIds.size
        for (i in 0 until count) {
            if (groupIds[i] == groupId) {
                return i
            }
        }
        return -1
    }

    /**
     * Resumes auto scrolling of the spotlight carousel.
     */
    fun resumeAutoScroll(): Unit? {
        // Returns null and does nothing when page 0 has no adapter or that adapter has no carousel
        // view.
        return currentAdapter?.carouselView?.startAutoScroll(2000)
    }

    /**
     * Stops auto scrolling of the spotlight carousel.
     */
    fun pauseAutoScroll(): Unit? {
        return currentAdapter?.carouselView?.stopAutoScroll()
    }

    /**
     * Pages come only from "new" folders and from other folders with sections that are not the
     * simplifiedui group. Each such page appends to titles, sectionsWrapper and groupIds together,
     * which keeps the three lists index-aligned. Spotlight folders add no page of their own.
     */
    fun updateFolders(folders: List<ConfigFolder>) {
        // This will wrap all top level section lists so we can group subheads.
        val sectionsWrapper: MutableList<List<ContentDrawerListItem>> = ArrayList()
        val titles: MutableList<String> = ArrayList()
        val spotlightSections: MutableList<ContentDrawerListItem> = ArrayList()
        val groupIds: MutableList<String> = ArrayList()
        for (folder in folders) {
            if (folder.isGroup("exploreSpotlight")) {
                // Spotlight folders with null sections are skipped. Brick-carrying sections become
                // a CarouselCard inserted at index 0, so with several spotlight folders the last
                // one ends up first.
                val sections = folder.sections ?: continue
                val cohortToAdd = ArrayList<ConfigSection>()
                for (section in sections) {
                    if (section.brick != null) {
                        cohortToAdd.add(section)
                    }
                }
                if (!cohortToAdd.isEmpty()) {
                    val carouselCard = CarouselCard()
                    carouselCard.sections = cohortToAdd
                    spotlightSections.add(0, carouselCard)
                }
            } else if (folder.isGroup("new")) {
                // The "new" page is the shared spotlightSections list: carousel cards, then a
                // guide-switcher header, then its grouped sections. Because the list is added by
                // reference, carousels from spotlight folders that come after it still land at the
                // top of that page. If no "new" folder appears, they are never shown.
                titles.add(folder.title)
                spotlightSections.add(ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch()))
                spotlightSections.addAll(groupSections(folder.sections))
                sectionsWrapper.add(spotlightSections)
                groupIds.add(folder.groupid)
            } else if (!folder.isGroup("simplifiedui") && CollectionUtil.isNotEmpty(folder.sections)) {
                titles.add(if (folder.title.isNullOrEmpty()) "..." else folder.title)
                sectionsWrapper.add(groupSections(folder.sections))
                groupIds.add(folder.groupid)
            }
        }
        // All three lists are swapped in before notifyDataSetChanged, so getCount, instantiateItem
        // and getPageTitle see matching sizes.
        pageTitles = titles
        pageSections = sectionsWrapper
        this.groupIds = groupIds
        notifyDataSetChanged()
    }

    /**
     * Stored as the page view's tag. listView is looked up once, and items records which
     * pageSections list the view currently shows.
     */
    private class ExploreTabViewHolder(itemView: View) {
        val listView: ListView
        var items: List<ContentDrawerListItem>? = null

        init {
            listView = itemView.findViewById<View?>(IdRes.explore_tab_list_view) as ListView
        }
    }

    companion object BrickRowBuilder {

        /**
         * Walks the list once. Each section whose brick has perRow 2 is wrapped in a DualBrick and
         * each with perRow 3 in a TripleBrick, and up to one or two directly following sections
         * with the same perRow are folded into that row. Folded sections have their brick's
         * section set to themselves, are skipped by advancing i, and are removed at the end.
         * Example: perRow [2,2,2,3,3,3,3] gives Dual(1,2), Dual(3), Triple(4,5,6), Triple(7). The
         * list is changed in place and must support removal.
         */
        private fun <T : ContentDrawerListItem> groupBricks(sectionList: List<T>): List<T> {
            val sectionsToRemove = ArrayList<ContentDrawerListItem>()
            var previousSubhead: String? = null
            var i = 0
            while (i < sectionList.size) {
                val previous = sectionList[i]
                val item = if (i + 1 < sectionList.size) sectionList[i + 1] else null

                // Item type 4 marks a ConfigSection.
                if (previous.getItemType() == ContentDrawerListItem.TYPE_SECTION) {
                    val previousConfigSection = previous as ConfigSection
                    val previousBrick = previousConfigSection.brick
                    if (previousBrick != null && previousBrick.perRow == 2) {
                        val compoundBrick = DualBrick()
                        compoundBrick.setBrick(previousConfigSection.brick)
                        if (item != null && item.getItemType() == ContentDrawerListItem.TYPE_SECTION) {
                            val nextConfigSection = item as ConfigSection
                            val nextBrick = nextConfigSection.brick
                            if (nextBrick != null && nextBrick.perRow == 2) {
                                compoundBrick.childBrick = nextBrick
                                nextBrick.section = nextConfigSection
                                sectionsToRemove.add(item)
                                i++
                            }
                        }
                        previousConfigSection.brick = compoundBrick
                    } else if (previousBrick != null && previousBrick.perRow == 3) {
                        val compoundBrick = TripleBrick()
                        compoundBrick.setBrick(previousConfigSection.brick)
                        if (item != null && item.getItemType() == ContentDrawerListItem.TYPE_SECTION) {
                            val nextConfigSection = item as ConfigSection
                            val nextBrick = nextConfigSection.brick
                            if (nextBrick != null && nextBrick.perRow == 3) {
                                compoundBrick.secondColumn = nextBrick
                                nextBrick.section = nextConfigSection
                                sectionsToRemove.add(item)
                                i++
                            }
                        }
                        // Reads index i+1 again after the possible increment. If the second column
                        // was filled, this is the item after it. If not, it is the same item that
                        // just failed the perRow 3 check, so no third column is set.
                        val nextItem = if (i + 1 < sectionList.size) sectionList[i + 1] else null
                        if (nextItem != null && nextItem.getItemType() == ContentDrawerListItem.TYPE_SECTION) {
                            val nextConfigSection = nextItem as ConfigSection
                            val nextBrick = nextConfigSection.brick
                            if (nextBrick != null && nextBrick.perRow == 3) {
                                compoundBrick.thirdColumn = nextBrick
                                nextBrick.section = nextConfigSection
                                sectionsToRemove.add(nextItem)
                                i++
                            }
                        }
                        previousConfigSection.brick = compoundBrick
                    }

                    // Hide subheads if they're the same as the previous, unless the previous one is null.
                    if (previousSubhead != null && previousSubhead == previousConfigSection.subhead) {
                        previousConfigSection.subhead = null
                    } else {
                        previousSubhead = previousConfigSection.subhead
                    }
                }
                // Folder children are grouped recursively in place; the returned list is ignored
                // because removal happens on the children list itself.
                if (previous.getItemType() == ContentDrawerListItem.TYPE_FOLDER && previous.children != null) {
                    groupBricks(previous.children)
                }
                i++
            }
            (sectionList as MutableCollection<ContentDrawerListItem>).removeAll(sectionsToRemove)
            return sectionList
        }
    }

    init {
        this.activity = activity
    }
}
