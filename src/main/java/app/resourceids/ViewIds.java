/*
 * Publishes 192 fixed int values as public static final fields, all set once by a static
 * initializer when the class is first used. Being blank finals, they are read at run time by other
 * classes rather than inlined, and they cannot appear as switch case labels. Apart from viewA,
 * viewB and viewC, the values fill the unbroken range 2131296854 to 2131297042. For most fields
 * each suffix level sits 52 above the one before.
 */
package app.resourceids;

/**
 * Final, with only static fields; the values are shared by every reader and cannot change after
 * initialization.
 */
public final class ViewIds {
  /**
   * Upper letters A through J carry four fields each (plain, 0, 1, 2), while K through Z carry
   * only three. That makes 40 plus 48 upper fields, and no viewUpperK2 or later exists.
   */
  public static final int viewUpperA;

  public static final int viewUpperA0;

  /**
   * Upper suffix levels step by 52: viewUpperA is 2131296877, A0 is 2131296929, A1 is 2131296981
   * and A2 is 2131297033, each 52 above the one before.
   */
  public static final int viewUpperA1;

  public static final int viewUpperA2;

  public static final int viewUpperB;

  public static final int viewUpperB0;

  public static final int viewUpperB1;

  public static final int viewUpperB2;

  public static final int viewUpperC;

  public static final int viewUpperC0;

  public static final int viewUpperC1;

  public static final int viewUpperC2;

  public static final int viewUpperD;

  public static final int viewUpperD0;

  public static final int viewUpperD1;

  public static final int viewUpperD2;

  public static final int viewUpperE;

  public static final int viewUpperE0;

  public static final int viewUpperE1;

  public static final int viewUpperE2;

  public static final int viewUpperF;

  public static final int viewUpperF0;

  public static final int viewUpperF1;

  public static final int viewUpperF2;

  public static final int viewUpperG;

  public static final int viewUpperG0;

  public static final int viewUpperG1;

  public static final int viewUpperG2;

  public static final int viewUpperH;

  public static final int viewUpperH0;

  public static final int viewUpperH1;

  public static final int viewUpperH2;

  public static final int viewUpperI;

  public static final int viewUpperI0;

  public static final int viewUpperI1;

  public static final int viewUpperI2;

  public static final int viewUpperJ;

  public static final int viewUpperJ0;

  public static final int viewUpperJ1;

  public static final int viewUpperJ2;

  /**
   * From K on the upper fields have no suffix-2 member, so the upper suffix-2 block stops at
   * viewUpperJ2 = 2131297042, the largest value in the class.
   */
  public static final int viewUpperK;

  public static final int viewUpperK0;

  public static final int viewUpperK1;

  public static final int viewUpperL;

  public static final int viewUpperL0;

  public static final int viewUpperL1;

  public static final int viewUpperM;

  public static final int viewUpperM0;

  public static final int viewUpperM1;

  public static final int viewUpperN;

  public static final int viewUpperN0;

  public static final int viewUpperN1;

  public static final int viewUpperO;

  public static final int viewUpperO0;

  public static final int viewUpperO1;

  public static final int viewUpperP;

  public static final int viewUpperP0;

  public static final int viewUpperP1;

  public static final int viewUpperQ;

  public static final int viewUpperQ0;

  public static final int viewUpperQ1;

  public static final int viewUpperR;

  public static final int viewUpperR0;

  public static final int viewUpperR1;

  public static final int viewUpperS;

  public static final int viewUpperS0;

  public static final int viewUpperS1;

  public static final int viewUpperT;

  public static final int viewUpperT0;

  public static final int viewUpperT1;

  public static final int viewUpperU;

  public static final int viewUpperU0;

  public static final int viewUpperU1;

  public static final int viewUpperV;

  public static final int viewUpperV0;

  public static final int viewUpperV1;

  public static final int viewUpperW;

  public static final int viewUpperW0;

  public static final int viewUpperW1;

  public static final int viewUpperX;

  public static final int viewUpperX0;

  public static final int viewUpperX1;

  public static final int viewUpperY;

