/*
 * Binds a flat list of library folders and product issues to a list view by packing mNumColumns
 * items into each horizontal row, so row N holds items N*columns through N*columns+columns-1.
 * getView sizes a column from the parent width and margin, getItemRow reuses or replaces each
 * cell, and getItemView fills a cell either as a folder tile that opens a folder dialog or as a
 * product tile whose buttons and thumbnail get listeners chosen by content type. FolderFilter
 * searches the unfiltered list and publishes its matches into mData, which getCount, getItem and
 * getItemRow read; setData swaps lists so mData, mFolderData and the filter stay in step. The
 * filter's recursive helpers fill tempSubFolderList and tempIssuesList, which performFiltering
 * drains after its scan.
 */
package com.alvavex.svenbenny.whitelabelapplication.libraryfolders

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.alvavex.svenbenny.applib.AlvaVexActivity
import com.alvavex.svenbenny.mibkit.db.tables.AppEvents
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB
import com.alvavex.svenbenny.serviceplus.FulfillmentHelper
import com.alvavex.svenbenny.serviceplus.FulfillmentService
import com.alvavex.svenbenny.serviceplus.pojos.Folders
import com.alvavex.svenbenny.serviceplus.pojos.Folders.SubFolders
import com.alvavex.svenbenny.whitelabelapplication.IssueManager
import com.alvavex.svenbenny.whitelabelapplication.ItemViewHelper
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent
import com.alvavex.svenbenny.whitelabelapplication.views.FavoriteStarView
import com.alvavex.svenbenny.whitelabelapplication.views.ProductItemView
import com.alvavex.svenbenny.whitelabelapplication.views.ViewHolder

import de.greenrobot.event.EventBus

/**
 * mData is what the rows show and is replaced by filter results; mActivity must be a
 * FragmentActivity for dialogs and cover loading, and an AlvaVexActivity wherever a favorite star
 * is bound.
 */
class LibraryViewAdapter(protected var mActivity: Activity, protected var mData: MutableList<Any>) : BaseAdapter(), Filterable {

    /**
     * Created on the first getFilter call and then reused; while it is still null, setData's
     * update of it is skipped.
     */
    var folderFilter: FolderFilter? = null
    /**
     * Holds the product being bound in getItemView; the listeners there receive its value at bind
     * time, so later binds do not change them.
     */
    private var mProduct: ProductInfo? = null

    /**
     * Changing the column count regroups every item into new rows, so the setter tells the list to
     * rebuild; getCount, getView and getItemRow all divide or loop by this value.
     */
    var numColumns: Int
        get() = mNumColumns
        set(numColumns) {
            mNumColumns = numColumns
            notifyDataSetChanged()
        }

    /**
     * Unfiltered list that an empty search restores; starts as the constructor list and is
     * replaced only by setData.
     */
    var mFolderData: List<Any> = mData
    protected var mNumColumns: Int = 0
    /**
     * Per-product flags keyed by the product id as a string; a true value shows that product's
     * badge frame.
     */
    protected var mBadgePrefs: SharedPreferences
    /**
     * Scratch lists that the filter's helpers fill during one performFiltering pass; that pass
     * appends them to its result and then clears them.
     */
    var tempSubFolderList = ArrayList<Any>()
    var tempIssuesList = ArrayList<Any>()

    init {
        // The initial column count comes from a resource integer, so it can differ by screen
        // configuration.
        mNumColumns = mActivity.getResources().getInteger(R.integer.library_grid_items)
        mBadgePrefs = mActivity.getSharedPreferences(IssueManager.BADGE_NEW, Context.MODE_PRIVATE)
    }

    override fun getCount(): Int {
        // Counts rows, not items: a partial last row still counts, so 7 items at 3 columns gives
        // ceil(2.33) = 3, and an empty list gives 0.
        return Math.ceil((mData.size * 1.0f / numColumns).toDouble()).toInt()

    }

    /**
     * Takes a flat item index, not a row; getItemView passes position*columns+c here. It walks
     * mData to that index and returns null when the index is past the end.
     */
    override fun getItem(position: Int): Any? {
        var index = 0
        for (data in mData) {
            if (index == position) {
                return data
            }
            index++
        } // Don't forget to increment by 1
        return null
    }

