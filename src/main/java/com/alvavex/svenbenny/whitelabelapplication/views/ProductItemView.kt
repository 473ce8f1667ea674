package com.alvavex.svenbenny.whitelabelapplication.views

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.alvavex.svenbenny.whitelabelapplication.ProductInfo

/**
 * An issue's item in the library: shows the buttons of the product's state.
 */
class ProductItemView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    var product: ProductInfo? = null
        private set

    fun setProduct(product: ProductInfo) {
        this.product = product
    }

    fun onProductInfoChanged() {
        throw UnsupportedOperationException("issue 6")
    }
}
