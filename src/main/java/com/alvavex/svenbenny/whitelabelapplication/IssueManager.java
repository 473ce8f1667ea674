/*
 * Keeps the store's state: the products built from the backend's library, the downloaded subset,
 * the folders and a search filter. Registered ProductsListeners hear of each change on the main
 * thread. The constructor publishes the instance and binds FulfillmentService and
 * MIBDownloadService. The fulfillment connection loads the library, and the download connection
 * subscribes this manager to download callbacks, which move products from downloading, optionally
 * ready to read, to downloaded, or back to downloadable on failure. Methods that use a binder
 * assume its service is connected.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.alvavex.fulfillmentkit.model.ApplicationConfig;
import com.alvavex.fulfillmentkit.model.Issue;
import com.alvavex.fulfillmentkit.model.Library;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.mibkit.services.download.DownloadBinder;
import com.alvavex.svenbenny.mibkit.services.download.IssueDownloadListener;
import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.serviceplus.Listeners;
import com.alvavex.svenbenny.serviceplus.pojos.Folders;
import com.alvavex.svenbenny.whitelabelapplication.events.SearchEvent;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

/**
 * The store's products and folders from the backend, and what is downloaded. The launcher creates
 * it; it binds FulfillmentService and MIBDownloadService, loads the library once the backend is
 * bound and follows the downloads.
 */
public class IssueManager implements IssueDownloadListener {

    /** The preferences of the new-issue badges: a new product is true until read. */
    public static final String BADGE_NEW = "badge_new";

    /**
     * Set by each constructor call, so it points at the newest manager.
     */
    public static IssueManager instance;

    /**
     * Null until the service connects and again after a disconnect; loadLibrary, setLibrary,
     * getIssuePath and startDownload all dereference it.
     */
    public FulfillmentService.FulfillmentBinder mFulfillmentBinder;
    public DownloadBinder mDownloadBinder;
    /**
     * Replaced by a new list on each load rather than changed in place, so a list taken before a
     * reload keeps the older products.
     */
    public ArrayList<ProductInfo> productList = new ArrayList<ProductInfo>();
    /**
     * The downloaded products: rebuilt on each load, and onComplete appends to it without adding a
     * product twice.
     */
    public ArrayList<ProductInfo> localProducts = new ArrayList<ProductInfo>();
    public ArrayList<Folders> folders = new ArrayList<Folders>();
    /** The products of productList that hold the last search's query (all for an empty query). */
    public ArrayList<ProductInfo> filteredProducts = new ArrayList<ProductInfo>();
    /** The last search's query, "" for none. */
    public String mQuery = "";
    /** True once the library has been loaded, or could not be. */
    public boolean isLoaded;
    /** Run on the main thread after each load of the library. */
    public Runnable mOnLibraryLoaded;

    /**
     * The application context; bindService and unbindService both go through it, so destroy
     * releases the same bindings the constructor made.
     */
    private final Context mContext;
    private final FavoriteCallbacks mFavoriteCallbacks;
    /**
     * Guarded only by being used on the main thread; notifyProductsChanged iterates a copy.
     */
    private final ArrayList<ProductsListener> mProductsListeners = new ArrayList<ProductsListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Told when the products or their states change. */
    public interface ProductsListener {
        void onProductsChanged();
    }

