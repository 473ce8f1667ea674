/*
 * A full-screen dialog searches the plain-text files of an issue's verticals and lists snippets
 * around each match. Picking a result posts a SearchJumpEvent and closes the dialog. newInstance
 * packs the issue path and vertical list into the arguments, and onCreateView reads them back
 * before it wires up the search view and the list. Submitting a query of three or more characters
 * runs searchResults, which rebuilds mSearchList and the adapter; clearResults empties them.
 * mSearchList is saved across recreation, and onActivityCreated records an analytics row for the
 * search.
 */
package com.alvavex.svenbenny.mibkit.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.adapters.SearchTextAdapter;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.events.AlvaVexAnalyticsEvents;
import com.alvavex.svenbenny.mibkit.events.SearchJumpEvent;
import com.alvavex.svenbenny.mibkit.eventsTracker.IssueIdFromPath;
import com.alvavex.svenbenny.mibkit.eventsTracker.PushEventInDB;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.SearchText;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.UnzipPdfData;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class SearchTextFragment extends DialogFragment {

    private static final String LOG_TAG = SearchTextFragment.class.getSimpleName();

    /**
     * Bundle keys: the first two carry the newInstance arguments, and the third holds the result
     * list in saved instance state.
     */
    private final static String MIB_PATH = "mib_path";
    private final static String VERTICAL_LIST = "vertical_list";
    private final static String SEARCHED_LIST = "searched_list";

    private ListView mListView;
    private String mMibPath;
    private ArrayList<VerticalListElement> mVerticalList;
    private SearchView mSearchView;
    /**
     * Results of the last search. searchResults rebuilds it, clearResults empties it and
     * onSaveInstanceState writes it out; it stays null until a search runs or state is restored.
     */
    private ArrayList<SearchText> mSearchList;
    private SearchTextAdapter mSearchTextAdapter;

    /**
     * onCreateView reads these arguments without a null check, so the fragment has to be created
     * here and not with the bare constructor.
     */
    public static SearchTextFragment newInstance(MIBIssue mibIssue) {
        SearchTextFragment fragment = new SearchTextFragment();

        Bundle bundle = new Bundle();
        bundle.putString(MIB_PATH, mibIssue.getMIBPath());
        bundle.putParcelableArrayList(VERTICAL_LIST, mibIssue.getVerticalList());

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the device-default theme to the dialog window; onCreateDialog then removes the
        // title bar.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before any content is set on the window, so it is called on
        // the freshly created dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        mMibPath = bundle.getString(MIB_PATH);
        mVerticalList = bundle.getParcelableArrayList(VERTICAL_LIST);

        View rootView = inflater.inflate(R.layout.search_text_dialog, container);

        mListView = (ListView) rootView.findViewById(R.id.searched_list);
        mSearchView = (SearchView) rootView.findViewById(R.id.search_text);

        // Expands the search view and shows its text field at once, then drops focus so the field
        // opens unfocused.
        mSearchView.setQueryHint(getResources().getString(R.string.mib_search_placeholder));
        mSearchView.setActivated(true);
        mSearchView.onActionViewExpanded();
        mSearchView.setIconified(false);
        mSearchView.clearFocus();

        // Looks up the platform's internal view ids by name; if the plate or its text view isn't
        // found, the colors stay unchanged.
        int searchPlateId = mSearchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = mSearchView.findViewById(searchPlateId);
        if (searchPlateView != null) {
            int searchTextId = searchPlateView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
            TextView searchTextView = (TextView) searchPlateView.findViewById(searchTextId);
            if (searchTextView != null) {
                searchTextView.setTextColor(Color.WHITE);
                searchTextView.setHintTextColor(Color.WHITE);
            }
        }

        int closeButtonId = mSearchView.getContext().getResources().getIdentifier("android:id/search_close_btn", null, null);
        ImageView iconClose = (ImageView) mSearchView.findViewById(closeButtonId);
        // The close button drops both the results and the query text; passing false to setQuery
        // keeps the empty query from being submitted.
        iconClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearResults();
                mSearchView.setQuery("", false);
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Queries shorter than three characters are not searched: "ab" clears the list and
                // shows the no-data toast, while "abc" runs searchResults. Returning false also
                // lets the SearchView perform its default submit action.
                if (query.length() >= 3) {
                    searchResults(query);
                } else {
                    clearResults();
                    Toast.makeText(getActivity(), getResources().getString(R.string.mib_search_message_no_data), Toast.LENGTH_SHORT).show();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Typing alone never changes the results; only a submit does.
                return false;
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // Acts only while the dialog is showing, so a click that arrives after dismissal
                // posts no jump.
                if (getDialog() != null && getDialog().isShowing()) {
                    SearchText searchText = (SearchText) parent.getItemAtPosition(pos);

                    SearchJumpEvent event = new SearchJumpEvent();
                    // The id built in searchResults (element id / third name field / second name
                    // field) is the path the jump event carries.
                    event.mPath = searchText.getId();
                    EventBus.getDefault().post(event);

                    getDialog().dismiss();
                }
            }
        });

        // Restores the results saved by onSaveInstanceState; a null or empty list leaves the list
        // view without an adapter.
        if (savedInstanceState != null && savedInstanceState.containsKey(SEARCHED_LIST)) {
            mSearchList = savedInstanceState.getParcelableArrayList(SEARCHED_LIST);
            if (mSearchList != null && mSearchList.size() > 0) {
                mSearchTextAdapter = new SearchTextAdapter(getActivity(), R.layout.searched_list_results, mSearchList);
                mListView.setAdapter(mSearchTextAdapter);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Local Analytics
        IssueEvents issueEvents = new IssueEvents();
        AlvaVexAnalyticsEvents alvaVexAnalyticsEvents = new AlvaVexAnalyticsEvents();
        // Records an "Issue search" row for this issue. The product id comes from mMibPath, which
        // onCreateView has already read, because that runs before onActivityCreated.
        issueEvents.setAnalytics_event_id(alvaVexAnalyticsEvents.getEventId("Issue search"));
        issueEvents.setProduct_id(IssueIdFromPath.getIssueID(mMibPath));
        issueEvents.setAnalytics_type("issue");
        PushEventInDB.getInstance().insertInDB(getActivity(), issueEvents);
    }

    /**
     * For every vertical element, rescans the verticalsText folder under the issue path. It reads
     * each .txt file whose first name field equals the element's link and adds one SearchText per
     * case-insensitive occurrence of the constraint. The list view then shows the new results, or
     * is cleared with a toast if none were found.
     */
    private void searchResults(String constraint) {
        // A fresh list replaces earlier results rather than adding to them.
        mSearchList = new ArrayList<>();
        for (VerticalListElement element : mVerticalList) {
            File path = new File(mMibPath + File.separator + "verticalsText");
            if (path.exists()) {
                // textFiles.length counts every entry in the folder, not only the matching .txt
                // files, and the single-vertical label below uses it as the total.
                File[] textFiles = path.listFiles();

                for (int i = 0; i < textFiles.length; i++) {
                    File file = textFiles[i];

                    if (file.isFile()) {
                        if (file.getName().endsWith(".txt")) {
                            String fullPath = file.toString();
                            // Takes the name after the last "/", strips the extension and splits
                            // it on the separator, which is quoted so it is matched literally
                            // rather than as a regex. Field [0] is compared with the element link;
                            // [1] and [2] build the result id and label.
                            String[] nameFields = FilenameUtils.removeExtension(fullPath.substring(fullPath.lastIndexOf("/") + 1)).split(Pattern.quote(UnzipPdfData.FIELD_SEPARATOR));

                            //If file with name exists in String array
                            if (element.getLink().equals(nameFields[0])) {
                                int index = 0;
                                StringBuilder textReadFromFile = new StringBuilder();
                                try {
                                    BufferedReader br = new BufferedReader(new FileReader(file));
                                    String line;

                                    // Lines are joined without line breaks, so a match can span
                                    // the end of one line and the start of the next.
                                    while ((line = br.readLine()) != null) {
                                        textReadFromFile.append(line);
                                    }
                                    br.close();
                                } catch (IOException e) {
                                }

                                // The text and the query are compared in lower case, but the
                                // snippet is cut from the original text. Because index then
                                // advances by one, searching "aa" in "aaaa" matches at 0, 1 and 2,
                                // giving three results.
                                while ((index = textReadFromFile.toString().toLowerCase().indexOf(constraint.toLowerCase(), index)) != -1) {
                                    String highlightedString = "<font color='#FFFF00'>" + "<b>" + textReadFromFile.toString().substring(index, constraint.length() + index) + "</b>" + "</font>";
                                    String beforeString = textReadFromFile.toString().substring(0, index);
                                    String afterString = "";
                                    // Take a 100-character text with a 3-character query. A match
                                    // at index 50 gives "..." plus chars 30–49 before it; since
                                    // 3+50+20=73 ≤ 100, the after part is chars 53–72 plus "...".
                                    // A match at index 5 keeps its 5 preceding chars whole, and
                                    // one at index 90 takes the tail, chars 93–99.
                                    if (beforeString.length() >= 20) {
                                        beforeString = "..." + beforeString.substring(beforeString.length() - 20); // when before string matched length is more than 20 characters
                                    }

                                    if (constraint.length() + index + 20 <= textReadFromFile.toString().length()) {
                                        afterString = textReadFromFile.toString().substring(constraint.length() + index, index + constraint.length() + 20) + "..."; // when after matched string is with 20 characters
                                    } else {
                                        afterString = textReadFromFile.toString().substring(constraint.length() + index) + "..."; // when after matched string is less than 20 characters
                                    }

                                    SearchText searchText;
                                    // With a single vertical the label is the page over the
                                    // folder's entry count: a third field "slide-4" gives "4",
                                    // "x:7" gives "7", and anything else is shown as is. With
                                    // several verticals, the third field is shown over the
                                    // vertical count.
                                    if (mVerticalList.size() == 1) {
                                        if (nameFields[2].contains("slide")) {
                                            String[] title = nameFields[2].split("-");
                                            searchText = new SearchText(element.getId() + "/" + nameFields[2] + "/" + nameFields[1], element.getName(), beforeString + highlightedString + afterString, title[1] + "/" + textFiles.length);
                                        } else if (nameFields[2].contains(":")) {
                                            String[] title = nameFields[2].split(":");
                                            searchText = new SearchText(element.getId() + "/" + nameFields[2] + "/" + nameFields[1], element.getName(), beforeString + highlightedString + afterString, title[1] + "/" + textFiles.length);
                                        } else {
                                            searchText = new SearchText(element.getId() + "/" + nameFields[2] + "/" + nameFields[1], element.getName(), beforeString + highlightedString + afterString, nameFields[2] + "/" + textFiles.length);
                                        }
                                    } else {
                                        searchText = new SearchText(element.getId() + "/" + nameFields[2] + "/" + nameFields[1], element.getName(), beforeString + highlightedString + afterString, nameFields[2] + "/" + mVerticalList.size());
                                    }
                                    mSearchList.add(searchText);
                                    ++index; // continue searching after the start of the current match
                                }
                            }
                        }
                    }
                }
            }
        }
        // No match: detaches any earlier adapter so stale results don't remain, and shows the
        // no-data toast.
        if (mSearchList != null && mSearchList.size() == 0) {
            mListView.setAdapter(null);
            Toast.makeText(getActivity(), getResources().getString(R.string.mib_search_message_no_data), Toast.LENGTH_SHORT).show();
        }
        if (mSearchList != null && mSearchList.size() > 0) {
            mSearchTextAdapter = new SearchTextAdapter(getActivity(), R.layout.searched_list_results, mSearchList);
            mListView.setAdapter(mSearchTextAdapter);
        }
    }

    /**
     * Empties the list in place, so a later save stores an empty list, and detaches the adapter
     * from the view.
     */
    private void clearResults() {
        if (mSearchList != null && mSearchList.size() > 0) {
            mSearchList.clear();
        }
        mListView.setAdapter(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mSearchList may still be null if no search has run; the restore path in onCreateView
        // checks for that.
        outState.putParcelableArrayList(SEARCHED_LIST, mSearchList);
    }
}
