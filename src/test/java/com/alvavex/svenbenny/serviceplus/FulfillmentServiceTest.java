package com.alvavex.svenbenny.serviceplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alvavex.fulfillmentkit.model.Issue;
import com.alvavex.fulfillmentkit.model.Library;
import com.alvavex.svenbenny.serviceplus.pojos.Folders;
import com.alvavex.svenbenny.testing.BackendStubRule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FulfillmentServiceTest {

    @Rule
    public BackendStubRule backend = new BackendStubRule();

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Records what a listener was told: "loaded", "fail", "success:<bool>". */
    static class Recorder implements Listeners.LibraryListener, Listeners.VerifyGooglePurchaseListener {
        final List<String> answers = new ArrayList<>();
        Library library;
        List<Issue> issues;
        List<Folders> folders;

        @Override
        public void onLibraryLoaded(Library library, List<Issue> issues, List<Folders> folders) {
            this.library = library;
            this.issues = issues;
            this.folders = folders;
            answers.add("loaded");
        }

        @Override
        public void onLibraryFail() {
            answers.add("fail");
        }

        @Override
        public void onRequestSuccess(boolean success) {
            answers.add("success:" + success);
        }

        @Override
        public void onRequestFail() {
            answers.add("fail");
        }
    }

    @Test
    public void startLoadsConfigAndLibraryFromBackend() throws Exception {
        final FulfillmentService service = Robolectric.buildService(FulfillmentService.class).create().get();
        assertEquals(service, FulfillmentService.Companion.getService());
        assertTrue(new File(service.getStoragePath()).isDirectory());
        assertTrue(service.getStoragePath().endsWith("/my_issues"));
        await(() -> service.isAppConfigReceived());
        assertTrue(service.getMAppConfig().getPreview_enabled());

        final Recorder recorder = new Recorder();
        service.loadLibrary(recorder);
        await(() -> !recorder.answers.isEmpty());
        assertEquals("[loaded]", recorder.answers.toString());
        assertEquals(4, recorder.library.getIssue_ids().size());
        assertEquals(4, recorder.issues.size());
        assertEquals(101L, recorder.issues.get(0).getId());
        assertEquals("issue_102", recorder.issues.get(1).getProductIdentifier("google"));
        assertEquals(2, recorder.folders.size());
        Folders.SubFolders specials = recorder.folders.get(0).getSub_folders().get(0);
        assertEquals("Specials", specials.getName());
        assertEquals(103L, (long) specials.getIssue_ids().get(0));
    }

    @Test
    public void purchasesDownloadNoticeAndSubscriptionDelete() throws Exception {
        FulfillmentService service = Robolectric.buildService(FulfillmentService.class).create().get();
        final Recorder recorder = new Recorder();
        service.verifyGooglePurchase("issue", "{\"productId\":\"issue_102\"}", "sig", recorder);
        await(() -> !recorder.answers.isEmpty());
        // the stand-in refuses every purchase with a 403
        assertEquals("[success:false]", recorder.answers.toString());
        assertFalse(service.verifyGooglePurchase("issue", "data", "sig"));
        assertTrue(backend.records("purchases.log").get(0).contains("\"signature\":\"sig\""));
        assertTrue(service.deleteGoogleSubscriptionPurchase("sub_monthly"));

        service.notifyDownloadComplete(101, 1101);
        await(() -> !backend.records("download_complete.log").isEmpty());
        assertEquals("101 1101", backend.records("download_complete.log").get(0));
    }

    @Test
    public void backendDownFailsEveryCall() throws Exception {
        backend.stop();
        FulfillmentService service = Robolectric.buildService(FulfillmentService.class).create().get();
        final Recorder recorder = new Recorder();
        service.loadLibrary(recorder);
        service.verifyGooglePurchase("issue", "data", "sig", recorder);
        await(() -> recorder.answers.size() == 2);
        assertEquals("[fail, fail]", recorder.answers.toString());
        assertFalse(service.verifyGooglePurchase("issue", "data", "sig"));
        assertFalse(service.deleteGoogleSubscriptionPurchase("sub_monthly"));
        assertFalse(service.isAppConfigReceived());
    }
}
