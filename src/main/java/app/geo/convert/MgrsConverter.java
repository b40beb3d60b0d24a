/*
 * Converts an MGRS grid reference string into UTM text of the form "zone band easting northing".
 * convertMgrs parses the reference with a regular expression. It turns the column letter into a
 * 100 km easting using one of three letter sets, chosen by zone mod 3, and the row letter into a
 * 100 km northing using an odd-zone or even-zone table. formatCoordinate then adds the 2000 km
 * northing cycle for the latitude band. For bands with two possible cycles, it converts the first
 * candidate back to latitude with UtmProjection and keeps it only if the band letter agrees; the
 * lookup tables are filled by the instance initializer.
 */
package app.geo.convert;

import convert.GridFormatter;
import geo.crs.ProjectedCoordSystem;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// Military Grid Reference System (MGRS) 

public class MgrsConverter {
   
   /**
    * Derives a band letter from a latitude; formatCoordinate uses it to test which northing cycle
    * fits the point.
    */
   public final GridFormatter f = new GridFormatter();

   /**
    * Column letter to a 100 km easting multiple, one map per residue of zone mod 3; each holds
    * eight letters valued 1 to 8, so eastings run from 100000 to 800000 plus the digits.
    */
   public final Map<String,Integer> eastingSetZero = new LinkedHashMap<String,Integer>();
   public final Map<String,Integer> eastingSetTwo = new LinkedHashMap<String,Integer>();
   public final Map<String,Integer> eastingSetOne = new LinkedHashMap<String,Integer>();

   /** Northing cycle (multiples of 2000 km) per latitude band, with an
    *  alternate cycle for the bands where it is ambiguous. */
   public final Map<String,Integer> northingCycle    = new LinkedHashMap<String,Integer>();
   /**
    * Null marks a band with a single cycle, which sends formatCoordinate into its plain branch.
    */
   public final Map<String,Integer> alternateNorthingCycle = new LinkedHashMap<String,Integer>();

   /**
    * Row letter to a 100 km northing multiple inside one 2000 km cycle, 20 letters valued 0 to 19;
    * even zones start the cycle at F and odd zones at A, so A is 15 for an even zone but 0 for an
    * odd one.
    */
   public final Map<String,Integer> northingEven = new LinkedHashMap<String,Integer>();
   public final Map<String,Integer> northingOdd  = new LinkedHashMap<String,Integer>();

   /* Latitude band letters */
   public final String bandLetters = "CDEFGHIJKLM";

