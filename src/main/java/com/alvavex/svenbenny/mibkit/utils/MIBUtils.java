package com.alvavex.svenbenny.mibkit.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * class that contains generic static utility functions
 */
public class MIBUtils {

    /**
     * Group 1 is the device family and groups 2 and 3 are width and height. "Retina" is optional,
     * and at least one character must follow the height.
     */
    static Pattern sAppleDevice =    Pattern.compile("^(iPhone|iPad)+(?:Retina)?_(\\d+)x(\\d+).+$");
    /**
     * Group 1 is everything before the extension and group 2 is the dot and extension. Only
     * lowercase jpg, jpeg, png and pdf match.
     */
    static Pattern sImageUri =  Pattern.compile("^(.+)(\\.(?:jpg|jpeg|png|pdf))+$");


    /**
     * provides a color/rs.rgb() representation of strings in the format 200,200,200
     * @param val string in the format %d,%d,%d
     * @return the 16777216 color RGB representation
     */
    public static int parseRGBColor(String val) {
        // Null or empty gives 0. Fewer than three comma parts throws
        // ArrayIndexOutOfBoundsException, and untrimmed or non-numeric parts throw
        // NumberFormatException. Parts are not range-checked.
        if (val==null || val.isEmpty())
            return 0;
        String rgb[] = val.split(",");

        // Example: "200,100,50" gives 0xFFC86432. Color.rgb always sets alpha to 0xFF.
        return Color.rgb(Integer.valueOf(rgb[0]),
                Integer.valueOf(rgb[1]),
                Integer.valueOf(rgb[2]));
    }

    /**
     * provides a 256 representation of alpha values in strings between 0 and 1
     * @param alpha a string alpha value between 0 (transparent) and 1 (opaque)
     * @return the 256 alpha representation
     */
    public static int parseAlpha(String alpha) {
        int ret = 0xFF;
        if (alpha!=null && !alpha.isEmpty()) {  //alpha setting?
            float fAlpha;
            try {
                fAlpha = Float.valueOf(alpha);
            }
            catch (NumberFormatException nfe){ //if it was an invalid alpha Value we will make it opaque
                return ret;
            }
            // Example: "0.5" gives 127, since 127.5 is truncated. Values outside 0 to 1 wrap
            // through the mask: "2" gives 254.
            ret = ((int) (255*fAlpha)) & 0xFF;
        }
        return ret;
    }

    /**
     * provides a color/rs.argb() representation of strings in the format 200,200,200
     * @param alpha a string alpha value between 0 (transparent) and 1 (opaque)
     * @param val string in the format %d,%d,%d
     * @return the 16777216 color ARGB representation
     */
    public static int parseARGBColor(String alpha, String val) {
        // The alpha byte with all colour bits set is ANDed with the opaque colour, replacing its
        // 0xFF alpha. Example: "0.5" with "200,100,50" gives 0x7FC86432, and an empty colour gives
        // 0 whatever the alpha.
        return (parseAlpha(alpha) << 24 |  0x00FFFFFF) & parseRGBColor(val);
    }

