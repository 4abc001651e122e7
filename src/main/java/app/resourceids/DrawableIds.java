/*
 * Publishes 117 fixed int values as public static final fields, all assigned in one static
 * initializer that runs when the class is first used. The fields are blank finals rather than
 * initialized where they are declared, so they are not compile-time constants. Other classes
 * therefore read them at run time instead of inlining them, and cannot use them as switch case
 * labels or annotation values. The values form one unbroken run of 117 consecutive integers with
 * no repeats, laid out in letter blocks as traced below.
 */
package app.resourceids;

/**
 * Final, so no subclass can be declared; the class is only read through its static fields and
 * holds no per-instance state.
 */
public final class DrawableIds {
  /**
   * Upper plain fields A through Z hold the 26 consecutive values 2131231383 to 2131231408, and
   * each letter's suffix-0 field, declared right after it, sits exactly 52 higher.
   */
  public static final int drawableUpperA;

  public static final int drawableUpperA0;

  public static final int drawableUpperB;

  public static final int drawableUpperB0;

  public static final int drawableUpperC;

  public static final int drawableUpperC0;

  public static final int drawableUpperD;

  public static final int drawableUpperD0;

  public static final int drawableUpperE;

  public static final int drawableUpperE0;

  public static final int drawableUpperF;

  public static final int drawableUpperF0;

  public static final int drawableUpperG;

  public static final int drawableUpperG0;

  public static final int drawableUpperH;

  public static final int drawableUpperH0;

  public static final int drawableUpperI;

  public static final int drawableUpperI0;

  public static final int drawableUpperJ;

  public static final int drawableUpperJ0;

  public static final int drawableUpperK;

  public static final int drawableUpperK0;

  public static final int drawableUpperL;

  public static final int drawableUpperL0;

  public static final int drawableUpperM;

  public static final int drawableUpperM0;

  public static final int drawableUpperN;

  public static final int drawableUpperN0;

  public static final int drawableUpperO;

  public static final int drawableUpperO0;

  public static final int drawableUpperP;

  public static final int drawableUpperP0;

  public static final int drawableUpperQ;

  public static final int drawableUpperQ0;

  public static final int drawableUpperR;

  public static final int drawableUpperR0;

  public static final int drawableUpperS;

  public static final int drawableUpperS0;

  public static final int drawableUpperT;

  public static final int drawableUpperT0;

  public static final int drawableUpperU;

  public static final int drawableUpperU0;

  public static final int drawableUpperV;

  public static final int drawableUpperV0;

  public static final int drawableUpperW;

  public static final int drawableUpperW0;

  public static final int drawableUpperX;

  public static final int drawableUpperX0;

  public static final int drawableUpperY;

  public static final int drawableUpperY0;

  public static final int drawableUpperZ;

  public static final int drawableUpperZ0;

  /**
   * Lower fields: A through M carry three each (plain, 0, 1) and N through Z carry two (plain, 0).
   * That gives 39 plus 26 fields, which with the 52 upper ones makes the total of 117.
   */
  public static final int drawableA;

  public static final int drawableA0;

  /**
   * Suffix-1 fields exist only for A through M. Code that picks a field by letter cannot expect
   * drawableN1 or later, since those names are absent and referencing them fails to compile.
   */
  public static final int drawableA1;

  public static final int drawableB;

  public static final int drawableB0;

  public static final int drawableB1;

  public static final int drawableC;

  public static final int drawableC0;

  public static final int drawableC1;

  public static final int drawableD;

  public static final int drawableD0;

  public static final int drawableD1;

  public static final int drawableE;

  public static final int drawableE0;

  public static final int drawableE1;

  public static final int drawableF;

  public static final int drawableF0;

  public static final int drawableF1;

  public static final int drawableG;

  public static final int drawableG0;

  public static final int drawableG1;

  public static final int drawableH;

  public static final int drawableH0;

  public static final int drawableH1;

  public static final int drawableI;

  public static final int drawableI0;

  public static final int drawableI1;

  public static final int drawableJ;

  public static final int drawableJ0;

  public static final int drawableJ1;

  public static final int drawableK;

  public static final int drawableK0;

  public static final int drawableK1;

  public static final int drawableL;

  public static final int drawableL0;

  public static final int drawableL1;

  public static final int drawableM;

  public static final int drawableM0;

  public static final int drawableM1;

  public static final int drawableN;

  public static final int drawableN0;

  public static final int drawableO;

  public static final int drawableO0;

  public static final int drawableP;

  public static final int drawableP0;

  public static final int drawableQ;

  public static final int drawableQ0;

  public static final int drawableR;

  public static final int drawableR0;

  public static final int drawableS;

  public static final int drawableS0;

  public static final int drawableT;

  public static final int drawableT0;

  public static final int drawableU;

  public static final int drawableU0;

  public static final int drawableV;

  public static final int drawableV0;

  public static final int drawableW;

  public static final int drawableW0;

  public static final int drawableX;

  public static final int drawableX0;

  public static final int drawableY;

  public static final int drawableY0;

  public static final int drawableZ;

  public static final int drawableZ0;

