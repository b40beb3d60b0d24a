package app.resources;

///////////////////////////////////////////////////////////////////////

public abstract class Ids
{
  ///////////////////////////////////////////////////////////////////////
  // Resource ids, each named after its hex value
  public static int id7f09006f = 2131296367;
  /**
   * These fields are static but not final, so they are not compile-time constants. A switch case
   * label cannot use them, and any assignment to one changes what every later reader sees. An int
   * copied out earlier keeps the old value.
   */
  public static int id7f0900f2 = 2131296498;
  /**
   * Base 0x7f090000 is 2131296256. Entry 0x151 = 337 added gives 2131296593, the value below.
   */
  public static int id7f090151 = 2131296593;
  public static int id7f09019c = 2131296668;
  public static int id7f0902b9 = 2131296953;
  /**
   * Declarations run in interleaved rows, not numeric order. Here 0x7f090070 follows 0x7f0902b9,
   * so the next id by value after 0x7f09006f sits five lines down, not on the next line.
   */
  public static int id7f090070 = 2131296368;
  public static int id7f0900f3 = 2131296499;
  public static int id7f090158 = 2131296600;
  public static int id7f09019d = 2131296669;
  public static int id7f0902ba = 2131296954;
  public static int id7f090071 = 2131296369;
  public static int id7f0900f4 = 2131296500;
  public static int id7f090159 = 2131296601;
  public static int id7f09019e = 2131296670;
  public static int id7f0902bb = 2131296955;
  public static int id7f090072 = 2131296370;
  public static int id7f0900f5 = 2131296501;
  public static int id7f09015a = 2131296602;
  /**
   * 0x1a0 = 416 gives 2131296672. Read the entry part from the name rather than assuming it is one
   * more than the line above.
   */
  public static int id7f0901a0 = 2131296672;
  public static int id7f0902bc = 2131296956;
  public static int id7f090073 = 2131296371;
  public static int id7f0900f6 = 2131296502;
  public static int id7f09015b = 2131296603;
  public static int id7f0901a2 = 2131296674;
  public static int id7f0902bd = 2131296957;
  public static int id7f090074 = 2131296372;
  public static int id7f0900f7 = 2131296503;
  public static int id7f09015c = 2131296604;
  public static int id7f0901a3 = 2131296675;
  public static int id7f0902be = 2131296958;
  public static int id7f090075 = 2131296373;
  public static int id7f0900f8 = 2131296504;
  public static int id7f09015d = 2131296605;
  public static int id7f0901a4 = 2131296676;
  public static int id7f0902bf = 2131296959;
  public static int id7f090076 = 2131296374;
  public static int id7f0900f9 = 2131296505;
  public static int id7f09015e = 2131296606;
  public static int id7f0901a6 = 2131296678;
  public static int id7f0902c0 = 2131296960;
  public static int id7f090077 = 2131296375;
  public static int id7f0900fa = 2131296506;
  public static int id7f09015f = 2131296607;
  public static int id7f0901a7 = 2131296679;
  public static int id7f0902c1 = 2131296961;
  public static int id7f090078 = 2131296376;
  public static int id7f0900fb = 2131296507;
  public static int id7f090160 = 2131296608;
  public static int id7f0901a8 = 2131296680;
  public static int id7f0902c2 = 2131296962;
  public static int id7f09007a = 2131296378;
  public static int id7f0900fc = 2131296508;
  public static int id7f090161 = 2131296609;
  public static int id7f0901e3 = 2131296739;
  public static int id7f0902c3 = 2131296963;
  public static int id7f09008a = 2131296394;
  public static int id7f0900ff = 2131296511;
  public static int id7f090162 = 2131296610;
  public static int id7f0901e4 = 2131296740;
  public static int id7f0902c4 = 2131296964;
  public static int id7f09008b = 2131296395;
  public static int id7f090100 = 2131296512;
  public static int id7f090163 = 2131296611;
  public static int id7f0901e5 = 2131296741;
  public static int id7f0902c5 = 2131296965;
  public static int id7f09008c = 2131296396;
  public static int id7f090101 = 2131296513;
  public static int id7f090164 = 2131296612;
  /**
   * 0x211 = 529 added to 2131296256 gives 2131296785.
   */
  public static int id7f090211 = 2131296785;
  public static int id7f0902c6 = 2131296966;
  public static int id7f09008d = 2131296397;
  public static int id7f090102 = 2131296514;
  public static int id7f090165 = 2131296613;
  public static int id7f09021d = 2131296797;
  public static int id7f0902c7 = 2131296967;
  public static int id7f09008e = 2131296398;
  public static int id7f090103 = 2131296515;
  public static int id7f090166 = 2131296614;
  public static int id7f09021e = 2131296798;
  public static int id7f0902c8 = 2131296968;
  public static int id7f09008f = 2131296399;
  public static int id7f090104 = 2131296516;
  public static int id7f090167 = 2131296615;
  public static int id7f09021f = 2131296799;
  public static int id7f0902c9 = 2131296969;
  public static int id7f090090 = 2131296400;
  public static int id7f090105 = 2131296517;
  public static int id7f090168 = 2131296616;
  public static int id7f090220 = 2131296800;
  public static int id7f0902ca = 2131296970;
  public static int id7f090091 = 2131296401;
  public static int id7f090108 = 2131296520;
  public static int id7f090169 = 2131296617;
  public static int id7f090221 = 2131296801;
  public static int id7f0902cb = 2131296971;
  public static int id7f090092 = 2131296402;
  public static int id7f090109 = 2131296521;
  public static int id7f09016a = 2131296618;
  public static int id7f090222 = 2131296802;
  public static int id7f0902cc = 2131296972;
  public static int id7f090093 = 2131296403;
  public static int id7f09010a = 2131296522;
  public static int id7f09016b = 2131296619;
  public static int id7f090228 = 2131296808;
  public static int id7f0902cd = 2131296973;
  public static int id7f090094 = 2131296404;
  public static int id7f09010b = 2131296523;
  public static int id7f09016c = 2131296620;
  public static int id7f09022d = 2131296813;
  public static int id7f0902ce = 2131296974;
  public static int id7f09009c = 2131296412;
  public static int id7f09010c = 2131296524;
  public static int id7f09016e = 2131296622;
  public static int id7f09022e = 2131296814;
  public static int id7f0902cf = 2131296975;
  public static int id7f0900a5 = 2131296421;
  public static int id7f09010d = 2131296525;
  public static int id7f09016f = 2131296623;
  public static int id7f090235 = 2131296821;
  public static int id7f0902d0 = 2131296976;
  public static int id7f0900a6 = 2131296422;
  public static int id7f09010e = 2131296526;
  public static int id7f090170 = 2131296624;
  public static int id7f09024c = 2131296844;
  public static int id7f0902d1 = 2131296977;
  public static int id7f0900a9 = 2131296425;
  public static int id7f09010f = 2131296527;
  public static int id7f090171 = 2131296625;
  public static int id7f09025b = 2131296859;
  public static int id7f0902d2 = 2131296978;
  /**
   * From here rows hold six ids instead of five. 0x7f090031 = 2131296256 + 49 = 2131296305 is the
   * lowest id in the class, though it is declared this far down.
   */
  public static int id7f090031 = 2131296305;
  public static int id7f0900aa = 2131296426;
  public static int id7f090110 = 2131296528;
  public static int id7f090172 = 2131296626;
  public static int id7f09025c = 2131296860;
  public static int id7f0902d3 = 2131296979;
  public static int id7f09003b = 2131296315;
  public static int id7f0900b1 = 2131296433;
  public static int id7f090111 = 2131296529;
  public static int id7f090173 = 2131296627;
  public static int id7f09025d = 2131296861;
  public static int id7f0902d4 = 2131296980;
  public static int id7f09003c = 2131296316;
  public static int id7f0900b7 = 2131296439;
  public static int id7f090112 = 2131296530;
  public static int id7f090174 = 2131296628;
  public static int id7f09025e = 2131296862;
  public static int id7f0902d5 = 2131296981;
  public static int id7f09003e = 2131296318;
  public static int id7f0900b8 = 2131296440;
  public static int id7f090113 = 2131296531;
  public static int id7f090175 = 2131296629;
  public static int id7f090273 = 2131296883;
  public static int id7f0902d6 = 2131296982;
  public static int id7f09003f = 2131296319;
  public static int id7f0900b9 = 2131296441;
  public static int id7f090114 = 2131296532;
  public static int id7f090176 = 2131296630;
  public static int id7f090274 = 2131296884;
  public static int id7f0902d7 = 2131296983;
  public static int id7f090041 = 2131296321;
  public static int id7f0900ba = 2131296442;
  public static int id7f090115 = 2131296533;
  public static int id7f090177 = 2131296631;
  public static int id7f090275 = 2131296885;
  public static int id7f0902d8 = 2131296984;
  public static int id7f090042 = 2131296322;
  public static int id7f0900c0 = 2131296448;
  public static int id7f090117 = 2131296535;
  public static int id7f090178 = 2131296632;
  public static int id7f090276 = 2131296886;
  public static int id7f0902d9 = 2131296985;
  public static int id7f090043 = 2131296323;
  public static int id7f0900cd = 2131296461;
  public static int id7f090118 = 2131296536;
  public static int id7f090179 = 2131296633;
  public static int id7f090277 = 2131296887;
  public static int id7f0902da = 2131296986;
  public static int id7f090046 = 2131296326;
  public static int id7f0900ce = 2131296462;
  public static int id7f090119 = 2131296537;
  public static int id7f09017a = 2131296634;
  public static int id7f090278 = 2131296888;
  public static int id7f0902db = 2131296987;
  public static int id7f09004a = 2131296330;
  public static int id7f0900cf = 2131296463;
  public static int id7f09011a = 2131296538;
  public static int id7f09017b = 2131296635;
  /**
   * 0x289 = 649 gives 2131296905. Column position says nothing about value.
   */
  public static int id7f090289 = 2131296905;
  public static int id7f0902dc = 2131296988;
  public static int id7f09004b = 2131296331;
  public static int id7f0900d0 = 2131296464;
  public static int id7f09011b = 2131296539;
  public static int id7f09017e = 2131296638;
  public static int id7f090299 = 2131296921;
  public static int id7f0902dd = 2131296989;
  public static int id7f09004c = 2131296332;
  public static int id7f0900d1 = 2131296465;
  public static int id7f09011c = 2131296540;
  public static int id7f09017f = 2131296639;
  public static int id7f09029a = 2131296922;
  public static int id7f0902de = 2131296990;
  public static int id7f09004d = 2131296333;
  public static int id7f0900d2 = 2131296466;
  public static int id7f09011d = 2131296541;
  public static int id7f090181 = 2131296641;
  public static int id7f09029e = 2131296926;
  public static int id7f0902df = 2131296991;
  public static int id7f090051 = 2131296337;
  public static int id7f0900d9 = 2131296473;
  public static int id7f09011e = 2131296542;
  public static int id7f09018b = 2131296651;
  public static int id7f0902a2 = 2131296930;
  public static int id7f0902e0 = 2131296992;
  public static int id7f090063 = 2131296355;
  public static int id7f0900e1 = 2131296481;
  public static int id7f09012d = 2131296557;
  public static int id7f09018c = 2131296652;
  public static int id7f0902a3 = 2131296931;
  public static int id7f0902e1 = 2131296993;
  public static int id7f090064 = 2131296356;
  public static int id7f0900e3 = 2131296483;
  public static int id7f090135 = 2131296565;
  public static int id7f09018d = 2131296653;
  public static int id7f0902a4 = 2131296932;
  public static int id7f0902e2 = 2131296994;
  public static int id7f090065 = 2131296357;
  public static int id7f0900e8 = 2131296488;
  public static int id7f090136 = 2131296566;
  public static int id7f09018e = 2131296654;
  public static int id7f0902a5 = 2131296933;
  public static int id7f0902e3 = 2131296995;
  public static int id7f090066 = 2131296358;
  public static int id7f0900e9 = 2131296489;
  public static int id7f090137 = 2131296567;
  public static int id7f090193 = 2131296659;
  public static int id7f0902a6 = 2131296934;
  public static int id7f0902e4 = 2131296996;
  public static int id7f090067 = 2131296359;
  public static int id7f0900ea = 2131296490;
  public static int id7f090138 = 2131296568;
  public static int id7f090194 = 2131296660;
  public static int id7f0902a7 = 2131296935;
  /**
   * 0x2e5 = 741 gives 2131296997, the highest id in the class. Every id stays within 0x7f090000 to
   * 0x7f09ffff, that is 2131296256 to 2131361791, so none can equal a value from another class's
   * prefix.
   */
  public static int id7f0902e5 = 2131296997;
  public static int id7f090068 = 2131296360;
  public static int id7f0900eb = 2131296491;
  public static int id7f090139 = 2131296569;
  public static int id7f090195 = 2131296661;
  public static int id7f0902b0 = 2131296944;
  /**
   * From here rows drop back to five ids.
   */
  public static int id7f090069 = 2131296361;
  public static int id7f0900ec = 2131296492;
  public static int id7f09013a = 2131296570;
  public static int id7f090196 = 2131296662;
  public static int id7f0902b2 = 2131296946;
  public static int id7f09006a = 2131296362;
  public static int id7f0900ed = 2131296493;
  public static int id7f09013b = 2131296571;
  public static int id7f090197 = 2131296663;
  public static int id7f0902b3 = 2131296947;
  public static int id7f09006b = 2131296363;
  public static int id7f0900ee = 2131296494;
  public static int id7f09013f = 2131296575;
  public static int id7f090198 = 2131296664;
  public static int id7f0902b4 = 2131296948;
  public static int id7f09006c = 2131296364;
  public static int id7f0900ef = 2131296495;
  public static int id7f090147 = 2131296583;
  public static int id7f090199 = 2131296665;
  public static int id7f0902b5 = 2131296949;
  public static int id7f09006d = 2131296365;
  public static int id7f0900f0 = 2131296496;
  public static int id7f090148 = 2131296584;
  public static int id7f09019a = 2131296666;
  public static int id7f0902b6 = 2131296950;
  public static int id7f09006e = 2131296366;
  public static int id7f0900f1 = 2131296497;
  public static int id7f090149 = 2131296585;
  public static int id7f09019b = 2131296667;
  /**
   * Names are unique because the compiler rejects a duplicate field name. Since each value is its
   * name in hex, the values here are unique as well.
   */
  public static int id7f0902b8 = 2131296952;
}

///////////////////////////////////////////////////////////////////////
