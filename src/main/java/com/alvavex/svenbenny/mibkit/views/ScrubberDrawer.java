/*
 * Lists an issue's vertical names in a sliding drawer and keeps it in step with the reader over
 * the default EventBus. setIssue fills the ListView content and remembers the issue's GUID. A
 * tapped row posts a JumpEvent, and opening the drawer posts an IssueSelectedEvent for that GUID.
 * A VerticalSelectedEvent for the same GUID checks its row, and a SingleTapEvent opens or closes
 * the drawer. Events arrive only while the view is attached to a window.
 */
package com.alvavex.svenbenny.mibkit.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;

import com.alvavex.svenbenny.mibkit.events.IssueSelectedEvent;
import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.SingleTapEvent;
import com.alvavex.svenbenny.mibkit.events.VerticalSelectedEvent;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * A drawer listing the verticals' names; a tap jumps to that vertical. Its content is a ListView.
 */
public class ScrubberDrawer extends SlidingDrawer {

    /**
     * Null until setIssue runs, so a drawer opened before that posts an IssueSelectedEvent without
     * a GUID.
     */
    private String mIssueGUID;

    public ScrubberDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnDrawerOpenListener(new OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                // the pager answers with a VerticalSelectedEvent for its current page
                IssueSelectedEvent event = new IssueSelectedEvent();
                event.mIssueGUID = mIssueGUID;
                EventBus.getDefault().post(event);
            }
        });
    }

    /** Lists the issue's verticals. */
    public void setIssue(MIBIssue issue) {
        mIssueGUID = issue.getIssueGUID();
        ArrayList<String> names = new ArrayList<String>();
        for (VerticalListElement vertical : issue.getVerticalList()) {
            names.add(vertical.getName());
        }
        ListView list = (ListView) getContent();
        // Single choice makes setItemChecked uncheck the previous row, and the activated layout
        // draws the checked row highlighted.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_activated_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JumpEvent event = new JumpEvent();
                // Rows follow the order of getVerticalList, so the row position is the vertical's
                // index in the issue.
                event.mVerticalPosition = position;
                EventBus.getDefault().post(event);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sticky registration also delivers at once the last sticky event of each subscribed type
        // posted before the view was attached.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    public void onEventMainThread(SingleTapEvent event) {
        animateToggle();
    }

    public void onEventMainThread(VerticalSelectedEvent event) {
        // A negative position or another issue's event leaves the checked row as it is.
        if (event.mPosition >= 0 && event.mIssueGUID.equals(mIssueGUID)) {
            ((ListView) getContent()).setItemChecked(event.mPosition, true);
        }
    }
}