  public static final int viewUpperY0;

  public static final int viewUpperY1;

  public static final int viewUpperZ;

  public static final int viewUpperZ0;

  public static final int viewUpperZ1;

  /**
   * Every lower letter A through Z has all four fields, 104 in total, which with the 88 upper
   * fields makes 192.
   */
  public static final int viewA;

  /**
   * The lower suffix-0, -1 and -2 blocks are each 26 consecutive values: 2131296903 to 2131296928,
   * 2131296955 to 2131296980, and 2131297007 to 2131297032. Each lies just below the upper block
   * of the same level.
   */
  public static final int viewA0;

  public static final int viewA1;

  public static final int viewA2;

  public static final int viewB;

  public static final int viewB0;

  public static final int viewB1;

  public static final int viewB2;

  public static final int viewC;

  public static final int viewC0;

  public static final int viewC1;

  public static final int viewC2;

  public static final int viewD;

  public static final int viewD0;

  public static final int viewD1;

  public static final int viewD2;

  public static final int viewE;

  public static final int viewE0;

  public static final int viewE1;

  public static final int viewE2;

  public static final int viewF;

  public static final int viewF0;

  public static final int viewF1;

  public static final int viewF2;

  public static final int viewG;

  public static final int viewG0;

  public static final int viewG1;

  public static final int viewG2;

  public static final int viewH;

  public static final int viewH0;

  public static final int viewH1;

  public static final int viewH2;

  public static final int viewI;

  public static final int viewI0;

  public static final int viewI1;

  public static final int viewI2;

  public static final int viewJ;

  public static final int viewJ0;

  public static final int viewJ1;

  public static final int viewJ2;

  /**
   * Lower K has a suffix-2 field while upper K does not, so the lower and upper sets are not
   * mirror images of each other.
   */
  public static final int viewK;

  public static final int viewK0;

  public static final int viewK1;

  public static final int viewK2;

  public static final int viewL;

  public static final int viewL0;

  public static final int viewL1;

  public static final int viewL2;

  public static final int viewM;

  public static final int viewM0;

  public static final int viewM1;

  public static final int viewM2;

  public static final int viewN;

  public static final int viewN0;

  public static final int viewN1;

  public static final int viewN2;

  public static final int viewO;

  public static final int viewO0;

  public static final int viewO1;

  public static final int viewO2;

  public static final int viewP;

  public static final int viewP0;

  public static final int viewP1;

  public static final int viewP2;

  public static final int viewQ;

  public static final int viewQ0;

  public static final int viewQ1;

  public static final int viewQ2;

  public static final int viewR;

  public static final int viewR0;

  public static final int viewR1;

  public static final int viewR2;

  public static final int viewS;

  public static final int viewS0;

  public static final int viewS1;

  public static final int viewS2;

  public static final int viewT;

  public static final int viewT0;

  public static final int viewT1;

  public static final int viewT2;

  public static final int viewU;

  public static final int viewU0;

  public static final int viewU1;

  public static final int viewU2;

  public static final int viewV;

  public static final int viewV0;

  public static final int viewV1;

  public static final int viewV2;

  public static final int viewW;

  public static final int viewW0;

  public static final int viewW1;

  public static final int viewW2;

  public static final int viewX;

  public static final int viewX0;

  public static final int viewX1;

  public static final int viewX2;

  public static final int viewY;

  public static final int viewY0;

  public static final int viewY1;

  public static final int viewY2;

  public static final int viewZ;

  public static final int viewZ0;

  public static final int viewZ1;

  public static final int viewZ2;

