/*
 * Feeds a ViewPager with one ImageView page per preview image URL, flattened from the given
 * products. The image list is fixed when the adapter is built, and each page's image is loaded by
 * Glide when the pager asks for it.
 */
package com.alvavex.svenbenny.whitelabelapplication.adapters

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo
import com.alvavex.svenbenny.whitelabelapplication.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/**
 * The preview images of the products, a page each: all products' images, or with
 * FILTER_ONLY_FOCUSED only the focused product's.
 */
class IssuePreviewAdapter(private val mContext: Context, products: List<ProductInfo>, filter: Int, focusedId: Long) : PagerAdapter() {

    /**
     * For example, products 7 (two images) and 9 (three images) give five pages with FILTER_ALL,
     * but with FILTER_ONLY_FOCUSED and focusedId 9 only 9's three images remain. Order follows the
     * product list, then each product's image order.
     */
    val images: List<String> = products.filter { filter != FILTER_ONLY_FOCUSED || it.id == focusedId }.flatMap { it.previewImages }

    override fun getCount(): Int {
        return images.size
    }

    override fun isViewFromObject(view: View, item: Any): Boolean {
        // The page key returned by instantiateItem is the ImageView itself, so identity is the
        // whole match.
        return view === item
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(mContext)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        // The load is asynchronous; a failed URL shows the cover thumbnail drawable instead.
        Glide.with(mContext)
                .load(images[position])
                .apply(RequestOptions().error(R.drawable.issue_cover_thumbnail))
                .into(imageView)
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    companion object {
        /** Every product's images. */
        const val FILTER_ALL = 0
        /** Only the focused product's images. */
        const val FILTER_ONLY_FOCUSED = 1
    }
}
