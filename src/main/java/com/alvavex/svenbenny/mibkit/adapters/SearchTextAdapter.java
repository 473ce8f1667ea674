package com.alvavex.svenbenny.mibkit.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.SearchText;

import java.util.ArrayList;

/**
 * The search results: the vertical's name, the match in context (HTML) and the page.
 */
public class SearchTextAdapter extends ArrayAdapter<SearchText> {

    private int mLayout;

    public SearchTextAdapter(Context context, int layout, ArrayList<SearchText> searchTexts) {
        super(context, layout, searchTexts);
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // the list's own (dialog's) context, so the rows take the dialog's text colours
            view = LayoutInflater.from(parent.getContext()).inflate(mLayout, parent, false);
        }
        SearchText searchText = getItem(position);
        ((TextView) view.findViewById(R.id.search_result_name)).setText(searchText.getName());
        // the text holds the match in a font tag, so it shows highlighted
        ((TextView) view.findViewById(R.id.search_result_text)).setText(Html.fromHtml(searchText.getText()));
        ((TextView) view.findViewById(R.id.search_result_page)).setText(searchText.getPage());
        return view;
    }
}
