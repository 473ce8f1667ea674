/*
 * Holds a popup block's presentation settings, filled by IssueParser from the block element's
 * attributes. The type defaults to INLINE; the radio group and transition stay null unless their
 * attributes are present.
 */
package com.alvavex.svenbenny.mibkit.model;

/**
 * The popup attributes of a block: its type, radio group and transition.
 */
public class PopupInfo {

    public enum PopupType { INLINE, MODAL }

    /**
     * Parsed by upper-casing the transition attribute, so "zoom" gives ZOOM.
     */
    public enum PopupTransitionType { ZOOM, FLIP }

    private PopupType mPopupType = PopupType.INLINE;
    private String mRadioGroup;
    private PopupTransitionType mPopupTransitionType;

    public PopupType getPopupType() {
        return mPopupType;
    }

    public void setPopupType(PopupType popupType) {
        mPopupType = popupType;
    }

    public String getRadioGroup() {
        return mRadioGroup;
    }

    public void setRadioGroup(String radioGroup) {
        mRadioGroup = radioGroup;
    }

    public PopupTransitionType getPopupTransitionType() {
        return mPopupTransitionType;
    }

    public void setPopupTransitionType(PopupTransitionType popupTransitionType) {
        mPopupTransitionType = popupTransitionType;
    }
}
