package app.ids;

import com.tormelor.edulecture.R;

/**
 * Consecutive literal ids held in mutable statics, so any code can reassign them.
 */
public abstract class AttributeIds {
    public static int attrIndicatorColor=  2130968743;
    public static int attrIndicatorSize = 2130968744;
    public static int attrIndicatorStyle = 2130968745;
    public static int attrIndicatorOffset = 2130968746;

    /** The paste tool's images, decoded by resource name, so they are drawables. */
    public static int pasteConfirmIcon = R.drawable.paste_confirm;
    public static int pasteMoveIcon = R.drawable.paste_strip;
    public static int pasteScrollIcon = R.drawable.paste_scroll;
    public static int pasteToggleIcon = R.drawable.paste_toggle;
}
