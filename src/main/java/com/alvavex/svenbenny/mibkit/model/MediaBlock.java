package com.alvavex.svenbenny.mibkit.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.alvavex.svenbenny.mibkit.events.MediaEvent;
import com.alvavex.svenbenny.mibkit.utils.RenderUtils;
import com.alvavex.svenbenny.mibkit.views.AlvaVexVideoView;

import de.greenrobot.event.EventBus;

/**
 * A media item: 0 inline video, 1 fullscreen video, 2 external video, 3 audio, 4 sound effect.
 */
public class MediaBlock extends AbstractBlockItem {

    private String mId;
    private int mMediaType;
    private int mAutoStart;
    private boolean mRestartOnToggle;
    private boolean mAddToPlayList;
    private boolean mRepeatMediaAtEnd;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public void setMediaType(int mediaType) {
        mMediaType = mediaType;
    }

    /** Non-zero: the media starts when its popup is shown. */
    public int getAutoStart() {
        return mAutoStart;
    }

    public void setAutoStart(int autoStart) {
        mAutoStart = autoStart;
    }

    public boolean isRestartOnToggle() {
        return mRestartOnToggle;
    }

    public void setRestartOnToggle(boolean restartOnToggle) {
        mRestartOnToggle = restartOnToggle;
    }

    public boolean isAddToPlayList() {
        return mAddToPlayList;
    }

    public void setAddToPlayList(boolean addToPlayList) {
        mAddToPlayList = addToPlayList;
    }

    public boolean isRepeatMediaAtEnd() {
        return mRepeatMediaAtEnd;
    }

    public void setRepeatMediaAtEnd(boolean repeatMediaAtEnd) {
        mRepeatMediaAtEnd = repeatMediaAtEnd;
    }

    /** The id of the inline video's view. */
    public int getViewId() {
        return RenderUtils.getValidHashIdFromString(mId);
    }

    /**
     * Inline video: a video view, hidden until it is played (VerticalActionHandler). The other
     * types play elsewhere and take no room on the page.
     */
    @Override
    public View getView(Context context) {
        if (mMediaType == 0) {
            AlvaVexVideoView videoView = new AlvaVexVideoView(context);
            videoView.setId(getViewId());
            videoView.setVideoURI(mUri);
            videoView.setVisibility(View.GONE);
            return videoView;
        }
        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        return view;
    }

    /** Posts a MediaEvent for this item. */
    @Override
    public void handleAction(String action) {
        MediaEvent event = new MediaEvent();
        event.mMediaId = mId;
        event.mAction = action;
        EventBus.getDefault().post(event);
    }
}
