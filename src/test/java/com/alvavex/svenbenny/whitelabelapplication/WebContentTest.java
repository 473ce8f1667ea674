/*
 * Two Robolectric tests. The first drives HtmlBlock and AlvavexWebViewClient directly and compares
 * the URL the shadow WebView loaded last. It then has the pdf view's AndroidPDF JavaScript
 * interface report a single tap, which reaches onEvent through the default EventBus while the test
 * is registered. The second writes issue folders into the app's issue storage and calls
 * ItemViewHelper's read listener for products of four content types. It checks the dialog, started
 * activity or reader page each one opens.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;

import com.alvavex.svenbenny.applib.fragments.ContentFragment;
import com.alvavex.svenbenny.mibkit.activities.MediaActivity;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.utils.AlvavexWebViewClient;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.testing.BackendStubRule;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Web and PDF content: HtmlBlock's session token and local PDFs, and the html, pdf, video and
 * grid products of the library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class WebContentTest {

    @Rule
    public BackendStubRule backend = new BackendStubRule();

    /**
     * Counted by onEvent, which EventBus calls only while this instance is registered.
     */
    private int mTaps;

    public void onEvent(SingleTapEvent event) {
        mTaps++;
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * HtmlBlock's view is either the WebView itself or a group whose first child is the WebView;
     * any other shape throws ClassCastException here.
     */
    private static WebView webView(View view) {
        return view instanceof WebView ? (WebView) view : (WebView) ((ViewGroup) view).getChildAt(0);
    }

    @Test
    public void htmlBlocksAddTheSessionTokenAndOpenLocalPdfsInTheViewer() throws Exception {
        MainActivity activity = AppHost.start().get();
        LoginPreferences login = new LoginPreferences(activity);
        login.saveSessionTokenKey("session_token");
        login.saveSessionToken("tok");

        HtmlBlock page = new HtmlBlock();
        page.setUri(Uri.parse("http://publisher.test/page.html"));
        // With additional parameters allowed, the saved key and token are appended as a query:
        // page.html becomes page.html?session_token=tok.
        page.setAllowAdditionalParameters(1);
        WebView web = webView(page.getView(activity));
        assertEquals("http://publisher.test/page.html?session_token=tok", shadowOf(web).getLastLoadedUrl());
        // links stay in the view and get the token once
        AlvavexWebViewClient client = new AlvavexWebViewClient(activity, 1);
        // A URL that already has a query gets the token after &: next.html?a=1 becomes
        // next.html?a=1&session_token=tok; one already carrying session_token loads unchanged, and
        // a client built with 0 adds nothing.
        client.shouldOverrideUrlLoading(web, "http://publisher.test/next.html?a=1");
        assertEquals("http://publisher.test/next.html?a=1&session_token=tok", shadowOf(web).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(web, "http://publisher.test/x?session_token=tok");
        assertEquals("http://publisher.test/x?session_token=tok", shadowOf(web).getLastLoadedUrl());
        new AlvavexWebViewClient(activity, 0).shouldOverrideUrlLoading(web, "http://publisher.test/y");
        assertEquals("http://publisher.test/y", shadowOf(web).getLastLoadedUrl());

        HtmlBlock pdf = new HtmlBlock();
        // A local file URI is not loaded directly but through the bundled pdf.js viewer, with the
        // file path passed as its file parameter.
        pdf.setUri(Uri.fromFile(new File("/issues/1/a.pdf")));
        WebView pdfView = webView(pdf.getView(activity));
        assertEquals("file:///android_asset/pdfjs/web/viewer.html?file=/issues/1/a.pdf", shadowOf(pdfView).getLastLoadedUrl());
        // Checks that the bundled viewer calls AndroidPDF.getAction('singletap'), the same
        // interface and action the test invokes below.
        try (InputStream viewer = activity.getAssets().open("pdfjs/web/viewer.html")) {
            assertTrue(IOUtils.toString(viewer, StandardCharsets.UTF_8).contains("AndroidPDF.getAction('singletap')"));
        }
        // Registered only around the tap so this test instance does not stay subscribed on the
        // shared default bus after the test.
        EventBus.getDefault().register(this);
        ((HtmlBlock.WebAppInterface) shadowOf(pdfView).getJavascriptInterface("AndroidPDF")).getAction("singletap");
        AppHost.waitFor(() -> mTaps == 1);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Builds a ProductInfo already in STATE_DOWNLOADED, so the read listener opens it without any
     * download; only id, title and content type are set.
     */
    private static ProductInfo downloaded(long id, String contentType) {
        ProductInfo product = new ProductInfo();
        product.setId(id);
        product.setTitle("Product " + id);
        product.setContentType(contentType);
        product.setState(ProductInfo.STATE_DOWNLOADED);
        return product;
    }

    @Test
    public void htmlPdfVideoAndGridProductsOpenTheirContent() throws Exception {
        MainActivity activity = AppHost.start().get();
        View anyView = activity.findViewById(R.id.main_container);
        // Issue folders are taken to be siblings: the parent of issue 0's path is the storage
        // root, and each product's content goes under a folder named by its id.
        File storage = new File(IssueManager.getInstance().getIssuePath(0)).getParentFile();
        FileUtils.copyDirectory(new File("stubs/backend/data/issues/104"), new File(storage, "104"));
        FileUtils.copyDirectory(new File("stubs/backend/data/issues/101"), new File(storage, "101"));
        new File(storage, "201").mkdirs();
        Files.write(new File(storage, "201/index.html").toPath(), "<p>Hi</p>".getBytes(StandardCharsets.UTF_8));
        new File(storage, "202").mkdirs();
        // The clip holds a single byte; the test checks only which activity starts, not playback.
        Files.write(new File(storage, "202/clip.mp4").toPath(), new byte[]{0});

        // html content opens a dialog whose content view's first child holds the WebView, loaded
        // with the file URI of 201/index.html.
        ItemViewHelper.Companion.readClickListener(downloaded(201, "html"), null, null).onClick(anyView);
        assertEquals(Uri.fromFile(new File(storage, "201/index.html")).toString(),
                shadowOf(webView(((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0))).getLastLoadedUrl());

        ItemViewHelper.Companion.readClickListener(downloaded(104, "pdf"), null, null).onClick(anyView);
        Dialog pdfDialog = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(webView(((ViewGroup) pdfDialog.findViewById(android.R.id.content)).getChildAt(0)))
                .getLastLoadedUrl().endsWith("viewer.html?file=" + new File(storage, "104/issue.pdf").getPath()));

        ItemViewHelper.Companion.readClickListener(downloaded(202, "video"), null, null).onClick(anyView);
        assertEquals(MediaActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // grid content opens an AlertDialog with a GridView of pages; clicking position 2 is
        // expected to open the reader with its pager on item 2.
        ItemViewHelper.Companion.readClickListener(downloaded(101, "grid"), null, null).onClick(anyView);
        AlertDialog grid = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView pages = findGrid(grid.getWindow().getDecorView());
        pages.performItemClick(null, 2, 2);
        AppHost.layout(activity.getWindow().getDecorView());
        ContentFragment reader = (ContentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        assertEquals(2, ((android.support.v4.view.ViewPager) reader.getView().findViewById(R.id.pager)).getCurrentItem());
    }

    /**
     * Depth-first search that returns the first GridView in child order, or null when the tree has
     * none.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = findGrid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