    /**
     * Check if the touch event happened within any etements of the ViewGroup inherited from the requested Class.
     * If it did, return that element, otherwise return null.
     *
     * @param view the ViewGroup which elements will be checked
     * @param ev the motion event to be checked
     * @param elemClass the class from which the Element should inherit to be returned
     * @param addTolerance 1 to stretch the element area towards the touch point, 0 to use the exact bounds
     * @return the element the MotionEvent was performed on if any, null otherwise
     */
    public static View checkTouchArea(ViewGroup view, MotionEvent ev, Class<?> elemClass, int addTolerance) {

        if (view==null || view.getVisibility() != View.VISIBLE)
            return null;
        // Walks children from last to first, so where children overlap the one drawn on top wins.
        for (int i = view.getChildCount()-1; i>=0; i--) {

            View child = view.getChildAt(i);
            if (child == null || child.getVisibility()!=View.VISIBLE)
                continue;

            // A matching child is returned or skipped without looking inside it. Only non-matching
            // ViewGroups are searched deeper, and always with exact bounds.
            if (elemClass.isInstance(child)) {

                int[] loc = new int[2];
                child.getLocationOnScreen(loc); //loc[0] is corner x pos; loc[1] is corner y pos

                int topX = loc[0],                topY = loc[1];
                float touchX = ev.getRawX(),      touchY = ev.getRawY();
                int bottomX = loc[0] + child.getWidth();
                int bottomY = loc[1] + child.getHeight();

                if (addTolerance == 1) {
                    //move negative or non-enclosing edges onto the touch point
                    topX     = (topX >= 0     && topX <= touchX)   ? topX      : (int) touchX;
                    topY     = (topY >= 0     && topY <= touchY)   ? topY      : (int) touchY;
                    // Rect.contains excludes the right and bottom edges, so the +5 keeps the touch
                    // point inside the stretched rectangle.
                    bottomX  = (bottomX >= 0  && bottomX > touchX) ? bottomX   : (int) touchX + 5;
                    bottomY  = (bottomY >= 0  && bottomY > touchY) ? bottomY   : (int) touchY + 5;
                }

                Rect rect = new Rect(topX, topY, bottomX, bottomY);
                if (rect.contains((int) touchX, (int) touchY))
                    return child;
            } else if (ViewGroup.class.isInstance(child)) { //look for possible children in sub elements
                View nElem = checkTouchArea((ViewGroup)child,ev, elemClass, 0);
                if (nElem!=null)
                    return nElem;
            }
        }
        return null;
    }

