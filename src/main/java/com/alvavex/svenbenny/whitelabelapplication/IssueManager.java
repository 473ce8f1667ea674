package com.alvavex.svenbenny.whitelabelapplication;

import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.pojos.Folders;

import java.util.ArrayList;

/**
 * The store's products and folders from the backend, and what is downloaded.
 */
public class IssueManager {

    /** The preferences of the new-issue badges: a new product is true until read. */
    public static final String BADGE_NEW = "badge_new";

    public static IssueManager instance;

    public FulfillmentService.FulfillmentBinder mFulfillmentBinder;
    public ArrayList<ProductInfo> productList = new ArrayList<ProductInfo>();
    public ArrayList<ProductInfo> localProducts = new ArrayList<ProductInfo>();
    public ArrayList<Folders> folders = new ArrayList<Folders>();

    /** Told when the products or their states change. */
    public interface ProductsListener {
        void onProductsChanged();
    }

    public static IssueManager getInstance() {
        return instance;
    }

    public void filterProducts(String query) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void addProductsListener(ProductsListener listener) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void removeProductsListener(ProductsListener listener) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void notifyProductsChanged() {
        throw new UnsupportedOperationException("issue 6");
    }

    public ProductInfo findProduct(long id) {
        throw new UnsupportedOperationException("issue 6");
    }

    public void startDownload(ProductInfo product) {
        throw new UnsupportedOperationException("issue 7");
    }

    public void cancelDownload(ProductInfo product) {
        throw new UnsupportedOperationException("issue 7");
    }
}