  static {
    // Each blank final gets exactly one assignment in this block, which the compiler enforces. No
    // line reads another field, so line order affects no value.
    viewUpperA = 2131296877;
    viewUpperA0 = 2131296929;
    // viewUpperA1 = 2131296929 + 52 = 2131296981. The same +52 holds from plain to 0 to 1 for all
    // 26 upper letters, e.g. viewUpperZ 2131296902, Z0 2131296954, Z1 2131297006.
    viewUpperA1 = 2131296981;
    viewUpperA2 = 2131297033;
    viewUpperB = 2131296878;
    viewUpperB0 = 2131296930;
    viewUpperB1 = 2131296982;
    viewUpperB2 = 2131297034;
    viewUpperC = 2131296879;
    viewUpperC0 = 2131296931;
    viewUpperC1 = 2131296983;
    viewUpperC2 = 2131297035;
    viewUpperD = 2131296880;
    viewUpperD0 = 2131296932;
    viewUpperD1 = 2131296984;
    viewUpperD2 = 2131297036;
    viewUpperE = 2131296881;
    viewUpperE0 = 2131296933;
    viewUpperE1 = 2131296985;
    viewUpperE2 = 2131297037;
    viewUpperF = 2131296882;
    viewUpperF0 = 2131296934;
    viewUpperF1 = 2131296986;
    viewUpperF2 = 2131297038;
    viewUpperG = 2131296883;
    viewUpperG0 = 2131296935;
    viewUpperG1 = 2131296987;
    viewUpperG2 = 2131297039;
    viewUpperH = 2131296884;
    viewUpperH0 = 2131296936;
    viewUpperH1 = 2131296988;
    viewUpperH2 = 2131297040;
    viewUpperI = 2131296885;
    viewUpperI0 = 2131296937;
    viewUpperI1 = 2131296989;
    viewUpperI2 = 2131297041;
    viewUpperJ = 2131296886;
    viewUpperJ0 = 2131296938;
    viewUpperJ1 = 2131296990;
    viewUpperJ2 = 2131297042;
    viewUpperK = 2131296887;
    viewUpperK0 = 2131296939;
    viewUpperK1 = 2131296991;
    viewUpperL = 2131296888;
    viewUpperL0 = 2131296940;
    viewUpperL1 = 2131296992;
    viewUpperM = 2131296889;
    viewUpperM0 = 2131296941;
    viewUpperM1 = 2131296993;
    viewUpperN = 2131296890;
    viewUpperN0 = 2131296942;
    viewUpperN1 = 2131296994;
    viewUpperO = 2131296891;
    viewUpperO0 = 2131296943;
    viewUpperO1 = 2131296995;
    viewUpperP = 2131296892;
    viewUpperP0 = 2131296944;
    viewUpperP1 = 2131296996;
    viewUpperQ = 2131296893;
    viewUpperQ0 = 2131296945;
    viewUpperQ1 = 2131296997;
    viewUpperR = 2131296894;
    viewUpperR0 = 2131296946;
    viewUpperR1 = 2131296998;
    viewUpperS = 2131296895;
    viewUpperS0 = 2131296947;
    viewUpperS1 = 2131296999;
    viewUpperT = 2131296896;
    viewUpperT0 = 2131296948;
    viewUpperT1 = 2131297000;
    viewUpperU = 2131296897;
    viewUpperU0 = 2131296949;
    viewUpperU1 = 2131297001;
    viewUpperV = 2131296898;
    viewUpperV0 = 2131296950;
    viewUpperV1 = 2131297002;
    viewUpperW = 2131296899;
    viewUpperW0 = 2131296951;
    viewUpperW1 = 2131297003;
    viewUpperX = 2131296900;
    viewUpperX0 = 2131296952;
    viewUpperX1 = 2131297004;
    viewUpperY = 2131296901;
    viewUpperY0 = 2131296953;
    viewUpperY1 = 2131297005;
    viewUpperZ = 2131296902;
    viewUpperZ0 = 2131296954;
    // viewUpperZ1 = 2131297006 ends the upper suffix-1 block one below viewA2 = 2131297007, so the
    // two blocks join with no gap.
    viewUpperZ1 = 2131297006;
    // viewA = 2131296692, viewB = 2131296713 and viewC = 2131296714 lie well below the rest. So
    // viewA0 − viewA is 2131296903 − 2131296692 = 211 rather than 52, and for these three letters
    // the plain value cannot be derived from the suffix-0 partner.
    viewA = 2131296692;
    viewA0 = 2131296903;
    viewA1 = 2131296955;
    // viewA2 = 2131296955 + 52 = 2131297007, so for lower letters the 0-to-1 and 1-to-2 steps are
    // 52 even where the plain-to-0 step is not.
    viewA2 = 2131297007;
    viewB = 2131296713;
    viewB0 = 2131296904;
    viewB1 = 2131296956;
    viewB2 = 2131297008;
    viewC = 2131296714;
    viewC0 = 2131296905;
    viewC1 = 2131296957;
    viewC2 = 2131297009;
    // From viewD = 2131296854 to viewZ = 2131296876 the lower plain values are consecutive and end
    // one below viewUpperA = 2131296877. Here viewD0 is again 2131296854 + 52 = 2131296906.
    viewD = 2131296854;
    viewD0 = 2131296906;
    viewD1 = 2131296958;
    viewD2 = 2131297010;
    viewE = 2131296855;
    viewE0 = 2131296907;
    viewE1 = 2131296959;
    viewE2 = 2131297011;
    viewF = 2131296856;
    viewF0 = 2131296908;
    viewF1 = 2131296960;
    viewF2 = 2131297012;
    viewG = 2131296857;
    viewG0 = 2131296909;
    viewG1 = 2131296961;
    viewG2 = 2131297013;
    viewH = 2131296858;
    viewH0 = 2131296910;
    viewH1 = 2131296962;
    viewH2 = 2131297014;
    viewI = 2131296859;
    viewI0 = 2131296911;
    viewI1 = 2131296963;
    viewI2 = 2131297015;
    viewJ = 2131296860;
    viewJ0 = 2131296912;
    viewJ1 = 2131296964;
    viewJ2 = 2131297016;
    viewK = 2131296861;
    viewK0 = 2131296913;
    viewK1 = 2131296965;
    viewK2 = 2131297017;
    viewL = 2131296862;
    viewL0 = 2131296914;
    viewL1 = 2131296966;
    viewL2 = 2131297018;
    viewM = 2131296863;
    viewM0 = 2131296915;
    viewM1 = 2131296967;
    viewM2 = 2131297019;
    viewN = 2131296864;
    viewN0 = 2131296916;
    viewN1 = 2131296968;
    viewN2 = 2131297020;
    viewO = 2131296865;
    viewO0 = 2131296917;
    viewO1 = 2131296969;
    viewO2 = 2131297021;
    viewP = 2131296866;
    viewP0 = 2131296918;
    viewP1 = 2131296970;
    viewP2 = 2131297022;
    viewQ = 2131296867;
    viewQ0 = 2131296919;
    viewQ1 = 2131296971;
    viewQ2 = 2131297023;
    viewR = 2131296868;
    viewR0 = 2131296920;
    viewR1 = 2131296972;
    viewR2 = 2131297024;
    viewS = 2131296869;
    viewS0 = 2131296921;
    viewS1 = 2131296973;
    viewS2 = 2131297025;
    viewT = 2131296870;
    viewT0 = 2131296922;
    viewT1 = 2131296974;
    viewT2 = 2131297026;
    viewU = 2131296871;
    viewU0 = 2131296923;
    viewU1 = 2131296975;
    viewU2 = 2131297027;
    viewV = 2131296872;
    viewV0 = 2131296924;
    viewV1 = 2131296976;
    viewV2 = 2131297028;
    viewW = 2131296873;
    viewW0 = 2131296925;
    viewW1 = 2131296977;
    viewW2 = 2131297029;
    viewX = 2131296874;
    viewX0 = 2131296926;
    viewX1 = 2131296978;
    viewX2 = 2131297030;
    viewY = 2131296875;
    viewY0 = 2131296927;
    viewY1 = 2131296979;
    viewY2 = 2131297031;
    viewZ = 2131296876;
    viewZ0 = 2131296928;
    viewZ1 = 2131296980;
    // viewZ2 = 2131297032 ends the lower suffix-2 block one below viewUpperA2 = 2131297033,
    // completing the unbroken range.
    viewZ2 = 2131297032;
  }
}