    /**
     * Rows have no stable ids, so the row position serves as the id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Width per column before margins; it falls back to the recycled row's width when there is
        // no parent, and to 0 when neither exists.
        val parentWidth = if (parent != null) parent.getWidth() / mNumColumns else if (convertView != null) convertView.getWidth() / mNumColumns else 0
        val margin = mActivity.getResources().getDimension(R.dimen.library_horizontal_margin).toInt()
        // Subtracts each column's share of the outer margins plus its own inner margins, so widths
        // and margins fill the parent exactly: parent 1080, 3 columns and margin 24 give 360 - (8
        // + 24) = 328, and 3 × 328 plus margins of 36, 24 and 36 makes 1080.
        val columnWidth = parentWidth - (margin / mNumColumns + margin)
        return getItemRow(position, convertView, columnWidth, margin)
    }


    /**
     * Returns a view that represents a row of items
     */
    private fun getItemRow(position: Int, convertView: View?, columnWidth: Int, margin: Int): LinearLayout {

        // A recycled row keeps its child cells from the last bind, and each child is offered back
        // to getItemView as its convert view.
        var row = convertView as LinearLayout?
        if (row == null) {
            row = LinearLayout(mActivity)
            row!!.setOrientation(LinearLayout.HORIZONTAL)
        }

        // Adds n-items as a row, where n == mNumColumns

        var itemView: View
        // True when the cell at column c must be inserted into the row, either because the row had
        // no child there or because getItemView returned a different view.
        var newView: Boolean

        for (c in 0 until mNumColumns) {

            // Flat item index for this cell; row 2 with 3 columns covers items 6, 7 and 8.
            val itemPosition = position * mNumColumns + c
            val cacheView = row!!.getChildAt(c)
            newView = cacheView == null

            // Update a column that has an issue
            if (itemPosition < mData.size) {
                // Returns the cached view when it is already a ProductItemView, otherwise a
                // freshly inflated one that must replace the cached child.
                itemView = getItemView(itemPosition, cacheView, columnWidth)
                if (itemView != cacheView) {
                    // If the item view is different than what's currently in the cache, replace it
                    if (cacheView != null) {
                        // Removed before the new view is added at the same index, so the children
                        // stay in column order.
                        row!!.removeView(cacheView)
                    }
                    newView = true
                }
                itemView.setVisibility(View.VISIBLE)
            } else {

                // If there are no issues available, add a blank view to the grid item
                itemView = if (cacheView == null) View(mActivity) else cacheView
                // Past the end of the data the cell stays in the row but invisible, so it still
                // takes its column width and the real items keep their positions; a blank View is
                // created only when no cached child exists.
                itemView.setVisibility(View.INVISIBLE)
            }

            // If needed, add the new item view to the row
            if (newView) {
                // Adding before reading the layout params matters: LinearLayout supplies default
                // LinearLayout.LayoutParams on addView for a child that has none, and the cast
                // below relies on them.
                row!!.addView(itemView, c)
            }

            // Update the margins and width of the item view
            val params = itemView.getLayoutParams() as LinearLayout.LayoutParams
            params.width = columnWidth
            // With a single column this first branch wins, giving a full margin on the left and
            // margin/2 on the right.
            if (c == 0) {
                // left column needs more margin
				params.setMargins(margin, 0, margin / 2, 0)
            } else if (c == mNumColumns - 1) {
                // right column needs more margin
				params.setMargins(margin / 2, 0, margin, 0)
            } else {
				// Middle columns split the gap with their neighbours, so adjacent cells end up a
				// full margin apart.
				params.setMargins(margin / 2, 0, margin / 2, 0)
			}
            // Reapplied on each bind because the column width changes with the parent width and
            // column count.
            itemView.setLayoutParams(params)
        }

        return row
    }

