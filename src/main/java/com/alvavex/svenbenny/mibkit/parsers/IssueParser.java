/*
 * Turns an issue folder into model objects through SAX callbacks. parse reads issue.xml into a
 * MIBIssue: its flags, the vertical and overlay lists and the playlist. parseVertical reads one
 * vertical.xml with a VerticalHandler, which keeps the current block list, block and image list as
 * state, so each element attaches its result to the object opened before it. Elements are handled
 * in document order in startElement; endElement only closes the image list of a slideshow or image
 * sequence. Both paths share parseFile and the attr and flag helpers.
 */
package com.alvavex.svenbenny.mibkit.parsers;

import android.content.res.Resources;
import android.net.Uri;

import com.alvavex.svenbenny.mibkit.model.AbstractBlockItem;
import com.alvavex.svenbenny.mibkit.model.Block;
import com.alvavex.svenbenny.mibkit.model.ClickableAreaBlock;
import com.alvavex.svenbenny.mibkit.model.Deck;
import com.alvavex.svenbenny.mibkit.model.HtmlBlock;
import com.alvavex.svenbenny.mibkit.model.ImageBlock;
import com.alvavex.svenbenny.mibkit.model.ImageSequenceBlock;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.MediaBlock;
import com.alvavex.svenbenny.mibkit.model.PopupInfo;
import com.alvavex.svenbenny.mibkit.model.Slide;
import com.alvavex.svenbenny.mibkit.model.SlideShowBlock;
import com.alvavex.svenbenny.mibkit.model.Tower;
import com.alvavex.svenbenny.mibkit.model.Vertical;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an issue folder (issue.xml, verticals/<link>/vertical.xml) with SAX.
 */
public class IssueParser {