    public static boolean touchOnOpaque(ImageView image, MotionEvent ev) {

        // Any drawable that is not a bitmap counts as opaque, as does a missing bitmap or one
        // without alpha.
        if (!(image.getDrawable() instanceof BitmapDrawable)) {
            return true;
        }
        BitmapDrawable bDrawable = (BitmapDrawable) image.getDrawable();
        Bitmap b = bDrawable.getBitmap();

        if (b != null) {

            if (b.hasAlpha()) {

                int[] loc = new int[2];
                image.getLocationOnScreen(loc); //loc[0] is corner x pos; loc[1] is corner y pos

                float xImage = ev.getRawX() - loc[0];
                float yImage = ev.getRawY() - loc[1];
                // The width ratio scales both axes, which holds only while the bitmap keeps its
                // aspect ratio in the view. Example: a 200 px wide view showing a 100 px bitmap,
                // touched 50 px from its left edge, samples bitmap x 25.
                float sizeScale = (float)image.getWidth()/(float)b.getWidth();


                // Clamps into the bitmap so touches at or past the edges read the border pixel
                // instead of throwing.
                int x = Math.min(b.getWidth()-1,Math.max(0, Math.round(xImage/sizeScale)));
                int y = Math.min(b.getHeight()-1,Math.max(0, Math.round(yImage/sizeScale)));
                int pixel = b.getPixel(x, y);

                if (Color.alpha(pixel)==0)
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns 1 for west, 4 for east, 2 for north and 0 for none. These are tested in that order,
     * so a top-left corner touch reports west.
     */
    public static int getHotZone(MotionEvent event, DisplayMetrics displayMetrics, float px, IssueBorder border, boolean wideMode) {
        // px is in dp, so 20 at a density of 2 gives a 40 pixel zone.
        float hotZoneSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, displayMetrics);
        int longSide = Math.max(border.mIssueWidth, border.mIssueHeight);
        int borderSide = Math.max(border.mBorderWidth, border.mBorderHeight);
        int shortSide = border.mIssueWidth;

        int scrollShortSide = shortSide;
        // In landscape the issue height serves as the short side that bounds the east zone.
        if (displayMetrics.widthPixels > displayMetrics.heightPixels)
            scrollShortSide = border.mIssueHeight;

        float x = event.getX();
        float y = event.getY();

        // Outside wide mode, x is shifted by the border so it is measured from the issue's edge.
        if (scrollShortSide < longSide && wideMode == false)
            x -= borderSide;

        if (x < hotZoneSize)
            return 1; //WEST hotzone
        if (x > scrollShortSide - hotZoneSize)
            return 4; //EAST hotzone
        if (y < hotZoneSize)
            return 2; //NORTH hotzone
        return 0;
    }

    public static boolean deleteDir(File dir) {
        // Deletes depth first and stops at the first child that fails, leaving the rest in place.
        // A plain file is just deleted.
        if (dir!=null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i=0; i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        LogUtils.d("DeleteDir", "DeleteDir: " + dir.toString());
        return dir.delete();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void close(Closeable closeable) {
        if (closeable==null)
            return;
        try {
            // IOException on close is swallowed.
            closeable.close();
        }
        catch(IOException ex) {
        }
    }


    /**
     * Writes a 1 byte and the constant's name, or a single 0 byte for null. The reader must read
     * the byte first and read a string only after a 1.
     */
    public static void checkAndWriteEnum(Enum<?> enumVal, Parcel dest) {
        if (enumVal != null) {
            dest.writeByte((byte) 1);
            dest.writeString(enumVal.name());
        } else {
            dest.writeByte((byte) 0);
        }
    }

    public static String getAtX(String userAgent, String version) {
        if (userAgent == null)
            return null;

        Matcher m = sAppleDevice.matcher(userAgent);
        if (!m.matches())
            return null;

        boolean isPhone = m.group(1).equals("iPhone");
        int width = Integer.valueOf(m.group(2));
        int height = Integer.valueOf(m.group(3));

        if (!isPhone && width==1024 && height==768)
            return null;

        if (!isPhone && width==2048 && height==1536)
            return "@2x";

        if (isPhone && width == 2208 && height == 1242)
            return "@3x";

        if (version!=null && Double.valueOf(version) <=5.1 && isPhone && (width==960 || width==1136 ) && height == 640)
            return null;

        if (isPhone)
            return "@2x";

        return null;
    }

    public static String getCorrectImagePath(String imagePath, String atXSuffix) {
        if (atXSuffix==null)
            return imagePath;

        return sImageUri.matcher(imagePath).replaceFirst("$1" + atXSuffix + "$2");
    }

    public static String thumbnailValidate(String uri, int initialLevel){

        int level = initialLevel;

        while(!new File(uri).exists()){

            String extension = uri.substring(uri.lastIndexOf(".")+1);
            String tail;

            //Specific case JPEG
            if(extension.equals("jpeg")){
                // ".jpeg" is one character longer, so eight characters cover the suffix plus
                // extension.
                tail = uri.substring(uri.length()-8, uri.length());
            }
            else {

                tail = uri.substring(uri.length()-7, uri.length());

            }

            // only a real @<n>x before the extension is a size suffix
            if(tail.matches(".*@\\d+x\\.\\w+")){
                String atXSuffix = uri.substring(uri.lastIndexOf(".")-3, uri.lastIndexOf("."));
                // only the suffix before the extension is removed
                uri = uri.substring(0, uri.lastIndexOf(".") - atXSuffix.length()) + uri.substring(uri.lastIndexOf("."));
            }

            if(level == 0){

                return MIBUtils.getCorrectImagePath(uri, null);

            }
            else {

                uri = MIBUtils.getCorrectImagePath(uri, "@"+level+"x");
                level--;

            }
        }
        return uri;
    }

    /* Checks whether the device is an Amazon Kindle Fire.
     */
    public static boolean isKindle(){
        if ((android.os.Build.MANUFACTURER.equals("Amazon") && android.os.Build.MODEL
                .equals("Kindle Fire")) || android.os.Build.MODEL
                .startsWith("KF")) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isVersionLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    public static String addPostEntriesToUrl(String url, Map<String, String> postEntries) {

        // An empty map returns the url unchanged, even when it is null. A null map throws.
        if (postEntries.isEmpty())
            return url;

        if (url == null)
            return null;

        String postSuffix;

        if (url.contains("?") == false)
            postSuffix = "?";
        else
            postSuffix = "&";
        // A url whose query ends in "&" takes the entries straight after it.
        if (url.contains("?") && url.endsWith("&"))
            url = url.substring(0, url.length() - 1);


        // Values are appended without URL encoding, a null value leaves "key=", and order follows
        // the map's iteration. Example: "/p" with a=1 and b=2 gives "/p?a=1&b=2", and "/p?x=1"
        // gives "/p?x=1&a=1&b=2".
        for (Map.Entry<String, String> entry : postEntries.entrySet()) {

            if (postSuffix.endsWith("&")==false && postSuffix.endsWith("?") == false)
                postSuffix += '&';
            postSuffix += entry.getKey() + '=';
            if (entry.getValue()!=null)
                postSuffix += entry.getValue();
        }
        url += postSuffix;
        return url;
    }


}