    /**
     * Returns a view that represents a product issue item
     */
    private fun getItemView(position: Int, convertView: View?, columnWidth: Int): View {

        // May be a Folders, a ProductInfo or null; for null or any other type the view is returned
        // unbound, as inflated or recycled.
        val product = getItem(position)

        var view : View? = convertView
        // Recycled views of other types, such as the blank placeholder cells from getItemRow, are
        // not reused; inflating with a null parent leaves the layout params for getItemRow to
        // assign.
        if (convertView == null || convertView !is ProductItemView) {
            val inflater = LayoutInflater.from(mActivity)
            view = inflater.inflate(R.layout.issue_list_item, null, false)
        }

        // The cast requires the root of the issue_list_item layout to be a ProductItemView.
        val productItemView = view as ProductItemView

        // locate the controls
        val issueThumbNail = ViewHolder.get(productItemView, R.id.image) as ImageView?
        val frameContainer = ViewHolder.get(productItemView, R.id.issue_thumbnail_frame)
        val issueTitle = ViewHolder.get(productItemView, R.id.product_title) as TextView?
        val issueDesc = ViewHolder.get(productItemView, R.id.product_description) as TextView?
        val downloadStatus = ViewHolder.get(productItemView, R.id.download_textview) as TextView?
        val badgeFrame = ViewHolder.get(productItemView, R.id.badge_frame)
        val purchaseButton = ViewHolder.get(productItemView, R.id.purchase_button) as Button?
        val downloadButton = ViewHolder.get(productItemView, R.id.download_button) as Button?
        val cancelButton = ViewHolder.get(productItemView, R.id.download_cancel_button) as Button?
        val readButton = ViewHolder.get(productItemView, R.id.read_button) as Button?
        val playButton = ViewHolder.get(productItemView, R.id.play_button) as Button?
        val favoriteButton = ViewHolder.get(productItemView, R.id.favorite_button) as FavoriteStarView?
        val downloadProgress = ViewHolder.get(productItemView, R.id.download_progress) as ProgressBar?

        if(product is Folders){

            // Stays null unless the fulfillment service exists, has received its app config, and
            // that config has a folder image template.
            var url : String? =null
            val folder : Folders = product

            val fulfillmentService = FulfillmentService.service
            if (fulfillmentService != null && fulfillmentService.mAppConfig != null && fulfillmentService.isAppConfigReceived) {
                if (fulfillmentService.mAppConfig!!.folder_image_url_template != null) {
                    url = FulfillmentHelper.generateCoverImageUrl(fulfillmentService.mAppConfig!!.folder_image_url_template!!, product.id, false)
                }
            }
            if (url != null) {

                // Not cached on disk but allowed in memory; a failed load shows the default folder
                // image.
                Glide.with(mActivity)
                        .load(url)
                        .apply(RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(false)
                                .error(R.drawable.default_folder)
                        )
                        .into(issueThumbNail!!)
            } else {
                // Clearing cancels any load still bound to a recycled thumbnail, so an earlier
                // cover does not appear on this folder.
                Glide.with(mActivity).clear(issueThumbNail!!)
            }
            if (issueDesc != null) {
                issueDesc.visibility = View.GONE
            }

            // Folder tiles show only the thumbnail and title, so the product controls are hidden;
            // each `!!` here requires the layout to contain that control.
            downloadStatus!!.visibility  = View.GONE
            badgeFrame!!.visibility = View.GONE
            purchaseButton!!.visibility = View.GONE
            downloadButton!!.visibility = View.GONE
            cancelButton!!.visibility = View.GONE
            readButton!!.visibility = View.GONE
            playButton!!.visibility = View.GONE
            favoriteButton!!.visibility = View.GONE
            downloadProgress!!.visibility = View.GONE

            // Cover height is the column width less padding on both sides, scaled by 1.33: width
            // 328 with padding 8 gives (328 - 16) × 1.33 = 414.96, truncated to 414.
            val thumbnailHeight = ((columnWidth * 1.0f - mActivity.getResources().getDimension(R.dimen.grid_item_padding) * 2.0f) * 1.33f).toInt()

            val params = frameContainer!!.getLayoutParams()
            params.height = thumbnailHeight
            frameContainer.setLayoutParams(params)

            // The folder's contents are gathered when the thumbnail is clicked, not at bind time,
            // so they reflect the issue manager's product list as it is then.
            issueThumbNail!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?){

                    var list : ArrayList<Any> = ArrayList()
                    val subFolderList : ArrayList<Any> = ArrayList()
                    val issueList : ArrayList<Any> = ArrayList()
                    // Subfolders come first in the dialog's list, followed by issues; sub_folders
                    // and issue_ids must be non-null.
                    subFolderList.addAll(product.sub_folders!!)

                    // Inside this loop `product` is each ProductInfo from the issue manager, not
                    // the folder; issues are added in product-list order, once for each id in
                    // issue_ids that matches.
                    for (product in IssueManager.getInstance()!!.productList)
                        for(i in 0 until folder.issue_ids!!.size) {
                            if(product.id == folder.issue_ids!!.get(i)){
                                issueList.add(product)
                            }
                        }
                    list.addAll(subFolderList)
                    list.addAll(issueList)

                    val dialog = LibraryFolderViewDialog()
                    val bundle = Bundle()
                    // Passed as a Serializable ArrayList under FOLDERDATA, with the folder name
                    // under FOLDERTITLE.
                    bundle.putSerializable(FOLDERDATA, list);
                    bundle.putString(FOLDERTITLE, folder.name);
                    dialog.arguments = bundle
                    // Requires mActivity to be a FragmentActivity, since the cast throws
                    // otherwise.
                    dialog.show((mActivity as FragmentActivity).supportFragmentManager, "libraryFolderViewDialog")

                    val appEvents = AppEvents()
                    val analyticsEvent = AlvaVexAnalyticsEvents()
                    // Each folder click is stored as an app event in the local database, using the
                    // event id looked up for "Folder click".
                    appEvents.analytics_event_id = analyticsEvent.getEventId("Folder click")
                    PushEventInDB.getInstance().insertInDB(mActivity, appEvents)
                }
            })
            issueTitle!!.text = folder.name

        }

        if (product is ProductInfo) {

            mProduct = product

            if(mProduct != null) {
                // Updates product item view with current product info
                productItemView.setProduct(mProduct!!)

                // Updates download progress bar if product is downloading
                if (mProduct!!.state == ProductInfo.STATE_DOWNLOADING || mProduct!!.state == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                    // first is the progress so far and second is the total, both converted to Int
                    // for the bar.
                    val downloadProgressPair = mProduct!!.downloadProgress
                    if (downloadProgressPair != null) {
                        downloadProgress!!.max = downloadProgressPair.second!!.toInt()
                        downloadProgress.progress = downloadProgressPair.first!!.toInt()
                    }
                }

                // Sets up the UI bindings for the product item view
                productItemView.onProductInfoChanged()

                if (badgeFrame != null) {
                    // The badge shows only when the badge preferences hold true under this
                    // product's id; a missing key leaves it hidden.
                    badgeFrame.visibility = if (mBadgePrefs.getBoolean(mProduct!!.id.toString(), false)) View.VISIBLE else View.GONE
                }

                if (favoriteButton != null) {
                    // Products of type 1 get no favorite star.
                    if (mProduct!!.type == 1) {
                        favoriteButton.visibility = View.GONE
                    } else {
                        // Detaching the listener first keeps setChecked from reaching a listener
                        // bound to whichever product this recycled view showed before.
                        favoriteButton.setOnCheckedChangeListener(null)
                        favoriteButton.setChecked(mProduct!!.isFavorite!!)
                        // The activity must be an AlvaVexActivity, which is the FavoriteCallbacks.
                        favoriteButton.setOnCheckedChangeListener(ItemViewHelper.FavoriteCheckedChangeListener(mProduct!!, badgeFrame!!, mActivity as AlvaVexActivity))
                    }
                }

                // Registers click events for download button
                downloadButton!!.setOnClickListener(ItemViewHelper.DownloadClickListener(mProduct!!, badgeFrame!!, null))

                // Registers click events for cancel download button
                cancelButton!!.setOnClickListener(ItemViewHelper.CancelDownloadClickListener(mProduct!!, badgeFrame, null))

                // Download, cancel and purchase listeners are rebuilt on every bind, each with
                // this product and its badge frame.
                purchaseButton!!.setOnClickListener(ItemViewHelper.PurchaseClickListener(mProduct!!, badgeFrame, null))

                // The read action depends on content type: html, pdf and grid each get their own
                // listener, and any other or null type gets ReadClickListener.
                if (mProduct?.contentType != null && mProduct?.contentType.equals("html")) {
                    readButton!!.setOnClickListener(ItemViewHelper.ReadZipClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                } else if (mProduct?.contentType != null && mProduct?.contentType.equals("pdf")) {
                    readButton!!.setOnClickListener(ItemViewHelper.ReadPDFClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                } else if (mProduct?.contentType != null && mProduct?.contentType.equals("grid")) {
                    readButton!!.setOnClickListener(ItemViewHelper.ReadGridClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                } else {
                    readButton!!.setOnClickListener(ItemViewHelper.ReadClickListener(mProduct!!, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                }

                // Only video content sets a play listener here.
                if (mProduct?.contentType != null && mProduct?.contentType.equals("video")) {
                    playButton!!.setOnClickListener(ItemViewHelper.PlayVideoClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                }

                // Product covers load like folder covers but fall back to the issue cover
                // thumbnail image.
                Glide.with(mActivity as FragmentActivity)
                        .load(mProduct!!.coverUrl)
                        .apply(RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(false)
                                .error(R.drawable.issue_cover_thumbnail)
                        )
                        .into(issueThumbNail!!)

                // Same height rule as folder tiles, so both kinds of tile line up within a row.
                val thumbnailHeight = ((columnWidth * 1.0f - mActivity.getResources().getDimension(R.dimen.grid_item_padding) * 2.0f) * 1.33f).toInt()

                val params = frameContainer!!.getLayoutParams()
                params.height = thumbnailHeight
                frameContainer.setLayoutParams(params)

                // Sets up the listener
                if (mProduct?.contentType != null && mProduct?.contentType.equals("html")) {
                    // Thumbnail taps follow the read-button rules above, with video also checked
                    // here, and any other type falls back to ThumbNailClickListener.
                    issueThumbNail.setOnClickListener(ItemViewHelper.ReadZipClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                } else if (mProduct?.contentType != null && mProduct?.contentType.equals("pdf")) {
                    issueThumbNail.setOnClickListener(ItemViewHelper.ReadPDFClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                } else if (mProduct?.contentType != null && mProduct?.contentType.equals("video")) {
                    issueThumbNail.setOnClickListener(ItemViewHelper.PlayVideoClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                } else if (mProduct?.contentType != null && mProduct?.contentType.equals("grid")) {
                    issueThumbNail.setOnClickListener(ItemViewHelper.ReadGridClickListener(mProduct, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                } else {
                    issueThumbNail.setOnClickListener(ItemViewHelper.ThumbNailClickListener(mProduct!!, badgeFrame, (mActivity as FragmentActivity).supportFragmentManager))
                }

                issueTitle!!.text = mProduct!!.title

                if (issueDesc != null) {
                    issueDesc.text = mProduct!!.description
                }
            }
        }

        // Returned whether or not it was bound, so getItemRow always has a view for the cell.
        return productItemView
    }

    /**
     * Update adapter's data set
     *
     * @param foldersIssuesData list of folders and issues
     */
    fun setData(foldersIssuesData: MutableList<Any>) {
        // The filter searches this new list too, and restores it on an empty query.
        mData = foldersIssuesData
        mFolderData = foldersIssuesData
        folderFilter?.mFolderData = foldersIssuesData
        notifyDataSetChanged()
    }

    override fun getFilter(): Filter {

        // Built once and then reused; setData hands it each new list.
        if (folderFilter == null) {
            // Seeded with the current unfiltered list; later lists reach it through setData.
            folderFilter = FolderFilter(mFolderData)
        }
        return folderFilter!!
    }

    /**
     * Filters the adapter's list, which setData replaces. This mFolderData shadows the adapter's
     * field of the same name.
     */
    inner class FolderFilter constructor(var mFolderData: List<Any>) : Filter() {

        /**
         * Filter calls this on a worker thread and then publishResults on the UI thread. Each
         * top-level folder or product whose text contains the query, ignoring case, is kept; for
         * folders the helpers also gather matching nested subfolders and issues into the scratch
         * lists, which are appended after the scan.
         */
        override fun performFiltering(constraint: CharSequence?): Filter.FilterResults {

            var tempList: ArrayList<Any>
            val filterResults = Filter.FilterResults()

            // A null or empty query restores the full list.
            if (constraint != null && constraint.length > 0) {

                tempList = ArrayList()


                for (i in 0 until mFolderData.size) {

                    if (mFolderData.get(i) is Folders) {

                        val folder = mFolderData.get(i) as Folders

                        // Adds each nested subfolder whose name matches, at any depth, to
                        // tempSubFolderList.
                        collectSubFolders(folder.sub_folders, constraint)
                        // Called for its side effect of adding matching issues from the folder
                        // tree to tempIssuesList; its Boolean result is not read here.
                        filterSubFolder(folder,  constraint)

                        // Checking whether the folder name contains the search word
                        if (folder.name!!.toLowerCase().contains(constraint.toString().toLowerCase()))
                        tempList.add(folder)

                    }else if(mFolderData.get(i) is ProductInfo){

                        val product = mFolderData[i] as ProductInfo

                        // Listed products need a non-null title and description, since `!!` throws
                        // otherwise.
                        if (product.title!!.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                product.description!!.toLowerCase().contains(constraint.toString().toLowerCase()))
                        tempList.add(product)
                    }
                }

                // Nested matches follow the top-level ones, subfolders before issues, so [folder
                // A, product P, subfolder copy S, issue I] keeps that order; distinct keeps the
                // first occurrence and drops later ones.
                if(tempSubFolderList.size > 0){
                    tempList.addAll(tempSubFolderList)
                    // Cleared so the next search starts empty.
                    tempSubFolderList.clear()
                    if(tempList.size > 1){
                        try {
                            // Duplicates are removed only as far as equals on the element types
                            // allows.
                            tempList = ArrayList(tempList.distinct())
                        }catch (e : Exception){
                            e.printStackTrace();
                        }
                    }
                }
                if(tempIssuesList.size > 0){
                    tempList.addAll(tempIssuesList)
                    tempIssuesList.clear()
                    if(tempList.size > 1){
                        try {
                            // An issue already listed at the top level is dropped here as a later
                            // duplicate when ProductInfo equality matches it.
                            tempList = ArrayList(tempList.distinct())
                        }catch (e : Exception){
                            e.printStackTrace();
                        }

                    }
                }

                // Found match
                filterResults.count = tempList.size
                filterResults.values = tempList



            } else {

                // Update with the original list
                filterResults.count = mFolderData.size
                // Hands back the unfiltered list object itself, so publishResults makes mData that
                // same list.
                filterResults.values = mFolderData
            }
            return filterResults
        }

        override fun publishResults(constraint: CharSequence?, searchResult: Filter.FilterResults?) {

            // A null result leaves mData unchanged.
            if (searchResult != null && searchResult.values != null) {
                // Update item list according to the filter result
                mData = searchResult.values as MutableList<Any>
                if (mData.isEmpty())
                {
                    tempSubFolderList.clear()
                    tempIssuesList.clear()
                    // An empty result clears any leftover scratch entries and posts
                    // SearchEvent(true) on the default EventBus.
                    EventBus.getDefault().post(SearchEvent(true))
                }
                // Use notifyDataSetChanged if the entire data set is re-set to a new data set
                notifyDataSetChanged()

            }
        }

        /**
         * Returns true if the folder's own issues include a match, a direct subfolder's name
         * matches, or a deeper level reports a match. A matching subfolder name ends the loop
         * early, so later siblings are not searched for issues.
         */
        fun filterSubFolder(folders: Folders, searchWord: CharSequence): Boolean {

            var issueFound : Boolean = false
            val subFoldersList: List<SubFolders>? = folders.sub_folders

            // On a match, filterIssueInFolder also adds the matched issue to tempIssuesList before
            // returning true.
            if (filterIssueInFolder(folders, searchWord))
                return true
            else {
                if (subFoldersList != null && subFoldersList.size > 0) {

                    // Every subfolder is examined from this level; deeper levels go through the
                    // overload below.
                    for (subFolder in subFoldersList) {
                        if (subFolder.name!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {
                            return true
                        }
                        // Recursion continues into each subfolder whose name did not match, so
                        // issues under it are still collected.
                        if (filterSubFolder(subFolder, searchWord))
                            issueFound = true
                    }

                } else
                    return false
            }
            return issueFound
        }

        /**
         * Runs the same search one level down, but the results of deeper calls are not combined:
         * it returns true only when this subfolder's issues or a direct child's name match, while
         * matching issues found deeper are still added to tempIssuesList.
         */
        fun filterSubFolder(subFolders: SubFolders, searchWord: CharSequence):Boolean{

            val subFoldersList = subFolders.sub_folders
            if (filterIssueInSubFolder(subFolders, searchWord))
                return true
            else{
                if (subFoldersList != null && subFoldersList.size > 0) {

                    for(k in 0 until subFoldersList.size){
                        val subFolder = subFoldersList[k]
                        if (subFolder.name!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {
                            return true
                        }
                        filterSubFolder(subFolder, searchWord)
                    }
                }else
                    return false
            }
            return false
        }

        /**
         * Scans the whole product list against the folder's issue_ids and stops at the first
         * product that matches the word, adding only that one to tempIssuesList. With issue_ids
         * [5, 9], a product list ordered 9 then 5, and both matching, only product 9 is added.
         * issue_ids must be non-null.
         */
        fun filterIssueInFolder(folders: Folders, searchWord: CharSequence): Boolean {

            val productList = IssueManager.getInstance()!!.productList
            for (k in productList.indices) {
                val product = productList.get(k)
                for (i in 0 until folders.issue_ids!!.size) {

                    if (product.id == folders.issue_ids!!.get(i)) {

                        //Checking filter text in issue name and descriptions
                        if (product.title!!.toLowerCase().contains(searchWord.toString().toLowerCase())
                                || product.description!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {

                            tempIssuesList.add(product)
                            return true
                        }

                    }
                }
            }
            return false
        }

        /**
         * Same as filterIssueInFolder, but for a subfolder's issue_ids; it adds at most one
         * matching issue per call.
         */
        fun filterIssueInSubFolder(subFolders: SubFolders, searchWord: CharSequence):Boolean{
            val productList = IssueManager.getInstance()!!.productList
            for (k in productList.indices) {
                val product = productList.get(k)
                for (i in 0 until subFolders.issue_ids!!.size) {

                    if (product.id == subFolders.issue_ids!!.get(i)) {

                        // Checking filter text in issue name and descriptions
                        if (product.title!!.toLowerCase().contains(searchWord.toString().toLowerCase()) ||
                                product.description!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {

                            tempIssuesList.add(product)
                            return true
                        }
                    }
                }
            }
            return false
        }

        /**
         * Returns the first product in the issue manager's list that is not already in mData and
         * whose title or description contains the word, ignoring case, or null when none does.
         */
        fun findUnlistedProduct(searchWord: CharSequence):ProductInfo?{

                val productList = IssueManager.getInstance()!!.productList
                for (k in productList.indices) {
                    val product = productList.get(k)
                    if(mData.contains(product)){
                        continue
                    }
                    if (product.title!!.toLowerCase().contains(searchWord.toString().toLowerCase()) ||
                            product.description!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {

                        return product
                    }
                }
            return null
        }

        /**
         * Depth-first walk through every nesting level; a subfolder whose name matches is copied
         * and its children are still searched, so both a parent and its child can be added.
         */
        fun collectSubFolders(subFolders: List<SubFolders>?,  searchWord: CharSequence): Unit {

            if (subFolders != null && subFolders.size > 0) {

                for (i in 0 until subFolders.size) {

                    val subFolder = subFolders[i]

                    if (subFolder.name!!.toLowerCase().contains(searchWord.toString().toLowerCase())) {

                        addSubFolder(subFolder)
                    }
                    if(subFolder.sub_folders != null && subFolder.sub_folders!!.size > 0){
                        collectSubFolders(subFolder.sub_folders!!, searchWord)
                    }
                }
            }
        }

        /**
         * Copies a SubFolders into a new Folders with the same name, children, issue ids and id,
         * because getItemView draws only Folders as folder tiles.
         */
        fun addSubFolder(subFolders: SubFolders) {
            val subFolder = Folders()
            subFolder.name = subFolders.name
            subFolder.sub_folders = subFolders.sub_folders
            subFolder.issue_ids = subFolders.issue_ids
            subFolder.id = subFolders.id
            tempSubFolderList.add(subFolder)
            // Duplicates are dropped by equals on the Folders copies; if the cast of distinct's
            // result throws, the exception is printed and the list keeps the duplicate.
            if(tempSubFolderList.size >1){
                val list = tempSubFolderList.distinct()
                try {
                    tempSubFolderList = list as ArrayList<Any>
                }catch (e : Exception){
                    e.printStackTrace();
                }
            }
        }
    }

    companion object {

        /**
         * Bundle keys for the folder dialog's contents and title, set in the folder tile's click
         * listener.
         */
        internal val FOLDERDATA = "mFolderData"
        internal val FOLDERTITLE = "mFolderTitle"
    }

}
