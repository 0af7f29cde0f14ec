package app.ids;

/**
 * Consecutive literal ids held in mutable statics, so any code can reassign them.
 */
public abstract class AttributeIds {
    public static int attrIndicatorColor=  2130968743;
    public static int attrIndicatorSize = 2130968744;
    public static int attrIndicatorStyle = 2130968745;
    public static int attrIndicatorOffset = 2130968746;
}
