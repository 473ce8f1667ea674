package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.alvavex.svenbenny.mibkit.model.SearchText;

import java.util.ArrayList;

/**
 * The search results: the vertical's name, the match in context (HTML) and the page.
 */
public class SearchTextAdapter extends ArrayAdapter<SearchText> {

    public SearchTextAdapter(Context context, int layout, ArrayList<SearchText> searchTexts) {
        super(context, layout, searchTexts);
    }
}
