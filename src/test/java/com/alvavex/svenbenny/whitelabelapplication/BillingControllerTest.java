package com.alvavex.svenbenny.whitelabelapplication;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.alvavex.svenbenny.mibkit.services.download.MIBDownloadService;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;
import com.alvavex.svenbenny.stubs.PlayBillingStandIn;
import com.alvavex.svenbenny.testing.BackendStubRule;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingControllerTest {

    private FragmentActivity mActivity;
    private ProductInfo mIssue;
    private int mChanges;

    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mIssue = newLibrary();
        Robolectric.buildService(FulfillmentService.class).create();
    }

    @Test
    public void paidIssueIsBoughtThroughPlayVerifiedAndRememberedAcrossARestart() throws Exception {
        HttpServer backend = HttpServer.create(new InetSocketAddress(BackendStubRule.PORT), 0);
        backend.createContext("/purchases", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        backend.start();
        try {
            BillingController billing = startWithPlay();
            assertEquals("€2.99", mIssue.getPrice());

            billing.purchase(mIssue);
            ShadowActivity.IntentSenderRequest buyFlow = shadowOf(mActivity).getLastIntentSenderRequest();
            assertEquals(1001, buyFlow.requestCode);
            buyFlow.send();
            Intent playScreen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(PlayBillingStandIn.BUY_ACTION, playScreen.getAction());
            assertEquals("issue_102", playScreen.getStringExtra("sku"));

            assertTrue(billing.handleActivityResult(1001, Activity.RESULT_CANCELED, PlayBillingStandIn.cancelledResult()));
            shadowOf(getMainLooper()).idle();
            assertEquals(mActivity.getString(R.string.billing_purchase_failed), ShadowToast.getTextOfLatestToast());
            assertFalse(mIssue.isEntitled());

            billing.handleActivityResult(1001, Activity.RESULT_OK, paidResult());
            waitFor(() -> mIssue.isEntitled());

            billing.destroy();
            ProductInfo restarted = newLibrary();
            startWithPlay();
            assertTrue(restarted.isEntitled());
        } finally {
            backend.stop(0);
        }
    }

    @Test
    public void purchaseTheBackendRejectsStaysLocked() throws Exception {
        BackendStubRule backend = new BackendStubRule();
        backend.start();
        try {
            BillingController billing = startWithPlay();
            billing.handleActivityResult(1001, Activity.RESULT_OK, paidResult());
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

            assertEquals(mActivity.getString(R.string.billing_purchase_failed), ShadowToast.getTextOfLatestToast());
            assertFalse(mIssue.isEntitled());
            assertEquals(1, backend.records("purchases.log").size());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void withoutPlayTheAppStartsAndPurchaseSaysBillingIsUnavailable() {
        BillingController billing = new BillingController(mActivity);
        billing.start();
        shadowOf(getMainLooper()).idle();

        billing.purchase(mIssue);
        assertEquals(mActivity.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(mActivity).getLastIntentSenderRequest());
        assertNull(mIssue.getPrice());
    }

    /** A library with the paid issue 102, locked, filled here instead of from the backend; counts its change notices. */
    private ProductInfo newLibrary() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, FulfillmentService.class));
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MIBDownloadService.class));
        IssueManager manager = new IssueManager(app, null);
        manager.addProductsListener(() -> mChanges++);
        ProductInfo issue = new ProductInfo();
        issue.setId(102);
        issue.setSku("issue_102");
        manager.productList.add(issue);
        return issue;
    }

    /** Starts billing with the Play stand-in and waits for the owned items, restored purchases and prices. */
    private BillingController startWithPlay() throws Exception {
        PlayBillingStandIn.register(RuntimeEnvironment.getApplication(), new PlayBillingStandIn(
                RuntimeEnvironment.getApplication(), new File("stubs/billing/play-catalogue.json")));
        BillingController billing = new BillingController(mActivity);
        mChanges = 0;
        billing.start();
        waitFor(() -> mChanges >= 3);
        return billing;
    }

    /** Play's answer to a paid buy flow, made up here: only a test makes an issue paid. */
    private static Intent paidResult() {
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"issue_102\",\"purchaseToken\":\"test-token\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "test-signature");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 750; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
