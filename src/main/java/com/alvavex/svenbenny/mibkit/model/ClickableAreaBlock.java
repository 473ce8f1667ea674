/*
 * Describes a tappable region of a block and turns its action into an EventBus event. getView
 * makes a bare View whose click listener walks the view's context down to the hosting Activity and
 * calls trigger, which can also be called directly. trigger chooses the event class from mAction,
 * copies mTarget into it and, for popup and media, also passes mParam, with "toggle" used when
 * mParam is null.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.alvavex.svenbenny.mibkit.events.JumpEvent;
import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.events.PopupEvent;
import com.alvavex.svenbenny.mibkit.events.TriggerEvent;

import de.greenrobot.event.EventBus;

/**
 * A clickable area: on a tap (or when its popup is shown, for the Visible trigger) it posts the
 * event of its action: jump, popup, media or trigger.
 */
public class ClickableAreaBlock extends AbstractBlockItem {

    /**
     * Tap is the field's default; IssueParser switches to Visible only when the trigger attribute
     * is exactly "visible".
     */
    public enum ClickableAreaTrigger { Tap, Visible }

    private String mId;
    private ClickableAreaTrigger mTrigger = ClickableAreaTrigger.Tap;
    /**
     * Selects the event in trigger: "jump", "popup", "media" or "trigger", compared
     * case-sensitively, so any other value, null included, posts nothing.
     */
    private String mAction;
    /**
     * The id or path copied into the event: JumpEvent.mPath, PopupEvent.mPopup,
     * MediaEvent.mMediaId or TriggerEvent.mTriggerId.
     */
    private String mTarget;
    /**
     * Becomes the action of popup and media events; left null it reads as "toggle".
     */
    private String mParam;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public ClickableAreaTrigger getTrigger() {
        return mTrigger;
    }

    public void setTrigger(ClickableAreaTrigger trigger) {
        mTrigger = trigger;
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public String getTarget() {
        return mTarget;
    }

    public void setTarget(String target) {
        mTarget = target;
    }

    public String getParam() {
        return mParam;
    }

    public void setParam(String param) {
        mParam = param;
    }

    @Override
    public View getView(Context context) {
        // A plain View draws nothing, so the area is invisible and only catches clicks.
        View view = new View(context);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the view's context may wrap the activity (a themed context)
                Context activity = v.getContext();
                // Each pass strips one ContextWrapper layer; e.g. a themed context wrapping the
                // Activity is unwrapped after one step.
                while (!(activity instanceof Activity)) {
                    activity = ((ContextWrapper) activity).getBaseContext();
                }
                trigger((Activity) activity);
            }
        });
        return view;
    }

    /**
     * Posts the event of this area's action; an unknown action does nothing.
     */
    public void trigger(Activity activity) {
        // Computed for every action but read only by the popup and media branches; e.g. a popup
        // area with no param posts mAction "toggle".
        String param = mParam == null ? "toggle" : mParam;
        // Every branch posts to the default EventBus, so the work happens in whichever subscribers
        // are registered there; jump and trigger events carry only the target.
        if ("jump".equals(mAction)) {
            JumpEvent event = new JumpEvent();
            event.mPath = mTarget;
            EventBus.getDefault().post(event);
        } else if ("popup".equals(mAction)) {
            PopupEvent event = new PopupEvent();
            event.mPopup = mTarget;
            event.mAction = param;
            EventBus.getDefault().post(event);
        } else if ("media".equals(mAction)) {
            MediaEvent event = new MediaEvent();
            event.mMediaId = mTarget;
            event.mAction = param;
            EventBus.getDefault().post(event);
        } else if ("trigger".equals(mAction)) {
            TriggerEvent event = new TriggerEvent();
            event.mTriggerId = mTarget;
            EventBus.getDefault().post(event);
        }
    }
}
