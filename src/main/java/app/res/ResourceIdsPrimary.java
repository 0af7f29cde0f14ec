package app.res;

/**
 * 资源ID常量
 */
public abstract class ResourceIdsPrimary {

	/**
	 * Each value must equal the matching ID in the app's generated resource table. Editing a
	 * number here does not move the resource; it only makes the field point at a different entry
	 * or at nothing.
	 */
	public static int resIdA = 0x7f040041;
	public static int resIdA0 = 0x7f040084;
	public static int resIdA1 = 0x7f0400d3;

	public static int resIdB = 0x7f040042;
	public static int resIdB0 = 0x7f040085;
	public static int resIdB1 = 0x7f0400d4;

	public static int resIdC = 0x7f040044;
	public static int resIdC0 = 0x7f040086;
	public static int resIdC1 = 0x7f0400d5;

	public static int resIdD = 0x7f040045;
	public static int resIdD0 = 0x7f040087;
	public static int resIdD1 = 0x7f0400d6;

	public static int resIdE = 0x7f040046;
	public static int resIdE0 = 0x7f040088;
	public static int resIdE1 = 0x7f0400d7;

	public static int resIdF = 0x7f040047;
	public static int resIdF0 = 0x7f040089;
	public static int resIdF1 = 0x7f0400d8;

	public static int resIdG = 0x7f040048;
	public static int resIdG0 = 0x7f04008a;
	public static int resIdG1 = 0x7f0400d9;

	public static int resIdH = 0x7f040049;
	public static int resIdH0 = 0x7f04008b;
	public static int resIdH1 = 0x7f0400da;

	public static int resIdI = 0x7f04004a;
	public static int resIdI0 = 0x7f04008c;
	public static int resIdI1 = 0x7f0400db;

	public static int resIdJ = 0x7f04004b;
	public static int resIdJ0 = 0x7f04008d;
	public static int resIdJ1 = 0x7f0400dc;

	public static int resIdK = 0x7f04004d;
	public static int resIdK0 = 0x7f04008e;
	public static int resIdK1 = 0x7f0400e5;

	public static int resIdL = 0x7f04004e;
	public static int resIdL0 = 0x7f04008f;
	public static int resIdL1 = 0x7f0400e8;

	public static int resIdM = 0x7f04004f;
	public static int resIdM0 = 0x7f040090;
	public static int resIdM1 = 0x7f0400e9;

	public static int resIdN = 0x7f040050;
	public static int resIdN0 = 0x7f04009d;
	public static int resIdN1 = 0x7f0400ea;

	public static int resIdO = 0x7f040051;
	public static int resIdO0 = 0x7f04009e;
	public static int resIdO1 = 0x7f0400eb;

	public static int resIdP = 0x7f040052;
	public static int resIdP0 = 0x7f04009f;
	public static int resIdP1 = 0x7f0400ec;

	public static int resIdQ = 0x7f040055;
	public static int resIdQ0 = 0x7f0400a0;
	public static int resIdQ1 = 0x7f0400ed;

	public static int resIdR = 0x7f040056;
	public static int resIdR0 = 0x7f0400a1;
	public static int resIdR1 = 0x7f0400f6;

	public static int resIdS = 0x7f040057;
	public static int resIdS0 = 0x7f0400a2;
	public static int resIdS1 = 0x7f0400fa;

	public static int resIdT = 0x7f04005a;
	public static int resIdT0 = 0x7f0400a3;
	public static int resIdT1 = 0x7f040107;

	public static int resIdU = 0x7f04005b;
	public static int resIdU0 = 0x7f0400a6;
	public static int resIdU1 = 0x7f040108;

	public static int resIdV = 0x7f04005d;
	public static int resIdV0 = 0x7f0400ab;
	public static int resIdV1 = 0x7f04010b;

	public static int resIdW = 0x7f04005e;
	public static int resIdW0 = 0x7f0400ac;
	public static int resIdW1 = 0x7f04010e;

	public static int resIdX = 0x7f04005f;
	public static int resIdX0 = 0x7f0400ad;
	public static int resIdX1 = 0x7f04010f;

	public static int resIdY = 0x7f040060;
	public static int resIdY0 = 0x7f0400ae;
	public static int resIdY1 = 0x7f040110;

	public static int resIdZ = 0x7f040061;
	public static int resIdZ0 = 0x7f0400af;
	public static int resIdZ1 = 0x7f040112;
	
