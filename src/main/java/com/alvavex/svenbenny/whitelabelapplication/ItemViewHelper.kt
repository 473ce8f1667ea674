package com.alvavex.svenbenny.whitelabelapplication

import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.CompoundButton
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks

/**
 * The click listeners of an issue's item in the library.
 */
class ItemViewHelper {

    abstract class ProductClickListener(val product: ProductInfo?, val badge: View?, val fragmentManager: FragmentManager?) : View.OnClickListener

    class PlayVideoClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) { throw UnsupportedOperationException("issue 6") }
    }

    class ReadZipClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) { throw UnsupportedOperationException("issue 6") }
    }

    class ReadPDFClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) { throw UnsupportedOperationException("issue 6") }
    }

    class ReadGridClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) { throw UnsupportedOperationException("issue 6") }
    }

    class ThumbNailClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) { throw UnsupportedOperationException("issue 6") }
    }

    class ReadClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) { throw UnsupportedOperationException("issue 6") }
    }

    class DownloadClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) { throw UnsupportedOperationException("issue 7") }
    }

    class CancelDownloadClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) { throw UnsupportedOperationException("issue 7") }
    }

    class PurchaseClickListener(product: ProductInfo?, badge: View?, fm: FragmentManager?) : ProductClickListener(product, badge, fm) {
        override fun onClick(v: View) { throw UnsupportedOperationException("issue 8") }
    }

    class FavoriteCheckedChangeListener(val product: ProductInfo, val badge: View, val callbacks: FavoriteCallbacks) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) { throw UnsupportedOperationException("issue 6") }
    }
}
