/*
 * Holds seventeen resource ids, resIdA to resIdQ, in mutable public static fields.
 */
package pdf;

public abstract class ResIds {
    public static int resIdA = 2131296256;
    public static int resIdB = 2131296257;
    public static int resIdC = 2131296258;
    public static int resIdD = 2131296259;
    public static int resIdE = 2131296260;
    public static int resIdF = 2131296261;
    public static int resIdG = 2131296262;
    public static int resIdH = 2131296263;
    public static int resIdI = 2131296264;
    public static int resIdJ = 2131296265;
    /**
     * The values rise by one each step, except here, where one value is skipped before resIdK.
     */
    public static int resIdK = 2131296267;
    public static int resIdL = 2131296268;
    public static int resIdM = 2131296269;
    public static int resIdN = 2131296270;
    public static int resIdO = 2131296271;
    public static int resIdP = 2131296272;
    public static int resIdQ = 2131296273;
}
