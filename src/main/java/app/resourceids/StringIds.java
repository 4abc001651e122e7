/*
 * Publishes 125 fixed int values as public static final fields, each assigned once in a static
 * initializer that runs on first use of the class. As blank finals they are not compile-time
 * constants, so readers fetch them at run time and cannot put them in switch case labels. Most
 * values step by one along the alphabet and by a fixed amount between suffix levels. The run has
 * exceptions traced below, so no value can be computed from a letter's position alone.
 */
package app.resourceids;

/**
 * Final and holding only static fields, so every reader sees the same values, and none can be
 * reassigned after initialization.
 */
public final class StringIds {
  /**
   * Upper plain fields A through Z take the consecutive values 2131624454 to 2131624479. For A
   * through L each suffix-0 field sits 52 higher, e.g. 2131624454 + 52 = 2131624506 for
   * stringUpperA0.
   */
  public static final int stringUpperA;

  public static final int stringUpperA0;

  public static final int stringUpperB;

  public static final int stringUpperB0;

  public static final int stringUpperC;

  public static final int stringUpperC0;

  public static final int stringUpperD;

  public static final int stringUpperD0;

  public static final int stringUpperE;

  public static final int stringUpperE0;

  public static final int stringUpperF;

  public static final int stringUpperF0;

  public static final int stringUpperG;

  public static final int stringUpperG0;

  public static final int stringUpperH;

  public static final int stringUpperH0;

  public static final int stringUpperI;

  public static final int stringUpperI0;

  public static final int stringUpperJ;

  public static final int stringUpperJ0;

  public static final int stringUpperK;

  public static final int stringUpperK0;

  public static final int stringUpperL;

  public static final int stringUpperL0;

  public static final int stringUpperM;

  /**
   * stringUpperM0 departs from the 52 step: it is 2131624521 while stringUpperL0 is 2131624517, so
   * 2131624518 to 2131624520 are not used here. M0 through Z0 sit 55 above their plain fields,
   * e.g. 2131624466 + 55 = 2131624521.
   */
  public static final int stringUpperM0;

  public static final int stringUpperN;

  public static final int stringUpperN0;

  public static final int stringUpperO;

  public static final int stringUpperO0;

  public static final int stringUpperP;

  public static final int stringUpperP0;

  public static final int stringUpperQ;

  public static final int stringUpperQ0;

  public static final int stringUpperR;

  public static final int stringUpperR0;

  public static final int stringUpperS;

  public static final int stringUpperS0;

  public static final int stringUpperT;

  public static final int stringUpperT0;

  public static final int stringUpperU;

  public static final int stringUpperU0;

  public static final int stringUpperV;

  public static final int stringUpperV0;

  public static final int stringUpperW;

  public static final int stringUpperW0;

  public static final int stringUpperX;

  public static final int stringUpperX0;

  public static final int stringUpperY;

  public static final int stringUpperY0;

  public static final int stringUpperZ;

  public static final int stringUpperZ0;

  /**
   * stringA, stringB, stringC and stringD are scattered values (2131623965, 2131623970,
   * 2131624311, 2131624423) rather than consecutive ones. The lower plain run only becomes
   * consecutive from stringE at 2131624432 to stringZ at 2131624453, which ends one below
   * stringUpperA.
   */
  public static final int stringA;

  /**
   * Lower suffix-0 fields A through Z run from 2131624480 to 2131624505, right after stringUpperZ
   * and right before stringUpperA0. For E through Z each sits 52 above its plain field, e.g.
   * stringZ 2131624453 + 52 = 2131624505.
   */
  public static final int stringA0;

  /**
   * Suffix-1 fields exist for A through U only. A1 to T1 are 2131624535 to 2131624554, each 55
   * above its suffix-0 field, e.g. 2131624480 + 55 = 2131624535.
   */
  public static final int stringA1;

  public static final int stringB;

  public static final int stringB0;

  public static final int stringB1;

  public static final int stringC;

  public static final int stringC0;

  public static final int stringC1;

  public static final int stringD;

  public static final int stringD0;

  public static final int stringD1;

  public static final int stringE;

  public static final int stringE0;

  public static final int stringE1;

  public static final int stringF;

  public static final int stringF0;

  public static final int stringF1;

  public static final int stringG;

  public static final int stringG0;

  public static final int stringG1;

  public static final int stringH;

  public static final int stringH0;

  public static final int stringH1;

  public static final int stringI;

  public static final int stringI0;

  public static final int stringI1;

  public static final int stringJ;

  public static final int stringJ0;

  public static final int stringJ1;

  public static final int stringK;

  public static final int stringK0;

  public static final int stringK1;

  public static final int stringL;

  public static final int stringL0;

  public static final int stringL1;

  public static final int stringM;

  public static final int stringM0;

  public static final int stringM1;

  public static final int stringN;

  public static final int stringN0;

  public static final int stringN1;

  public static final int stringO;

  public static final int stringO0;

  public static final int stringO1;

  public static final int stringP;

  public static final int stringP0;

  public static final int stringP1;

  public static final int stringQ;

  public static final int stringQ0;

  public static final int stringQ1;

  public static final int stringR;

  public static final int stringR0;

  public static final int stringR1;

  public static final int stringS;

  public static final int stringS0;

  public static final int stringS1;

  public static final int stringT;

  public static final int stringT0;

  public static final int stringT1;

  public static final int stringU;

  public static final int stringU0;