   {
      northingCycle.put("C",1);
      northingCycle.put("D",1);
      northingCycle.put("E",1);
      northingCycle.put("F",2);
      northingCycle.put("G",2);
      northingCycle.put("H",3);
      northingCycle.put("J",3);
      northingCycle.put("K",4);
      northingCycle.put("L",4);
      northingCycle.put("M",4);
      northingCycle.put("N",0);
      northingCycle.put("P",0);
      northingCycle.put("Q",0);
      northingCycle.put("R",1);
      northingCycle.put("S",1);
      northingCycle.put("T",2);
      northingCycle.put("U",2);
      northingCycle.put("V",3);
      northingCycle.put("W",3);
      northingCycle.put("X",3);

      alternateNorthingCycle.put("C",0);
      alternateNorthingCycle.put("D",0);
      alternateNorthingCycle.put("E",null);
      alternateNorthingCycle.put("F",1);
      alternateNorthingCycle.put("G",null);
      alternateNorthingCycle.put("H",2);
      alternateNorthingCycle.put("J",null);
      alternateNorthingCycle.put("K",3);
      alternateNorthingCycle.put("L",null);
      alternateNorthingCycle.put("M",null);
      alternateNorthingCycle.put("N",null);
      alternateNorthingCycle.put("P",null);
      alternateNorthingCycle.put("Q",1);
      alternateNorthingCycle.put("R",null);
      alternateNorthingCycle.put("S",2);
      alternateNorthingCycle.put("T",null);
      alternateNorthingCycle.put("U",3);
      alternateNorthingCycle.put("V",null);
      alternateNorthingCycle.put("W",4);
      alternateNorthingCycle.put("X",4);

      /* Odd */
      northingOdd.put("A",0);
      northingOdd.put("B",1);
      northingOdd.put("C",2);
      northingOdd.put("D",3);
      northingOdd.put("E",4);
      northingOdd.put("F",5);
      northingOdd.put("G",6);
      northingOdd.put("H",7);
      northingOdd.put("J",8);
      northingOdd.put("K",9);
      northingOdd.put("L",10);
      northingOdd.put("M",11);
      northingOdd.put("N",12);
      northingOdd.put("P",13);
      northingOdd.put("Q",14);
      northingOdd.put("R",15);
      northingOdd.put("S",16);
      northingOdd.put("T",17);
      northingOdd.put("U",18);
      northingOdd.put("V",19);
      
      /* Even */
      northingEven.put("F",0);
      northingEven.put("G",1);
      northingEven.put("H",2);
      northingEven.put("J",3);
      northingEven.put("K",4);
      northingEven.put("L",5);
      northingEven.put("M",6);
      northingEven.put("N",7);
      northingEven.put("P",8);
      northingEven.put("Q",9);
      northingEven.put("R",10);
      northingEven.put("S",11);
      northingEven.put("T",12);
      northingEven.put("U",13);
      northingEven.put("V",14);
      northingEven.put("A",15);
      northingEven.put("B",16);
      northingEven.put("C",17);
      northingEven.put("D",18);
      northingEven.put("E",19);

      eastingSetOne.put("A",1);    // Set 1
      eastingSetOne.put("B",2);
      eastingSetOne.put("C",3);
      eastingSetOne.put("D",4);
      eastingSetOne.put("E",5);
      eastingSetOne.put("F",6);
      eastingSetOne.put("G",7);
      eastingSetOne.put("H",8);

      eastingSetTwo.put("J",1);    // Set 2
      eastingSetTwo.put("K",2);
      eastingSetTwo.put("L",3);
      eastingSetTwo.put("M",4);
      eastingSetTwo.put("N",5);
      eastingSetTwo.put("P",6);
      eastingSetTwo.put("Q",7);
      eastingSetTwo.put("R",8);

      eastingSetZero.put("S",1);   // Set 3
      eastingSetZero.put("T",2);
      eastingSetZero.put("U",3);
      eastingSetZero.put("V",4);
      eastingSetZero.put("W",5);
      eastingSetZero.put("X",6);
      eastingSetZero.put("Y",7);
      eastingSetZero.put("Z",8);
   }
   
   /** Easting letter lookup by set number (UTM zone mod 3) */
   public final int lookupEasting(int setNo, String east) 
   {
      // A letter missing from the chosen set makes get return null, and unboxing it throws
      // NullPointerException; the catch turns that into this -9999 sentinel, which convertMgrs
      // checks.
      int isError = -9999;
      try {
         switch (setNo) {
            case 1: return eastingSetOne.get(east); 
            case 2: return eastingSetTwo.get(east);
            case 0: return eastingSetZero.get(east);
            // convertMgrs passes an absolute value mod 3, which always lies in 0 to 2, so it never
            // reaches this case.
            default: return 0;
         }
      } catch (Exception ex){}
      return isError;
   }

   /**
    * Adds the band's northing cycle, in units of 2000000 m, to the in-cycle northing and formats
    * the text with rounded metres; latBand must be a key of northingCycle, or unboxing null throws
    * NullPointerException.
    */
   public final String formatCoordinate(int utmZone, 
                                   String latBand, 
                                   double eastingResult, 
                                   double northingResult) 
   {
      double northKm = 0;
      String result = "";

      boolean notAmbiguous = false;

      // Example: zone 33, band U and northing 1312000 first give cycle 2, so 5312000; if the
      // latitude computed from that falls in another band, alternate cycle 3 gives 7312000
      // instead.
      if (alternateNorthingCycle.get(latBand) != null) 
      {
         // There is an alternate northing cycle for these bands
         northKm          = northingCycle.get(latBand); 
         double auxNorthKm  = alternateNorthingCycle.get(latBand);

         // Ellipsoid and false origin come from the default projected coordinate system; toLatLon
         // uses the band to decide whether to remove the false northing.
         UtmProjection conv = new UtmProjection(ProjectedCoordSystem.getDefault());
         result             = utmZone +" "+latBand+" "+Math.round(eastingResult)+" "+Math.round(northKm*2000000+ northingResult);
         double[] lla       = conv.toLatLon(eastingResult, northKm*2000000 + northingResult, utmZone, latBand);
         // Latitude band of the converted point
         String latBandFmt  = f.bandLetter(lla[0]);
         if (latBandFmt.equals(latBand))
         {
            notAmbiguous = true;
         }

         // Built in every two-cycle case but returned only when the first candidate's band does
         // not match.
         String latBandFmt2 = utmZone +" "+latBand+" "+Math.round(eastingResult)+" "+Math.round(auxNorthKm *2000000 + northingResult);

         // Use the alternate northing if the band does not match
         if (notAmbiguous == false)
         {
            result = latBandFmt2; 
         }
      } 
      else 
      {
         northKm = northingCycle.get(latBand);
         result  = utmZone +" "+latBand+" "+Math.round(eastingResult)+" "+Math.round(northKm * 2000000 + northingResult);
      }

      return result;
   }