    /**
     * Parses <path>/issue.xml.
     *
     * @return the issue, null when the folder has no issue.xml
     */
    public static MIBIssue parse(final String path, Resources resources) throws SAXException {
        // A missing issue.xml is reported by a null return; parse errors are thrown instead.
        File issueXml = new File(path, "issue.xml");
        if (!issueXml.exists()) {
            return null;
        }
        final MIBIssue issue = new MIBIssue();
        issue.setMIBPath(path);
        // The folder name is the fallback GUID; a guid attribute on the issue element overrides it
        // below.
        issue.setIssueGUID(new File(path).getName());
        try {
            // Elements other than issue, vertical, overlay and media are ignored.
            parseFile(issueXml, new DefaultHandler() {
                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    if (qName.equals("issue")) {
                        issue.setIssueGUID(attr(attributes, "guid", issue.getIssueGUID()));
                        issue.setVersion(attr(attributes, "version", "0"));
                        // Must be a decimal integer, e.g. "6" sets the bits that
                        // isHotZoneFlagSet(2) and (4) report; anything else throws
                        // NumberFormatException out of parse.
                        issue.setHotZones(Integer.parseInt(attr(attributes, "hot-zones", "0")));
                        // Only an explicit "0" disables the animation; an absent attribute or any
                        // other value leaves it enabled.
                        issue.setJumpLinkAnimationDisabled("0".equals(attributes.getValue("jump-link-animation")));
                    } else if (qName.equals("vertical") || qName.equals("overlay")) {
                        // Verticals and overlays share one type and keep their document order
                        // within their own list.
                        VerticalListElement element = new VerticalListElement(attributes.getValue("id"),
                                attributes.getValue("link"), attributes.getValue("name"), attributes.getValue("overlay"));
                        (qName.equals("vertical") ? issue.getVerticalList() : issue.getOverlay()).add(element);
                    } else if (qName.equals("media")) {
                        // The source is resolved against the issue folder, not a vertical's assets
                        // folder, and always becomes a file URI.
                        issue.getPlaylistMedia().add(Uri.fromFile(new File(path, attributes.getValue("src"))));
                    }
                }
            });
        } catch (IOException e) {
            // Wrapped so parse's callers need to catch only SAXException.
            throw new SAXException(e);
        }
        return issue;
    }

    /**
     * Parses <issuePath>/verticals/<link>/vertical.xml.
     */
    public static Vertical parseVertical(String issuePath, String link, String verticalId) throws SAXException, IOException {
        // E.g. link "v1" reads <issuePath>/verticals/v1/vertical.xml, with assets taken from
        // <issuePath>/verticals/v1/assets.
        File verticalDir = new File(issuePath, "verticals" + File.separator + link);
        VerticalHandler handler = new VerticalHandler(new File(verticalDir, "assets"));
        // Set before parsing, since the handler never sets the id itself.
        handler.mVertical.setVerticalId(verticalId);
        parseFile(new File(verticalDir, "vertical.xml"), handler);
        return handler.mVertical;
    }

    private static void parseFile(File file, DefaultHandler handler) throws SAXException, IOException {
        try {
            // A fresh parser per file; the default factory is not namespace-aware, so qName
            // carries the element name as written, which the handlers compare.
            SAXParserFactory.newInstance().newSAXParser().parse(file, handler);
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }

    /**
     * The default is used only when the attribute is absent; an empty attribute stays "".
     */
    private static String attr(Attributes attributes, String name, String defaultValue) {
        String value = attributes.getValue(name);
        return value == null ? defaultValue : value;
    }

    /**
     * Only the exact text "1" counts as true; "true" or "yes" give false.
     */
    private static boolean flag(Attributes attributes, String name) {
        return "1".equals(attributes.getValue(name));
    }

    /**
     * Builds a Vertical from the elements of vertical.xml.
     */
    private static class VerticalHandler extends DefaultHandler {
        /**
         * Package-visible so parseVertical can set the id and return the result.
         */
        final Vertical mVertical = new Vertical();
        private final File mAssetsDir;
        /** The block list that new blocks go to: the tower's or the current slide's. */
        private ArrayList<Block> mBlockList;
        /**
         * The latest block opened; items and img entries are attached to it.
         */
        private Block mBlock;
        /** The slideshow or image sequence whose img children are being read, else null. */
        private ArrayList<Uri> mImages;

        VerticalHandler(File assetsDir) {
            mAssetsDir = assetsDir;
        }

        /**
         * A source starting with a URI scheme, e.g. "http:" or "file:", is parsed as is; anything
         * else, e.g. "pics/a.png", becomes a file URI under the assets folder.
         */
        private Uri resolve(String src) {
            if (src.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
                return Uri.parse(src);
            }
            return Uri.fromFile(new File(mAssetsDir, src));
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            AbstractBlockItem item = null;
            if (qName.equals("vertical")) {
                mVertical.setDualLayout(flag(attributes, "dual-layout"));
            } else if (qName.equals("tower")) {
                // From here on, new blocks go into the tower.
                mVertical.setTower(new Tower());
                mBlockList = mVertical.getTower().getBlockList();
            } else if (qName.equals("deck")) {
                mVertical.setDeck(new Deck());
            } else if (qName.equals("slide")) {
                Slide slide = new Slide();
                slide.setSlideId(attributes.getValue("slide-id"));
                // Relies on the deck element having been read first; each slide then becomes the
                // target of the blocks that follow.
                mVertical.getDeck().getSlideList().add(slide);
                mBlockList = slide.getBlockList();
            } else if (qName.equals("block")) {
                mBlock = new Block();
                mBlock.setId(attributes.getValue("id"));
                mBlock.setBackground(attributes.getValue("background"));
                mBlock.setAlpha(attributes.getValue("alpha"));
                // A popup-id makes the block a popup; it is registered by that id, and a repeated
                // id replaces the earlier map entry.
                String popupId = attributes.getValue("popup-id");
                if (popupId != null) {
                    PopupInfo popupInfo = new PopupInfo();
                    if ("modal".equals(attributes.getValue("popup-type"))) {
                        popupInfo.setPopupType(PopupInfo.PopupType.MODAL);
                    }
                    popupInfo.setRadioGroup(attributes.getValue("radio-group"));
                    String transition = attributes.getValue("transition");
                    if (transition != null) {
                        // Upper-cased before lookup, e.g. "flip" gives FLIP; a value naming no
                        // constant makes valueOf throw IllegalArgumentException.
                        popupInfo.setPopupTransitionType(PopupInfo.PopupTransitionType.valueOf(transition.toUpperCase()));
                    }
                    mBlock.setPopupId(popupId);
                    mBlock.setPopupInfo(popupInfo);
                    mVertical.getClickReferenceHashMap().put(popupId, mBlock);
                }
                // Popup blocks are also stacked in the current list, in document order.
                mBlockList.add(mBlock);
            } else if (qName.equals("img")) {
                // every img counts, as UnzipPdfData counts them (VerticalFragment.scrollToTowerBlock)
                mVertical.getImgBlockList().add(mBlock);
                String src = attributes.getValue("src");
                // Inside a slideshow or image sequence the picture becomes a frame and no item is
                // made; otherwise a .pdf source gives an HtmlBlock and anything else an
                // ImageBlock, both finished by the shared code below.
                if (mImages != null) {
                    mImages.add(resolve(src));
                } else {
                    item = src.endsWith(".pdf") ? new HtmlBlock() : new ImageBlock();
                }
            } else if (qName.equals("html")) {
                HtmlBlock html = new HtmlBlock();
                html.setTransparencyFlag(flag(attributes, "transparent") ? HtmlBlock.TRANSPARENCY_FLAG_BACKGROUND : HtmlBlock.TRANSPARENCY_FLAG_NONE);
                html.setScalePageToFit(flag(attributes, "scale-to-fit"));
                html.setResizeOnRotate(flag(attributes, "resize-on-rotate"));
                // The setter takes an int, so the flag is passed as 1 or 0.
                html.setAllowAdditionalParameters(flag(attributes, "allow-additional-parameters") ? 1 : 0);
                item = html;
            } else if (qName.equals("media")) {
                MediaBlock media = new MediaBlock();
                media.setId(attributes.getValue("id"));
                // Type defaults to 0, the inline video, and autostart to 0, not started with its
                // popup.
                media.setMediaType(Integer.parseInt(attr(attributes, "type", "0")));
                media.setAutoStart(Integer.parseInt(attr(attributes, "autostart", "0")));
                media.setRestartOnToggle(flag(attributes, "restart-on-toggle"));
                media.setAddToPlayList(flag(attributes, "add-to-playlist"));
                media.setRepeatMediaAtEnd(flag(attributes, "repeat"));
                item = media;
            } else if (qName.equals("clickable")) {
                ClickableAreaBlock clickable = new ClickableAreaBlock();
                clickable.setId(attributes.getValue("id"));
                // Only the exact value "visible" changes the trigger; anything else keeps Tap.
                if ("visible".equals(attributes.getValue("trigger"))) {
                    clickable.setTrigger(ClickableAreaBlock.ClickableAreaTrigger.Visible);
                }
                clickable.setAction(attributes.getValue("action"));
                clickable.setTarget(attributes.getValue("target"));
                clickable.setParam(attributes.getValue("param"));
                item = clickable;
            } else if (qName.equals("slideshow")) {
                SlideShowBlock slideShow = new SlideShowBlock();
                slideShow.setAutoPlay(flag(attributes, "autoplay"));
                // Defaults to 3000 ms, matching SlideShowBlock's own default.
                slideShow.setInterval(Integer.parseInt(attr(attributes, "interval", "3000")));
                // Following img children add to this list until endElement clears it.
                mImages = slideShow.getImages();
                item = slideShow;
            } else if (qName.equals("imagesequence")) {
                ImageSequenceBlock sequence = new ImageSequenceBlock();
                sequence.setDelay(Integer.parseInt(attr(attributes, "delay", "0")));
                sequence.setFrameDuration(Integer.parseInt(attr(attributes, "frame-duration", "100")));
                // Same mechanism as the slideshow: nested img elements become this sequence's
                // frames.
                mImages = sequence.getImages();
                item = sequence;
            }

            // Shared tail for every new item: source, frame, then attachment to the current block.
            if (item != null) {
                String src = attributes.getValue("src");
                if (src != null) {
                    // Items without a src, such as most clickable areas, keep a null URI.
                    item.setUri(resolve(src));
                }
                // Missing attributes give frame (0, 0, -1, -1), the default full width and natural
                // height; each value must parse as an integer.
                item.setFrame(Integer.parseInt(attr(attributes, "x", "0")), Integer.parseInt(attr(attributes, "y", "0")),
                        Integer.parseInt(attr(attributes, "width", "-1")), Integer.parseInt(attr(attributes, "height", "-1")));
                // Appended in document order, which is the order the block stacks its items.
                mBlock.getBlockItemList().add(item);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Clearing the list makes later img elements standalone items again.
            if (qName.equals("slideshow") || qName.equals("imagesequence")) {
                mImages = null;
            }
        }
    }
}