    /**
     * Each connection, including one after the service was recreated, loads the library again.
     */
    private final ServiceConnection mFulfillmentConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mFulfillmentBinder = (FulfillmentService.FulfillmentBinder) service;
            loadLibrary();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mFulfillmentBinder = null;
        }
    };

    private final ServiceConnection mDownloadConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mDownloadBinder = (DownloadBinder) service;
            // destroy removes this listener only while the binder is still connected.
            mDownloadBinder.addIssueDownloadListener(IssueManager.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mDownloadBinder = null;
        }
    };

    public IssueManager(Context context, FavoriteCallbacks favoriteCallbacks) {
        instance = this;
        mContext = context.getApplicationContext();
        mFavoriteCallbacks = favoriteCallbacks;
        // BIND_AUTO_CREATE creates each service if needed; the connections answer later on the
        // main thread, so the binders are still null when the constructor returns.
        mContext.bindService(new Intent(mContext, FulfillmentService.class), mFulfillmentConnection, Context.BIND_AUTO_CREATE);
        mContext.bindService(new Intent(mContext, MIBDownloadService.class), mDownloadConnection, Context.BIND_AUTO_CREATE);
    }

    public static IssueManager getInstance() {
        return instance;
    }

    /** Unbinds the services (the launcher is gone). */
    public void destroy() {
        if (mDownloadBinder != null) {
            mDownloadBinder.removeIssueDownloadListener(this);
        }
        mContext.unbindService(mFulfillmentConnection);
        mContext.unbindService(mDownloadConnection);
    }

    /** Loads the library, its issues and folders from the backend. */
    public void loadLibrary() {
        // The service loads on its own thread and answers on the main thread, so setLibrary and
        // the failure branch both run there.
        mFulfillmentBinder.getService().loadLibrary(new Listeners.LibraryListener() {
            @Override
            public void onLibraryLoaded(Library library, List<Issue> issues, List<Folders> newFolders) {
                setLibrary(library, issues, newFolders);
            }

            @Override
            public void onLibraryFail() {
                // A failure also sets isLoaded and runs mOnLibraryLoaded, while the products and
                // folders keep what the last successful load gave.
                isLoaded = true;
                notifyProductsChanged();
                if (mOnLibraryLoaded != null) {
                    mOnLibraryLoaded.run();
                }
            }
        });
    }

    /** Turns the backend's issues into products, in the backend's order. */
    private void setLibrary(Library library, List<Issue> issues, List<Folders> newFolders) {
        ApplicationConfig config = mFulfillmentBinder.getService().getMAppConfig();
        // A missing config counts as preview disabled.
        boolean previewEnabled = config != null && config.getPreview_enabled();
        SharedPreferences badges = mContext.getSharedPreferences(BADGE_NEW, Context.MODE_PRIVATE);
        SharedPreferences.Editor badgeEditor = badges.edit();

        ArrayList<ProductInfo> products = new ArrayList<ProductInfo>();
        localProducts.clear();
        for (Issue issue : issues) {
            // An issue is entitled only when its id is in the library's entitled ids; a missing
            // list entitles none.
            boolean entitled = library.getEntitled_issue_ids() != null && library.getEntitled_issue_ids().contains(issue.getId());
            ProductInfo product = ProductInfo.fromIssue(issue, entitled, previewEnabled, new File(getIssuePath(issue.getId())),
                    mFavoriteCallbacks.isIssueFavorite(String.valueOf(issue.getId())));
            // A download in progress keeps its state over a reload.
            ProductInfo old = findProduct(issue.getId());
            // findProduct still searches the previous productList here, since the new list is
            // swapped in only after the loop. Only the two downloading states carry over: an issue
            // at 40% keeps STATE_DOWNLOADING and its progress pair instead of the state fromIssue
            // gave it.
            if (old != null && (old.getState() == ProductInfo.STATE_DOWNLOADING
                    || old.getState() == ProductInfo.STATE_DOWNLOADING_READY_TO_READ)) {
                product.setState(old.getState());
                product.setDownloadProgress(old.getDownloadProgress());
            }
            if (product.getState() == ProductInfo.STATE_DOWNLOADED) {
                localProducts.add(product);
            }
            // An id already in the badge preferences keeps its value, so a badge cleared by
            // reading stays cleared; only ids seen for the first time are marked new.
            if (!badges.contains(String.valueOf(product.getId()))) {
                badgeEditor.putBoolean(String.valueOf(product.getId()), true);
            }
            products.add(product);
        }
        // One apply writes all new badge entries together.
        badgeEditor.apply();

        productList = products;
        folders = new ArrayList<Folders>(newFolders);
        // The last query is applied to the new products, so a search survives a reload; no
        // SearchEvent is posted here.
        applyFilter();
        isLoaded = true;
        notifyProductsChanged();
        if (mOnLibraryLoaded != null) {
            mOnLibraryLoaded.run();
        }
    }

    /** The folder an issue downloads into: storagePath/id. */
    public String getIssuePath(long id) {
        // With storagePath ".../my_issues" and id 42 this gives ".../my_issues/42".
        return mFulfillmentBinder.getService().getStoragePath() + File.separator + id;
    }

    /**
     * Filters the main list: only the products whose title or description holds the query,
     * ignoring case; all for an empty query. A SearchEvent(true) tells when none match.
     */
    public void filterProducts(String query) {
        // Null counts as no query, and surrounding spaces are trimmed, so "  cats " searches for
        // "cats".
        mQuery = query == null ? "" : query.trim();
        applyFilter();
        // SearchEvent(true) goes out only for a non-empty query that matches nothing; an empty
        // query matches every product.
        if (filteredProducts.isEmpty() && mQuery.length() > 0) {
            EventBus.getDefault().post(new SearchEvent(true));
        }
        notifyProductsChanged();
    }

    private void applyFilter() {
        // Both the query and each field are lowercased, so "Cats" matches "my cats".
        String query = mQuery.toLowerCase();
        // A new list each time, so a list handed out earlier is not changed under its holder.
        filteredProducts = new ArrayList<ProductInfo>();
        for (ProductInfo product : productList) {
            if (query.length() == 0 || holds(product.getTitle(), query) || holds(product.getDescription(), query)) {
                filteredProducts.add(product);
            }
        }
    }

    /**
     * A null title or description never matches.
     */
    private static boolean holds(String text, String query) {
        return text != null && text.toLowerCase().contains(query);
    }

    public void addProductsListener(ProductsListener listener) {
        mProductsListeners.add(listener);
    }

    public void removeProductsListener(ProductsListener listener) {
        mProductsListeners.remove(listener);
    }

    /** Tells the listeners, on the main thread. */
    public void notifyProductsChanged() {
        // Off the main thread it reposts itself to the main looper and returns, so listeners run
        // on the main thread, though later than the change.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyProductsChanged();
                }
            });
            return;
        }
        // Iterating a copy lets a listener add or remove listeners from inside its callback.
        for (ProductsListener listener : new ArrayList<ProductsListener>(mProductsListeners)) {
            listener.onProductsChanged();
        }
    }

    public ProductInfo findProduct(long id) {
        // Linear search returning the first product with that id, or null when the library has
        // none.
        for (ProductInfo product : productList) {
            if (product.getId() == id) {
                return product;
            }
        }
        return null;
    }

    /**
     * Downloads the product into storagePath/id; a preview (preview enabled, not entitled, an
     * interactable preview) only up to its preview index.
     */
    public void startDownload(ProductInfo product) {
        ApplicationConfig config = mFulfillmentBinder.getService().getMAppConfig();
        // For example, with previews enabled, a product that is not entitled, an interactable
        // preview and a preview index of 3 gives 3. An entitled product, or disabled previews,
        // gives -1.
        int previewToIndex = config != null && config.getPreview_enabled() && !product.isEntitled()
                && product.getInteractablePreviewEnable() ? product.getVerticalPreviewToIndex() : -1;
        // The state is set and the listeners told right away, before the service reports any
        // progress.
        product.setState(ProductInfo.STATE_DOWNLOADING);
        mDownloadBinder.startDownload(product.getId(), product.getMibId(), product.getContentUrl(),
                getIssuePath(product.getId()), previewToIndex);
        notifyProductsChanged();
    }

    /** The service answers a cancelled download with onFailed; one that ended already stays. */
    public void cancelDownload(ProductInfo product) {
        mDownloadBinder.cancelDownload(product.getId());
    }

    @Override
    public void onProgress(long issueId, long done, long total) {
        ProductInfo product = findProduct(issueId);
        if (product == null) {
            return;
        }
        // A product already ready to read keeps that state while the rest downloads; any other
        // state, such as downloadable after a reload, becomes downloading again.
        if (product.getState() != ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
            product.setState(ProductInfo.STATE_DOWNLOADING);
        }
        // The pair is (bytes done, bytes total), e.g. (5_000_000, 20_000_000) for a quarter.
        product.setDownloadProgress(new Pair<Long, Long>(done, total));
        notifyProductsChanged();
    }

    @Override
    public void onReadyToRead(long issueId) {
        ProductInfo product = findProduct(issueId);
        // Callbacks for ids no longer in the library are ignored.
        if (product != null) {
            product.setState(ProductInfo.STATE_DOWNLOADING_READY_TO_READ);
            notifyProductsChanged();
        }
    }

    /** issueUrl is the issue's folder, storagePath/id. */
    @Override
    public void onComplete(String issueUrl) {
        for (ProductInfo product : productList) {
            // Matched by the folder's last path segment, so ".../my_issues/42" marks id 42
            // downloaded.
            if (new File(issueUrl).getName().equals(String.valueOf(product.getId()))) {
                product.setState(ProductInfo.STATE_DOWNLOADED);
                product.setDownloadProgress(null);
                // A product already listed as local is not added twice.
                if (!localProducts.contains(product)) {
                    localProducts.add(product);
                }
                notifyProductsChanged();
            }
        }
    }

    @Override
    public void onFailed(long issueId) {
        ProductInfo product = findProduct(issueId);
        if (product != null) {
            // A failed or cancelled download returns to downloadable and loses its progress.
            product.setState(ProductInfo.STATE_DOWNLOADABLE);
            product.setDownloadProgress(null);
            notifyProductsChanged();
        }
    }
}