   /** Northing letter lookup for odd and even UTM zones */
   public final int lookupNorthing(String n, boolean isEven) 
   {
      // Same sentinel scheme as lookupEasting: a letter absent from the chosen table unboxes null,
      // and the catch returns -9999.
      int isError = -9999;
      
      try {
         return isEven ? northingEven.get(n) : northingOdd.get(n);
      } catch (Exception ex){}
      
      return isError;
   }

   /** Main interface for conversion from MGRS */
   public String convertMgrs( String val)
   {
         // Upper-casing lets lower-case input match the [C-X] and [A-Z] classes.
         val = val.toUpperCase(Locale.ENGLISH);
         //           1                 2               3          4        5 
         String regEx = "(\\d{1,2})([C-X]{1,1})([A-Z]{1,1})([A-Z]{1,1})(\\d{1,10})";
         // Groups are a one- or two-digit zone, a band letter C to X, a column letter, a row
         // letter, and one to ten digits; find accepts the pattern anywhere in the string.
         Pattern p = Pattern.compile(regEx);
         Matcher m = p.matcher(val.toUpperCase(Locale.ENGLISH).trim());
         String[] split;

         // Returned unchanged when the pattern is not found or the digit count is not 2, 4, 6, 8
         // or 10.
         String result = "Coordinate error";
         if (m.find()) {
            // Rewrites the match as comma-separated groups, for example 33UXP04501200 becomes
            // 33,U,X,P,04501200, then splits on the commas.
            split = m.replaceAll("$1,$2,$3,$4,$5").split(",");

            String split1 = split[0];
            // Pads a one-digit zone to two digits; parseInt below yields the same number either
            // way.
            if (split1.length() == 1) {
               split[0] = "0" + split1;
            }

            int utmZone      = Integer.parseInt(split[0]);
            String latBand   = split[1];
            String easting   = split[2];
            String northing  = split[3];
            String numbers   = split[4];
            String en,no;
            
            // The digits are split into equal halves so both axes share one precision: 2 digits
            // mean 10 km steps, 10 digits 1 m.
            switch (numbers.length()) {
               case 2: en = numbers.substring(0, 1); no = numbers.substring(1, 2); 
               break;
               case 4: en = numbers.substring(0, 2); no = numbers.substring(2, 4); 
               break;
               case 6: en = numbers.substring(0, 3); no = numbers.substring(3, 6); 
               break;
               case 8: en = numbers.substring(0, 4); no = numbers.substring(4, 8);
               break;
               case 10:en = numbers.substring(0, 5); no = numbers.substring(5, 10);
               break;
               default: 
               return result;
            }

            int    northlookup;      
            int    east;
            // LOOKUP
            east        = lookupEasting(Math.abs(utmZone) % 3, easting);
            // Example: zone 33 gives set 0, so X maps to 6, and odd parity, so P maps to 13.
            boolean evenSet = (utmZone % 2) == 0 ? true:false;
            
            // LOOKUP Northing in Even and Odd sets
            northlookup = lookupNorthing(northing,evenSet);

            // Sentinels from the lookups become readable messages before any arithmetic is done.
            if (east == -9999)
               return "Invalid input or Easting letter "+easting+" is not implemented";
            if (northlookup == -9999)
               return "Invalid input or Northing letter "+northing+" is not implemented";

            // Scales the digits to metres: 8 digits give 4 per axis, so 0450 times 10 is 4500 m
            // and 1200 times 10 is 12000 m.
            int uniteCount = 5 - en.length(); 
            double eastingPlusUnit   = Double.parseDouble(en) * Math.pow(10,uniteCount);
            double northingPlusUnit  = Double.parseDouble(no) * Math.pow(10,uniteCount);

            // With the example, 6 × 100000 + 4500 = 604500 and 13 × 100000 + 12000 = 1312000; the
            // northing is still within one 2000 km cycle.
            double eastingResult    = east * 100000 + eastingPlusUnit;
            double northingResult   = northlookup * 100000 + northingPlusUnit;
            
            result            = formatCoordinate( utmZone, latBand, eastingResult,northingResult);
         }
         return result;
   }
}
