/*
 * Builds small issues on disk under the activity's files directory and runs
 * UnzipPdfData.extractSearchText over each. It then opens SearchTextFragment as a dialog and
 * drives its SearchView to check the listed results. Text reaches the search from a vertical's
 * vertical_text.xml, from a PDF in its assets, from PDFs named by a vertical.xml's tower and deck
 * blocks, or from one shared PDF paged by vertical position. Each row is checked as name, page
 * label and jump path, and clicking one posts a SearchJumpEvent, caught here through onEvent, and
 * dismisses the dialog. Extraction must run before open, and open before search, because search
 * reads the views of the fragment that open showed last.
 */
package com.alvavex.svenbenny.mibkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.events.SearchJumpEvent;
import com.alvavex.svenbenny.mibkit.fragments.SearchTextFragment;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.SearchText;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.UnzipPdfData;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Search inside an issue: UnzipPdfData's four ways of extracting text, the dialog, the jump.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchInIssueTest {

    /**
     * A text XML with no paragraphs: verticals given it get their search text from PDFs instead,
     * as the story and gallery results show.
     */
    private static final String EMPTY = "<vertical_text/>";

    /**
     * JUnit makes a new instance for each test, so each test gets its own set-up activity; it
     * hosts the dialog and supplies the files directory and the no-data string.
     */
    private final FragmentActivity mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    /**
     * Holds the last jump caught by onEvent; mFragment holds the dialog opened by the latest open
     * call.
     */
    private SearchJumpEvent mJump;
    private SearchTextFragment mFragment;

    /**
     * This EventBus calls public methods named onEvent, picking them by parameter type, so the
     * name and signature must stay as they are.
     */
    public void onEvent(SearchJumpEvent event) {
        mJump = event;
    }

    /** Text of UnzipPdfData's approaches 1, 3 and 4, then (another issue) 2. */
    @Test
    public void searchFindsTextOfEveryKindListsItsPageAndJumpsToIt() throws Exception {
        // the links hold m and g, letters of the file names' separator
        File issue = issue("mag-a", "cover", "magazine_cover", "story", "images_story", "gallery", "magazine_gallery");
        // The pixel attribute's second number reappears in the jump path: the cover row is
        // expected as cover/1/p:1024.
        write(issue, "verticals/magazine_cover/vertical_text.xml",
                "<vertical_text><p pixel=\"0 1024\">Boats rest in the harbour at dawn while gulls circle</p></vertical_text>");
        write(issue, "verticals/images_story/vertical_text.xml", EMPTY);
        pdf(issue, "verticals/images_story/assets/story.pdf", "The harbour master keeps the log");
        write(issue, "verticals/magazine_gallery/vertical_text.xml", EMPTY);
        // A tower block gives page labels like t:1 and a deck slide gives its slide-id, so g1's
        // text is found as gallery/t:1/0 and g2's as gallery/slide-2/0.
        write(issue, "verticals/magazine_gallery/vertical.xml", "<vertical dual-layout=\"1\">"
                + "<tower><block id=\"b1\"><img src=\"g1.pdf\"/></block></tower>"
                + "<deck><slide slide-id=\"slide-2\"><block id=\"b2\"><img src=\"g2.pdf\"/></block></slide></deck></vertical>");
        pdf(issue, "verticals/magazine_gallery/assets/g1.pdf", "Old harbour maps");
        pdf(issue, "verticals/magazine_gallery/assets/g2.pdf", "The lighthouse keeper");
        UnzipPdfData.extractSearchText(mActivity, issue.getPath());
        // Triples of id, link and name in issue order, matching the issue.xml above; the position
        // in this list is the page shown, as in 2/3 for story.
        String[] verticals = {"cover", "magazine_cover", "Cover", "story", "images_story", "Story",
                "gallery", "magazine_gallery", "Gallery"};

        open(issue, verticals);
        // The capital H still matches each lower-case harbour, so matching ignores case; g2 holds
        // no harbour, so exactly three rows are expected.
        ListView list = search("Harbour", "Cover 1/3 cover/1/p:1024", "Story 2/3 story/2/0", "Gallery t:1/3 gallery/t:1/0");
        // fewer than 20 characters before or after the match: all of that text
        TextView text = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.search_result_text);
        // Worked: "Boats rest in the " is 18 characters, so all of it stays; after the match " at
        // dawn while gulls" is exactly 20, so the rest is cut and "..." added.
        assertEquals("Boats rest in the harbour at dawn while gulls...", text.getText().toString());
        text = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.search_result_text);
        // Both sides of this match are short, yet the row still ends in "...".
        assertEquals("Old harbour maps...", text.getText().toString());
        // the rows take the dark dialog's light text, not the activity's dark text
        assertTrue(Color.luminance(text.getCurrentTextColor()) > 0.2f);
        // The subscriber is removed before the looper runs, so the event has to arrive during
        // performItemClick itself; idling afterwards lets the dialog's dismissal finish.
        EventBus.getDefault().register(this);
        // Position 2 is the gallery tower row.
        list.performItemClick(null, 2, 0);
        EventBus.getDefault().unregister(this);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("gallery/t:1/0", mJump.mPath);
        assertFalse(mFragment.isAdded());

        // The click closed the dialog, so it is shown again before the next search.
        open(issue, verticals);
        search("keeper", "Gallery slide-2/3 gallery/slide-2/0");
        // a word that is nowhere, or two letters: the no-data message and no rows left
        for (String word : new String[] {"zebra", "ha"}) {
            // Clears earlier toasts so the check reads only this search's message.
            ShadowToast.reset();
            // With no expected rows, search asserts that the list is empty or has no adapter.
            search(word);
            assertEquals(mActivity.getString(R.string.mib_search_message_no_data), ShadowToast.getTextOfLatestToast());
        }

        // a shared PDF (approach 2): each vertical reads the page of its position
        issue = issue("mag-b", "intro", "magazine_intro", "guide", "magazine_guide");
        write(issue, "verticals/magazine_intro/vertical_text.xml", EMPTY);
        write(issue, "verticals/magazine_guide/vertical_text.xml", EMPTY);
        // Page 1 goes to intro at position 1 and page 2 to guide at position 2; only page 2 holds
        // harbour, so one Guide 2/2 row is expected.
        pdf(issue, "shared_assets/issue.pdf", "Welcome aboard", "A harbour guide for sailors");
        UnzipPdfData.extractSearchText(mActivity, issue.getPath());

        open(issue, "intro", "magazine_intro", "Intro", "guide", "magazine_guide", "Guide");
        search("harbour", "Guide 2/2 guide/2/0");
    }

    /** The results as "name page jump-path". */
    private ListView search(String word, String... expected) {
        ((SearchView) mFragment.getView().findViewById(R.id.search_text)).setQuery(word, true);
        // The rows are read right after submitting, without idling the looper, so the submit must
        // fill the list at once.
        ListView list = (ListView) mFragment.getView().findViewById(R.id.searched_list);
        for (int i = 0; i < expected.length; i++) {
            SearchText result = (SearchText) list.getAdapter().getItem(i);
            assertEquals(expected[i], result.getName() + " " + result.getPage() + " " + result.getId());
        }
        // A null adapter counts as zero rows, which the no-match searches rely on; the count check
        // also catches rows beyond the expected ones.
        assertEquals(expected.length, list.getAdapter() == null ? 0 : list.getAdapter().getCount());
        return list;
    }

    /** The verticals as id, link, name. */
    private void open(File issue, String... verticals) {
        MIBIssue mibIssue = new MIBIssue();
        mibIssue.setMIBPath(issue.getPath());
        // The array is read in steps of three, so its length must be a multiple of three or the
        // loop reads past the end.
        for (int i = 0; i < verticals.length; i += 3) {
            mibIssue.getVerticalList().add(new VerticalListElement(verticals[i], verticals[i + 1], verticals[i + 2], null));
        }
        mFragment = SearchTextFragment.newInstance(mibIssue);
        mFragment.show(mActivity.getSupportFragmentManager(), "search");
        // Idling lets the show transaction run, so getView is set by the time search reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File issue(String id, String... verticals) throws IOException {
        // Each id gets its own folder; calling again with the same id overwrites its issue.xml.
        File issue = new File(mActivity.getFilesDir(), "issues/" + id);
        String xml = "<issue search-enable=\"1\">";
        // Pairs of id and link; the root element sets search-enable to 1 for each issue built
        // here.
        for (int i = 0; i < verticals.length; i += 2) {
            xml += "<vertical id=\"" + verticals[i] + "\" link=\"" + verticals[i + 1] + "\"/>";
        }
        write(issue, "issue.xml", xml + "</issue>");
        return issue;
    }

    private static void write(File issue, String path, String text) throws IOException {
        File file = new File(issue, path);
        // Creates missing folders first; an existing file is overwritten.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private void pdf(File issue, String path, String... pages) throws IOException {
        // PDFBox on Android needs its resources loaded before a document or font is used.
        PDFBoxResourceLoader.init(mActivity);
        File file = new File(issue, path);
        file.getParentFile().mkdirs();
        PDDocument document = new PDDocument();
        // One page per string, each with a single line in Helvetica 12; each content stream is
        // closed before the next page is added and before the save.
        for (String text : pages) {
            PDPage page = new PDPage();
            document.addPage(page);
            PDPageContentStream stream = new PDPageContentStream(document, page);
            stream.beginText();
            stream.setFont(PDType1Font.HELVETICA, 12);
            stream.newLineAtOffset(50, 700);
            stream.showText(text);
            stream.endText();
            stream.close();
        }
        document.save(file);
        document.close();
    }
}
