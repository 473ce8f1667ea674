/*
 * A single Robolectric test of the preview's end: it downloads preview issue 103, opens it in the
 * reader and swipes to the last page. It then expects an AlertDialog whose positive button starts
 * a purchase as an IntentSender request with code 1001. The backend is a per-test @Rule, and
 * AppHost.stop runs after the test.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.alvavex.svenbenny.applib.fragments.ContentFragment;
import com.alvavex.svenbenny.mibkit.views.IssueViewPager;
import com.alvavex.svenbenny.testing.BackendStubRule;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class PreviewPromptTest {

    @Rule
    public BackendStubRule backend = new BackendStubRule();

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void theLastPageOfAPreviewAsksAndBuyNowStartsThePurchase() throws Exception {
        MainActivity activity = AppHost.start().get();
        View screen = activity.getWindow().getDecorView();
        IssueManager manager = IssueManager.getInstance();
        AppHost.itemView(screen, "Autumn Preview", R.id.download_button).performClick();
        // Reading starts only once product 103 reaches STATE_DOWNLOADED.
        AppHost.waitFor(() -> manager.findProduct(103).getState() == ProductInfo.STATE_DOWNLOADED);
        AppHost.layout(screen);
        AppHost.itemView(screen, "Autumn Preview", R.id.read_button).performClick();
        AppHost.layout(screen);

        ContentFragment reader = (ContentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        IssueViewPager pager = reader.getView().findViewById(R.id.pager);
        int last = pager.getAdapter().getCount() - 1;
        // only verticals 0..vertical_preview_to_index (1) were downloaded, so only they are pages
        assertEquals(1, last);
        // the reader swipes onto the last page
        pager.setCurrentItem(last);
        AppHost.layout(screen);
        // Calls onPageScrolled by hand, first part-way from the page before the last (offset 0.6),
        // then settled on the last (offset 0), giving the callbacks a real swipe would produce
        // before the prompt is checked.
        pager.onPageScrolled(last - 1, 0.6f, 100);
        pager.onPageScrolled(last, 0f, 0);

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.layout(screen);
        // 1001 is the request code the purchase flow is expected to pass when it starts the buy
        // IntentSender.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
    }
}
