/*
 * Robolectric tests of MainActivity's library screen, run against a BackendStubRule whose data
 * supplies the folders, issues, prices and issue folders the assertions name. Each test gets the
 * activity from AppHost and stores it in mActivity, which screen(), button() and openDialog()
 * read. Rows are found through AppHost.itemView by title plus view id, and visible text through
 * AppHost.texts. The two filter tests instead build a LibraryViewAdapter directly. Issue ids pair
 * with titles as 101 Spring Issue, 102 Summer Issue and 103 Autumn Preview.
 */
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

import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.interfaces.FavoriteCallbacks;
import com.alvavex.svenbenny.serviceplus.pojos.Folders;
import com.alvavex.svenbenny.testing.BackendStubRule;
import com.alvavex.svenbenny.whitelabelapplication.fragments.LibraryFragment;
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.LibraryFolderViewDialog;
import com.alvavex.svenbenny.whitelabelapplication.libraryfolders.LibraryViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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

    /**
     * Assigned at the start of each test; screen(), button() and openDialog() dereference it, so
     * they must not run before that assignment.
     */
    private MainActivity mActivity;

    @After
    public void tearDown() {
        AppHost.stop();
    }

    /**
     * Returns the decor view after passing it to AppHost.layout; callers call it again for each
     * query instead of keeping the view, so each lookup sees the tree after the latest click or
     * filter.
     */
    private View screen() {
        View root = mActivity.getWindow().getDecorView();
        AppHost.layout(root);
        return root;
    }

    /**
     * Gives the text of the view with this id inside the row titled title, or null when that view
     * is not VISIBLE (INVISIBLE and GONE alike); the cast requires the id to name a TextView or a
     * subclass such as Button.
     */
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
        // The paid issue shows its price on the purchase button while its download button is
        // hidden, which button() reports as null.
        assertEquals("€2.99", button("Summer Issue", R.id.purchase_button));
        assertEquals(null, button("Summer Issue", R.id.download_button));
        assertEquals("Download preview", button("Autumn Preview", R.id.download_button));

        AppHost.itemView(screen(), "Magazines", R.id.image).performClick();
        View dialog = openDialog().getView();
        AppHost.layout(dialog);
        // The dialog lists the folder's issues and its sub-folder Specials, but not Autumn
        // Preview.
        assertTrue(AppHost.texts(dialog).containsAll(Arrays.asList("Magazines", "Specials", "Spring Issue", "Summer Issue")));
        assertFalse(AppHost.texts(dialog).contains("Autumn Preview"));
        // the folder click is an analytics row
        assertTrue(PushEventInDB.getInstance().getEvents(mActivity).toString().contains("\"analytics_event_id\":1"));

        SearchView search = dialog.findViewById(R.id.top_bar_search_view);
        // With submit false, SearchView only changes its query text, so this checks filtering as
        // the user types; the wait that follows lets the filter result reach the list before the
        // assertions.
        search.setQuery("autumn", false);
        AppHost.waitFor(() -> {
            AppHost.layout(dialog);
            return !AppHost.texts(dialog).contains("Spring Issue");
        });
        assertTrue(AppHost.texts(dialog).contains("Autumn Preview"));
        // an issue in the folder and in its sub-folder is listed once
        search.setQuery("spring", false);
        AppHost.waitFor(() -> {
            AppHost.layout(dialog);
            return !AppHost.texts(dialog).contains("Autumn Preview");
        });
        assertEquals(1, Collections.frequency(AppHost.texts(dialog), "Spring Issue"));

        // With submit true the query is also submitted, and the result replaces the main screen's
        // list, where the Magazines folder row disappears; neither expected title contains
        // BEACHES, so the match is expected on other issue data.
        search.setQuery("BEACHES", true);
        AppHost.waitFor(() -> !AppHost.texts(screen()).contains("Magazines"));
        List<String> main = AppHost.texts(screen());
        assertTrue(main.contains("Summer Issue"));
        assertFalse(main.contains("Spring Issue"));

        // A submitted query that matches nothing is expected to show the library_no_results toast;
        // ShadowToast reports only the latest toast's text.
        search.setQuery("nothing like this", true);
        AppHost.layout(dialog);
        assertEquals(mActivity.getString(R.string.library_no_results), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Waits until the fragment manager holds a fragment tagged libraryFolderViewDialog, then
     * returns it; the cast fails if a fragment of another type holds that tag.
     */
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
        mActivity.onFavoriteAdded("101", "Cover", null, FavoriteCallbacks.FAVORITE_VERTICAL, 0, "cover", true);
        // Drives the first activity through pause, stop and destroy before AppHost.launch builds a
        // new one, so the favourites checked next must come from stored state and not from the old
        // instance.
        controller.pause().stop().destroy();

        mActivity = AppHost.launch().get();
        assertTrue(((CheckBox) AppHost.itemView(screen(), "Summer Issue", R.id.favorite_button)).isChecked());
        assertFalse(((CheckBox) AppHost.itemView(screen(), "Spring Issue", R.id.favorite_button)).isChecked());
        assertTrue(IssueManager.getInstance().findProduct(102).isFavorite());
        // Vertical favourites are kept per issue id and vertical name: cover of 101 was added
        // above, story was not.
        assertTrue(mActivity.isVerticalFavorite("101", "cover"));
        assertFalse(mActivity.isVerticalFavorite("101", "story"));
    }

    @Test
    public void theArchiveShowsTheDownloadedIssues() throws Exception {
        // Puts issue 101's backend folder under my_issues/101 in the downloads directory before
        // the app starts, so Spring Issue counts as downloaded without any download.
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
    public void aThumbnailOpensItsPreviewAndTheDownloadButtonFetchesTheIssue() throws Exception {
        mActivity = AppHost.start().get();
        AppHost.itemView(screen(), "Autumn Preview", R.id.image).performClick();
        LibraryFragment library = (LibraryFragment) mActivity.getSupportFragmentManager().findFragmentByTag(LibraryFragment.TAG);
        AppHost.waitFor(() -> library.getChildFragmentManager().findFragmentByTag("preview") != null);
        View preview = ((DialogFragment) library.getChildFragmentManager().findFragmentByTag("preview")).getView();
        assertTrue(AppHost.texts(preview).containsAll(Arrays.asList("Autumn Preview", "€1.99")));

        IssueManager manager = IssueManager.getInstance();
        String storage = manager.mFulfillmentBinder.getService().getStoragePath();
        List<String> seen = new ArrayList<String>();
        // The listener runs during the downloads below and notes two things about issue 101: a
        // download progress whose first value is above zero, and the read-while-downloading state,
        // in which it reads the label of the Read button.
        manager.addProductsListener(() -> {
            ProductInfo spring = manager.findProduct(101);
            if (spring.getDownloadProgress() != null && spring.getDownloadProgress().getFirst() > 0) {
                seen.add("progress");
            }
            if (spring.getState() == ProductInfo.STATE_DOWNLOADING_READY_TO_READ) {
                seen.add("read while downloading: " + button("Spring Issue", R.id.read_button));
            }
        });
        AppHost.itemView(screen(), "Autumn Preview", R.id.download_button).performClick();
        AppHost.itemView(screen(), "Spring Issue", R.id.download_button).performClick();
        AppHost.waitFor(() -> manager.localProducts.size() == 2);

        assertTrue(seen.toString(), seen.contains("progress") && seen.contains("read while downloading: Read"));
        // The preview 103 is expected to hold only some verticals: images_autumn is fetched while
        // magazine_gallery is not.
        assertTrue(new File(storage, "103/verticals/images_autumn").exists());
        assertFalse(new File(storage, "103/verticals/magazine_gallery").exists());
        assertTrue(new File(storage, "101/verticalsText").list().length > 0);
        // BackendStub records a POST to issues/<issue>/mibs/<mib>/download_complete as the line
        // "<issue> <mib>", so 101 1101 is issue 101, mib 1101; two lines are expected, one per
        // download.
        AppHost.waitFor(() -> backend.records("download_complete.log").size() == 2);
        assertTrue(backend.records("download_complete.log").contains("101 1101"));

        AppHost.itemView(screen(), "Magazines", R.id.image).performClick();
        View dialog = openDialog().getView();
        AppHost.layout(dialog);
        assertTrue(dialog.findViewById(R.id.featured_content_archive_button).isShown());
        dialog.findViewById(R.id.featured_content_archive_button).performClick();
        List<String> archive = AppHost.texts(screen());
        assertTrue(archive.toString(), archive.containsAll(Arrays.asList("Archive", "Spring Issue", "Autumn Preview")));
        assertFalse(archive.contains("Summer Issue"));
    }

    @Test
    public void theFolderFilterSearchesTheListSetLast() throws Exception {
        mActivity = AppHost.start().get();
        IssueManager manager = IssueManager.getInstance();
        // The adapter starts with an empty list and gets its items through setData, so the filter
        // has to work on the list set last.
        LibraryViewAdapter adapter = new LibraryViewAdapter(mActivity, new ArrayList<Object>());
        adapter.setData(new ArrayList<Object>(Arrays.asList(manager.findProduct(101), manager.findProduct(102))));
        adapter.getFilter().filter("summer");
        // After filtering on summer only product 102 remains, at index 0, and getItem(1) is
        // expected to give null rather than throw.
        AppHost.waitFor(() -> adapter.getItem(0) == manager.findProduct(102) && adapter.getItem(1) == null);
        adapter.getFilter().filter("");
        AppHost.waitFor(() -> adapter.getItem(1) == manager.findProduct(102));
    }

    @Test
    public void theFolderFilterSearchesEverySubFolder() throws Exception {
        mActivity = AppHost.start().get();
        Folders folder = new Folders();
        folder.setName("Trips");
        folder.setIssue_ids(new ArrayList<Long>());
        // The folder has no issues of its own; 101 sits in sub-folder Maps and 104 in Extras, so a
        // match for 104 on travel shows the filter goes past the first sub-folder.
        folder.setSub_folders(new ArrayList<Folders.SubFolders>(Arrays.asList(subFolder("Maps", 101), subFolder("Extras", 104))));
        LibraryViewAdapter adapter = new LibraryViewAdapter(mActivity, new ArrayList<Object>(Arrays.asList(folder)));
        adapter.getFilter().filter("travel");
        AppHost.waitFor(() -> adapter.getItem(0) == IssueManager.getInstance().findProduct(104));
    }

    private static Folders.SubFolders subFolder(String name, long issueId) {
        Folders.SubFolders subFolder = new Folders.SubFolders();
        subFolder.setName(name);
        subFolder.setIssue_ids(new ArrayList<Long>(Arrays.asList(issueId)));
        return subFolder;
    }
}
