package com.alvavex.svenbenny.whitelabelapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SearchView;

import com.alvavex.svenbenny.testing.BackendStubRule;
import com.alvavex.svenbenny.whitelabelapplication.fragments.LibraryFragment;
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.LibraryFolderViewDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1080dp-h1920dp")
public class LibraryScreenTest {

    @ClassRule
    public static BackendStubRule backend = new BackendStubRule();

    private MainActivity mActivity;

    @After
    public void tearDown() {
        AppHost.stop();
    }

    private View screen() {
        View root = mActivity.getWindow().getDecorView();
        AppHost.layout(root);
        return root;
    }

    private String button(String title, int id) {
        View button = AppHost.itemView(screen(), title, id);
        return button.getVisibility() == View.VISIBLE ? ((android.widget.TextView) button).getText().toString() : null;
    }

    @Test
    public void libraryListsFoldersAndIssuesAndTheFolderDialogSearches() throws Exception {
        mActivity = AppHost.start().get();
        List<String> texts = AppHost.texts(screen());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Magazines", "Guides", "Spring Issue", "Summer Issue",
                "Autumn Preview", "Travel Guide")));
        assertEquals("Download", button("Spring Issue", R.id.download_button));
        assertEquals("€2.99", button("Summer Issue", R.id.purchase_button));
        assertEquals(null, button("Summer Issue", R.id.download_button));
        assertEquals("Download preview", button("Autumn Preview", R.id.download_button));

        AppHost.itemView(screen(), "Magazines", R.id.image).performClick();
        View dialog = openDialog().getView();
        AppHost.layout(dialog);
        assertTrue(AppHost.texts(dialog).containsAll(Arrays.asList("Magazines", "Specials", "Spring Issue", "Summer Issue")));
        assertFalse(AppHost.texts(dialog).contains("Autumn Preview"));

        SearchView search = dialog.findViewById(R.id.top_bar_search_view);
        search.setQuery("autumn", false);
        AppHost.waitFor(() -> {
            AppHost.layout(dialog);
            return !AppHost.texts(dialog).contains("Spring Issue");
        });
        assertTrue(AppHost.texts(dialog).contains("Autumn Preview"));

        search.setQuery("BEACHES", true);
        AppHost.waitFor(() -> !AppHost.texts(screen()).contains("Magazines"));
        List<String> main = AppHost.texts(screen());
        assertTrue(main.contains("Summer Issue"));
        assertFalse(main.contains("Spring Issue"));

        search.setQuery("nothing like this", true);
        AppHost.layout(dialog);
        assertEquals(mActivity.getString(R.string.library_no_results), ShadowToast.getTextOfLatestToast());
    }

    private LibraryFolderViewDialog openDialog() throws Exception {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        AppHost.waitFor(() -> fm.findFragmentByTag("libraryFolderViewDialog") != null);
        return (LibraryFolderViewDialog) fm.findFragmentByTag("libraryFolderViewDialog");
    }

    @Test
    public void aFavouriteSurvivesARestart() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        mActivity = controller.get();
        ((CheckBox) AppHost.itemView(screen(), "Summer Issue", R.id.favorite_button)).performClick();
        controller.pause().stop().destroy();

        mActivity = AppHost.launch().get();
        assertTrue(((CheckBox) AppHost.itemView(screen(), "Summer Issue", R.id.favorite_button)).isChecked());
        assertFalse(((CheckBox) AppHost.itemView(screen(), "Spring Issue", R.id.favorite_button)).isChecked());
        assertTrue(IssueManager.getInstance().findProduct(102).isFavorite());
    }

    @Test
    public void theArchiveShowsTheDownloadedIssues() throws Exception {
        FileUtils.copyDirectory(new File("stubs/backend/data/issues/101"), new File(RuntimeEnvironment.getApplication()
                .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues/101"));
        mActivity = AppHost.start().get();
        screen().findViewById(R.id.featured_content_archive_button).performClick();
        List<String> texts = AppHost.texts(screen());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Archive", "Spring Issue", "Read")));
        assertFalse(texts.contains("Magazines"));
        assertFalse(texts.contains("Summer Issue"));
    }

    @Test
    public void aThumbnailOfAnIssueNotDownloadedOpensItsPreviewAndDownloadsFollowTheRules() throws Exception {
        mActivity = AppHost.start().get();
        AppHost.itemView(screen(), "Autumn Preview", R.id.image).performClick();
        LibraryFragment library = (LibraryFragment) mActivity.getSupportFragmentManager().findFragmentByTag(LibraryFragment.TAG);
        AppHost.waitFor(() -> library.getChildFragmentManager().findFragmentByTag("preview") != null);
        View preview = ((DialogFragment) library.getChildFragmentManager().findFragmentByTag("preview")).getView();
        assertTrue(AppHost.texts(preview).containsAll(Arrays.asList("Autumn Preview", "€1.99")));

        AppHost.itemView(screen(), "Autumn Preview", R.id.download_button).performClick();
        AppHost.itemView(screen(), "Spring Issue", R.id.download_button).performClick();
        IssueManager manager = IssueManager.getInstance();
        String storage = manager.mFulfillmentBinder.getService().getStoragePath();
        assertEquals(Arrays.asList("103 " + storage + "/103 1", "101 " + storage + "/101 -1"), AppHost.downloads.started);

        AppHost.downloads.listener.onProgress(101, 10, 40);
        AppHost.downloads.listener.onReadyToRead(101);
        assertEquals("Read", button("Spring Issue", R.id.read_button));
        assertEquals("Cancel", button("Spring Issue", R.id.download_cancel_button));
        AppHost.downloads.listener.onFailed(103);
        assertEquals("Download preview", button("Autumn Preview", R.id.download_button));
        AppHost.downloads.listener.onComplete(storage + "/101");
        assertEquals(null, button("Spring Issue", R.id.download_cancel_button));
        assertEquals(Arrays.asList(manager.findProduct(101)), manager.localProducts);
    }
}
