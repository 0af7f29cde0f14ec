/*
 * Holds integer identifiers named by letter in public static fields: twelve upper-case names A–L
 * and twenty-six lower-case names a–z. The fields are not final, so any code can reassign them at
 * run time. The class is abstract and is used only through its static members.
 */
package res;

public abstract class ResourceIds {

	/**
	 * Upper values are consecutive from A to G, then jump by 45 to H; H to L are consecutive
	 * again.
	 */
	public static int resourceIdUpperA = 2131034138;
	public static int resourceIdUpperB = 2131034139;
	public static int resourceIdUpperC = 2131034140;
	public static int resourceIdUpperD = 2131034141;
	public static int resourceIdUpperE = 2131034142;
	public static int resourceIdUpperF = 2131034143;
	public static int resourceIdUpperG = 2131034144;
	public static int resourceIdUpperH = 2131034189;
	public static int resourceIdUpperI = 2131034190;
	public static int resourceIdUpperJ = 2131034191;
	public static int resourceIdUpperK = 2131034192;
	public static int resourceIdUpperL = 2131034193;

	/**
	 * Lower values rise by exactly one from A through Z, and upper A directly follows lower Z.
	 */
	public static int resourceIdLowerA = 2131034112;
	public static int resourceIdLowerB = 2131034113;
	public static int resourceIdLowerC = 2131034114;
	public static int resourceIdLowerD = 2131034115;
	public static int resourceIdLowerE = 2131034116;
	public static int resourceIdLowerF = 2131034117;
	public static int resourceIdLowerG = 2131034118;
	public static int resourceIdLowerH = 2131034119;
	public static int resourceIdLowerI = 2131034120;
	public static int resourceIdLowerJ = 2131034121;
	public static int resourceIdLowerK = 2131034122;
	public static int resourceIdLowerL = 2131034123;
	public static int resourceIdLowerM = 2131034124;
	public static int resourceIdLowerN = 2131034125;
	public static int resourceIdLowerO = 2131034126;
	public static int resourceIdLowerP = 2131034127;
	public static int resourceIdLowerQ = 2131034128;
	public static int resourceIdLowerR = 2131034129;
	public static int resourceIdLowerS = 2131034130;
	public static int resourceIdLowerT = 2131034131;
	public static int resourceIdLowerU = 2131034132;
	public static int resourceIdLowerV = 2131034133;
	public static int resourceIdLowerW = 2131034134;
	public static int resourceIdLowerX = 2131034135;
	public static int resourceIdLowerY = 2131034136;
	public static int resourceIdLowerZ = 2131034137;

}