  static {
    // Each blank final must be assigned exactly once in this block, and a missing or doubled
    // assignment is a compile error. No line here reads another field, so the order of these lines
    // changes no value.
    drawableUpperA = 2131231383;
    // Worked step: drawableUpperA0 minus drawableUpperA is 2131231435 − 2131231383 = 52. The same
    // gap holds for every upper letter, e.g. drawableUpperZ0 2131231460 − drawableUpperZ
    // 2131231408 = 52.
    drawableUpperA0 = 2131231435;
    drawableUpperB = 2131231384;
    drawableUpperB0 = 2131231436;
    drawableUpperC = 2131231385;
    drawableUpperC0 = 2131231437;
    drawableUpperD = 2131231386;
    drawableUpperD0 = 2131231438;
    drawableUpperE = 2131231387;
    drawableUpperE0 = 2131231439;
    drawableUpperF = 2131231388;
    drawableUpperF0 = 2131231440;
    drawableUpperG = 2131231389;
    drawableUpperG0 = 2131231441;
    drawableUpperH = 2131231390;
    drawableUpperH0 = 2131231442;
    drawableUpperI = 2131231391;
    drawableUpperI0 = 2131231443;
    drawableUpperJ = 2131231392;
    drawableUpperJ0 = 2131231444;
    drawableUpperK = 2131231393;
    drawableUpperK0 = 2131231445;
    drawableUpperL = 2131231394;
    drawableUpperL0 = 2131231446;
    drawableUpperM = 2131231395;
    drawableUpperM0 = 2131231447;
    drawableUpperN = 2131231396;
    drawableUpperN0 = 2131231448;
    drawableUpperO = 2131231397;
    drawableUpperO0 = 2131231449;
    drawableUpperP = 2131231398;
    drawableUpperP0 = 2131231450;
    drawableUpperQ = 2131231399;
    drawableUpperQ0 = 2131231451;
    drawableUpperR = 2131231400;
    drawableUpperR0 = 2131231452;
    drawableUpperS = 2131231401;
    drawableUpperS0 = 2131231453;
    drawableUpperT = 2131231402;
    drawableUpperT0 = 2131231454;
    drawableUpperU = 2131231403;
    drawableUpperU0 = 2131231455;
    drawableUpperV = 2131231404;
    drawableUpperV0 = 2131231456;
    drawableUpperW = 2131231405;
    drawableUpperW0 = 2131231457;
    drawableUpperX = 2131231406;
    drawableUpperX0 = 2131231458;
    drawableUpperY = 2131231407;
    drawableUpperY0 = 2131231459;
    drawableUpperZ = 2131231408;
    drawableUpperZ0 = 2131231460;
    // The lower plain values 2131231357 to 2131231382 lie below the upper ones, so value order
    // differs from declaration order. Ranked by value, the blocks run lower plain, upper plain,
    // lower 0, upper 0, lower 1.
    drawableA = 2131231357;
    drawableA0 = 2131231409;
    // drawableA1 is 2131231409 + 52 = 2131231461, the same 52 step from its suffix-0 value. The
    // suffix-1 run stops at drawableM1 = 2131231461 + 12 = 2131231473, the largest value in the
    // class.
    drawableA1 = 2131231461;
    drawableB = 2131231358;
    drawableB0 = 2131231410;
    drawableB1 = 2131231462;
    drawableC = 2131231359;
    drawableC0 = 2131231411;
    drawableC1 = 2131231463;
    drawableD = 2131231360;
    drawableD0 = 2131231412;
    drawableD1 = 2131231464;
    drawableE = 2131231361;
    drawableE0 = 2131231413;
    drawableE1 = 2131231465;
    drawableF = 2131231362;
    drawableF0 = 2131231414;
    drawableF1 = 2131231466;
    drawableG = 2131231363;
    drawableG0 = 2131231415;
    drawableG1 = 2131231467;
    drawableH = 2131231364;
    drawableH0 = 2131231416;
    drawableH1 = 2131231468;
    drawableI = 2131231365;
    drawableI0 = 2131231417;
    drawableI1 = 2131231469;
    drawableJ = 2131231366;
    drawableJ0 = 2131231418;
    drawableJ1 = 2131231470;
    drawableK = 2131231367;
    drawableK0 = 2131231419;
    drawableK1 = 2131231471;
    drawableL = 2131231368;
    drawableL0 = 2131231420;
    drawableL1 = 2131231472;
    drawableM = 2131231369;
    drawableM0 = 2131231421;
    drawableM1 = 2131231473;
    drawableN = 2131231370;
    // From N onward no suffix-1 assignment follows, matching the declarations, yet drawableN0 =
    // 2131231422 is still drawableN 2131231370 + 52.
    drawableN0 = 2131231422;
    drawableO = 2131231371;
    drawableO0 = 2131231423;
    drawableP = 2131231372;
    drawableP0 = 2131231424;
    drawableQ = 2131231373;
    drawableQ0 = 2131231425;
    drawableR = 2131231374;
    drawableR0 = 2131231426;
    drawableS = 2131231375;
    drawableS0 = 2131231427;
    drawableT = 2131231376;
    drawableT0 = 2131231428;
    drawableU = 2131231377;
    drawableU0 = 2131231429;
    drawableV = 2131231378;
    drawableV0 = 2131231430;
    drawableW = 2131231379;
    drawableW0 = 2131231431;
    drawableX = 2131231380;
    drawableX0 = 2131231432;
    drawableY = 2131231381;
    drawableY0 = 2131231433;
    drawableZ = 2131231382;
    // drawableZ0 = 2131231434 closes the lower suffix-0 run directly below drawableUpperA0 =
    // 2131231435, which keeps the whole set free of gaps.
    drawableZ0 = 2131231434;
  }
}
