package app.ids;

/**
 * Each field name is its value in hex: 2131361814 is 0x7f0a0016. Keep a name and its value in step
 * when editing either.
 */
public abstract class ResourceIds {
    public static int id7f0a0016 = 2131361814;
    public static int id7f0a0017 = 2131361815;
    public static int id7f0a0018 = 2131361816;
    public static int id7f0a0019 = 2131361817;
    public static int id7f0a001a = 2131361818;
    public static int id7f0a0050 = 2131361872;
    public static int id7f0a0053 = 2131361875;
    public static int id7f0a0054 = 2131361876;
    public static int id7f0a007b = 2131361915;
    public static int id7f0a00a6 = 2131361958;
    public static int id7f0a00be= 2131361982;
    public static int id7f0a00bf = 2131361983;
    public static int id7f0a00c0 = 2131361984;
    public static int id7f0a00c1 = 2131361985;
    public static int id7f0a00c2 = 2131361986;
    public static int id7f0a00c3 = 2131361987;
    public static int id7f0a00c4 = 2131361988;
    public static int id7f0a00c5 = 2131361989;
    public static int id7f0a00c7 = 2131361991;
    public static int id7f0a00de = 2131362014;
}