  /**
   * stringU1 is the one suffix-1 value outside that run: it is 2131624605 rather than 2131624555,
   * and so sits 105 above stringU0 at 2131624500.
   */
  public static final int stringU1;

  /**
   * V through Z have only plain and suffix-0 fields, two per letter. With 52 upper and 63 lower
   * A-through-U fields, that makes 125 in all.
   */
  public static final int stringV;

  public static final int stringV0;

  public static final int stringW;

  public static final int stringW0;

  public static final int stringX;

  public static final int stringX0;

  public static final int stringY;

  public static final int stringY0;

  public static final int stringZ;

  public static final int stringZ0;

  static {
    // Every field must get exactly one assignment in this block for the class to compile. The
    // block reads no field, so reordering its lines changes nothing.
    stringUpperA = 2131624454;
    stringUpperA0 = 2131624506;
    stringUpperB = 2131624455;
    stringUpperB0 = 2131624507;
    stringUpperC = 2131624456;
    stringUpperC0 = 2131624508;
    stringUpperD = 2131624457;
    stringUpperD0 = 2131624509;
    stringUpperE = 2131624458;
    stringUpperE0 = 2131624510;
    stringUpperF = 2131624459;
    stringUpperF0 = 2131624511;
    stringUpperG = 2131624460;
    stringUpperG0 = 2131624512;
    stringUpperH = 2131624461;
    stringUpperH0 = 2131624513;
    stringUpperI = 2131624462;
    stringUpperI0 = 2131624514;
    stringUpperJ = 2131624463;
    stringUpperJ0 = 2131624515;
    stringUpperK = 2131624464;
    stringUpperK0 = 2131624516;
    stringUpperL = 2131624465;
    stringUpperL0 = 2131624517;
    stringUpperM = 2131624466;
    stringUpperM0 = 2131624521;
    stringUpperN = 2131624467;
    stringUpperN0 = 2131624522;
    stringUpperO = 2131624468;
    stringUpperO0 = 2131624523;
    stringUpperP = 2131624469;
    stringUpperP0 = 2131624524;
    stringUpperQ = 2131624470;
    stringUpperQ0 = 2131624525;
    stringUpperR = 2131624471;
    stringUpperR0 = 2131624526;
    stringUpperS = 2131624472;
    stringUpperS0 = 2131624527;
    stringUpperT = 2131624473;
    stringUpperT0 = 2131624528;
    stringUpperU = 2131624474;
    stringUpperU0 = 2131624529;
    stringUpperV = 2131624475;
    stringUpperV0 = 2131624530;
    stringUpperW = 2131624476;
    stringUpperW0 = 2131624531;
    stringUpperX = 2131624477;
    stringUpperX0 = 2131624532;
    stringUpperY = 2131624478;
    stringUpperY0 = 2131624533;
    stringUpperZ = 2131624479;
    stringUpperZ0 = 2131624534;
    stringA = 2131623965;
    stringA0 = 2131624480;
    stringA1 = 2131624535;
    stringB = 2131623970;
    stringB0 = 2131624481;
    stringB1 = 2131624536;
    stringC = 2131624311;
    stringC0 = 2131624482;
    stringC1 = 2131624537;
    stringD = 2131624423;
    stringD0 = 2131624483;
    stringD1 = 2131624538;
    stringE = 2131624432;
    stringE0 = 2131624484;
    stringE1 = 2131624539;
    stringF = 2131624433;
    stringF0 = 2131624485;
    stringF1 = 2131624540;
    stringG = 2131624434;
    stringG0 = 2131624486;
    stringG1 = 2131624541;
    stringH = 2131624435;
    stringH0 = 2131624487;
    stringH1 = 2131624542;
    stringI = 2131624436;
    stringI0 = 2131624488;
    stringI1 = 2131624543;
    stringJ = 2131624437;
    stringJ0 = 2131624489;
    stringJ1 = 2131624544;
    stringK = 2131624438;
    stringK0 = 2131624490;
    stringK1 = 2131624545;
    stringL = 2131624439;
    stringL0 = 2131624491;
    stringL1 = 2131624546;
    stringM = 2131624440;
    stringM0 = 2131624492;
    stringM1 = 2131624547;
    stringN = 2131624441;
    stringN0 = 2131624493;
    stringN1 = 2131624548;
    stringO = 2131624442;
    stringO0 = 2131624494;
    stringO1 = 2131624549;
    stringP = 2131624443;
    stringP0 = 2131624495;
    stringP1 = 2131624550;
    stringQ = 2131624444;
    stringQ0 = 2131624496;
    stringQ1 = 2131624551;
    stringR = 2131624445;
    stringR0 = 2131624497;
    stringR1 = 2131624552;
    stringS = 2131624446;
    stringS0 = 2131624498;
    stringS1 = 2131624553;
    stringT = 2131624447;
    stringT0 = 2131624499;
    stringT1 = 2131624554;
    stringU = 2131624448;
    stringU0 = 2131624500;
    // All 125 values are distinct: stringU1 at 2131624605 lies above every other value, and the
    // four scattered lower values all lie below stringE.
    stringU1 = 2131624605;
    stringV = 2131624449;
    stringV0 = 2131624501;
    stringW = 2131624450;
    stringW0 = 2131624502;
    stringX = 2131624451;
    stringX0 = 2131624503;
    stringY = 2131624452;
    stringY0 = 2131624504;
    stringZ = 2131624453;
    // stringZ0 = 2131624505 closes the lower suffix-0 block directly before stringUpperA0 =
    // 2131624506, assigned near the top of this block.
    stringZ0 = 2131624505;
  }
}