	/**
	 * Sorted by value, the names run a–z, A–Z, a0–z0, A0–Z0, a1–z1, A1–Z1, then a2–c2. The numbers
	 * have gaps (resIdg is 0x7f04000c, resIdh is 0x7f040022), so a new entry's value cannot be
	 * taken as the next number in that order.
	 */
	public static int resIda = 0x7f040006;
	public static int resIda0 = 0x7f040062;
	public static int resIda1 = 0x7f0400b0;
	/**
	 * Only a, b and c have a 2 variant in this class. No uppercase letter has one.
	 */
	public static int resIda2 = 0x7f040117;
	public static int resIdb = 0x7f040007;
	public static int resIdb0 = 0x7f040063;
	public static int resIdb1 = 0x7f0400b1;
	public static int resIdb2 = 0x7f040119;
	public static int resIdc = 0x7f040008;
	public static int resIdc0 = 0x7f040064;
	public static int resIdc1 = 0x7f0400b2;
	public static int resIdc2 = 0x7f04011a;
	public static int resIdd = 0x7f040009;
	public static int resIdd0 = 0x7f040065;
	public static int resIdd1 = 0x7f0400b3;
	public static int resIde = 0x7f04000a;
	public static int resIde0 = 0x7f040068;
	public static int resIde1 = 0x7f0400b4;
	public static int resIdf = 0x7f04000b;
	public static int resIdf0 = 0x7f040069;
	public static int resIdf1 = 0x7f0400b6;
	public static int resIdg = 0x7f04000c;
	public static int resIdg0 = 0x7f04006a;
	public static int resIdg1 = 0x7f0400b8;
	public static int resIdh = 0x7f040022;
	public static int resIdh0 = 0x7f04006b;
	public static int resIdh1 = 0x7f0400b9;
	public static int resIdi = 0x7f040023;
	public static int resIdi0 = 0x7f04006c;
	public static int resIdi1 = 0x7f0400ba;
	public static int resIdj = 0x7f040024;
	public static int resIdj0 = 0x7f04006d;
	public static int resIdj1 = 0x7f0400bb;
	public static int resIdk = 0x7f04002a;
	public static int resIdk0 = 0x7f04006e;
	public static int resIdk1 = 0x7f0400bc;
	public static int resIdl = 0x7f04002b;
	public static int resIdl0 = 0x7f04006f;
	public static int resIdl1 = 0x7f0400bd;
	public static int resIdm = 0x7f04002d;
	public static int resIdm0 = 0x7f040070;
	public static int resIdm1 = 0x7f0400be;
	public static int resIdn = 0x7f04002e;
	public static int resIdn0 = 0x7f040071;
	public static int resIdn1 = 0x7f0400bf;
	public static int resIdo = 0x7f04002f;
	public static int resIdo0 = 0x7f040072;
	public static int resIdo1 = 0x7f0400c0;
	public static int resIdp = 0x7f040030;
	public static int resIdp0 = 0x7f040073;
	public static int resIdp1 = 0x7f0400c1;
	public static int resIdq = 0x7f040031;
	public static int resIdq0 = 0x7f040074;
	public static int resIdq1 = 0x7f0400c2;
	public static int resIdr = 0x7f040034;
	public static int resIdr0 = 0x7f040075;
	public static int resIdr1 = 0x7f0400c3;
	public static int resIds = 0x7f040035;
	public static int resIds0 = 0x7f040076;
	public static int resIds1 = 0x7f0400c4;
	public static int resIdt = 0x7f040036;
	public static int resIdt0 = 0x7f040077;
	public static int resIdt1 = 0x7f0400c5;
	public static int resIdu = 0x7f040039;
	public static int resIdu0 = 0x7f04007e;
	public static int resIdu1 = 0x7f0400c8;
	public static int resIdv = 0x7f04003a;
	public static int resIdv0 = 0x7f04007f;
	public static int resIdv1 = 0x7f0400cb;
	public static int resIdw = 0x7f04003b;
	public static int resIdw0 = 0x7f040080;
	public static int resIdw1 = 0x7f0400cf;
	public static int resIdx = 0x7f04003e;
	public static int resIdx0 = 0x7f040081;
	public static int resIdx1 = 0x7f0400d0;
	public static int resIdy = 0x7f04003f;
	public static int resIdy0 = 0x7f040082;
	public static int resIdy1 = 0x7f0400d1;
	public static int resIdz = 0x7f040040;
	public static int resIdz0 = 0x7f040083;
	public static int resIdz1 = 0x7f0400d2;
}
