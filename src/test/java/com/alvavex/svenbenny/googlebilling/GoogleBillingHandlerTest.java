package com.alvavex.svenbenny.googlebilling;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;

import com.alvavex.svenbenny.billingmanager.BillingProduct;
import com.alvavex.svenbenny.billingmanager.IBillingHandlerListener;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.stubs.PlayBillingStandIn;
import com.alvavex.svenbenny.testing.BackendStubRule;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoogleBillingHandlerTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh handler
     * and listener.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private final GoogleBillingHandler mHandler = new GoogleBillingHandler();
    /**
     * Null means that no callback has come yet; initWithPlay and the init-failure test compare
     * this against an expected result code.
     */
    private volatile Integer mInitResult;
    private volatile Boolean mUpdateChanged;

    private final IBillingHandlerListener mListener = new IBillingHandlerListener() {
        public void onInitialized(int resultCode) { mInitResult = resultCode; }
        public void onPurchaseComplete(int resultCode, BillingProduct product) {}
        // Stores true only for result code 0 together with a change, so a single assertTrue checks
        // both; code 0 with changed false stores false.
        public void onUpdatePurchaseResponse(int resultCode, boolean changed) { mUpdateChanged = resultCode == 0 && changed; }
        public void onProductDetailsResponse(int resultCode, Collection<BillingProduct> products) {}
    };

    @Before
    public void setUp() {
        // Creates FulfillmentService before each test, running its onCreate.
        Robolectric.buildService(FulfillmentService.class).create();
        // commit() writes synchronously, so both seeded SKUs are stored before the handler is
        // initialised.
        prefs().edit().putStringSet("owned_skus_inapp", Collections.singleton("issue_gone"))
                .putStringSet("owned_skus_subs", Collections.singleton("sub_old")).commit();
    }

    @Test
    public void lapsedItemsAreDroppedNothingListedIsOwnedAndDisposeEndsIt() throws Exception {
        // Started by hand rather than as a rule, so the finally block can stop it before the
        // dispose checks run.
        BackendStubRule backend = new BackendStubRule();
        backend.start();
        try {
            initWithPlay();
            mHandler.updatePurchases();
            awaitUpdate();
            assertTrue(mUpdateChanged);
            assertTrue(prefs().getStringSet("owned_skus_inapp", null).isEmpty());
            assertTrue(prefs().getStringSet("owned_skus_subs", null).isEmpty());
            assertTrue(backend.records("purchases.log").isEmpty());
            // and so after a restart: the file holds them no more
            File onDisk = new File(mApp.getDataDir(), "shared_prefs/owned_items.xml");
            String saved = "";
            // Waits up to 100 × 50 ms = 5 s for the XML file to exist and to lose "sub_old". An
            // empty string also keeps the loop going, so a file that is missing or not yet written
            // never passes as cleared.
            for (int i = 0; i < 100 && (saved.isEmpty() || saved.contains("sub_old")); i++) {
                Thread.sleep(50);
                saved = onDisk.exists() ? new String(Files.readAllBytes(onDisk.toPath()), "UTF-8") : "";
            }
            // Passing the file text as the message shows what was saved if the assertion fails.
            assertFalse(saved, saved.contains("sub_old") || saved.contains("issue_gone"));
            assertFalse(mHandler.isProductOwned(new BillingProduct("issue_102", 0)));
        } finally {
            backend.stop();
        }

        // After disposal, each entry point tested below must throw IllegalStateException,
        // including a second init.
        mHandler.notifyApplicationDestroy();
        assertThrows(IllegalStateException.class, () -> mHandler.purchaseItem(null, new BillingProduct("issue_102", 0), null));
        assertThrows(IllegalStateException.class, mHandler::updatePurchases);
        assertThrows(IllegalStateException.class, () -> mHandler.init(mApp, null, mListener));
    }

    @Test
    public void aSubscriptionTheBackendWillNotDeleteIsKept() throws Exception {
        // A bare JDK server on the same port answers only /purchases/delete, always with status
        // 500. This makes the subscription's removal fail at the backend.
        HttpServer backend = HttpServer.create(new InetSocketAddress(BackendStubRule.PORT), 0);
        backend.createContext("/purchases/delete", exchange -> {
            // A response length of -1 sends the headers with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        backend.start();
        try {
            initWithPlay();
            mHandler.updatePurchases();
            awaitUpdate();
            assertTrue(prefs().getStringSet("owned_skus_inapp", null).isEmpty());
            // The in-app SKU is still cleared, but the subscription the backend refused to delete
            // must stay stored.
            assertEquals(Collections.singleton("sub_old"), prefs().getStringSet("owned_skus_subs", null));
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            backend.stop(0);
        }
    }

    @Test
    public void withoutPlayInitFailsAndUpdatesAreRefused() {
        mHandler.init(mApp, null, mListener);
        // Runs the callbacks posted to the main looper so that onInitialized has fired before the
        // assertion.
        shadowOf(getMainLooper()).idle();
        assertEquals(Integer.valueOf(1), mInitResult);
        assertThrows(IllegalStateException.class, mHandler::updatePurchases);
    }

    private void initWithPlay() throws Exception {
        // The catalogue path is relative to the test's working directory.
        PlayBillingStandIn.register(mApp, new PlayBillingStandIn(mApp, new File("stubs/billing/play-catalogue.json")));
        mHandler.init(mApp, null, mListener);
        shadowOf(getMainLooper()).idle();
        // Any result other than 0 fails the test here, before any update is attempted.
        assertEquals(Integer.valueOf(0), mInitResult);
    }

    private void awaitUpdate() throws InterruptedException {
        // Polls for up to 750 × 20 ms = 15 s.
        for (int i = 0; i < 750 && mUpdateChanged == null; i++) {
            Thread.sleep(20);
        }
        assertTrue("no update answer", mUpdateChanged != null);
    }

    private SharedPreferences prefs() {
        return mApp.getSharedPreferences("owned_items", 0);
    }
}
