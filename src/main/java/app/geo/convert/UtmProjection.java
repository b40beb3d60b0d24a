/*
 * Implements a transverse Mercator projection on an ellipsoid for UTM, converting between
 * latitude/longitude and easting/northing with truncated series expansions. The constructor copies
 * the ellipsoid axes, scale factor and false origin from a ProjectedCoordSystem, and these fields
 * feed every series. The forward path (toUtm, toUtmInZone) picks or takes a zone, computes its
 * central meridian and calls calc_EN, which combines calculateMeridianArc with
 * longitude-difference terms. The inverse path (toLatLon) removes the false origin and scale,
 * finds the footpoint latitude and applies flatToLatLon. Angles are radians internally, converted
 * with toRadians and fromRadians through the pi field.
 */
package app.geo.convert;

import convert.GridFormatter;
import geo.crs.ProjectedCoordSystem;

public class UtmProjection {
   public final GridFormatter formatter = new GridFormatter();
   public final double pi = 3.14159265358979;

   public final double semiMajor;
   public final double semiMinor;
   public final double k0;
   public final double falseEasting;
   public final double falseNorthing;

   /**
    * falseNorthing is applied only to southern values: in calc_EN for negative northings and in
    * toLatLon for southern bands.
    */
   public UtmProjection(ProjectedCoordSystem psc) {
      this.semiMajor    = psc.getGcs().getDatum().getEllipsoid().getSemiMajorAxisA(); 
      this.semiMinor    = psc.getGcs().getDatum().getEllipsoid().getSemiMinorAxisB();
      this.k0             = psc.getScaleFactor();
      this.falseEasting   = psc.getFalseEasting();
      this.falseNorthing  = psc.getFalseNorthing();
   }

   /** Latitude band letter to hemisphere S or N */
   public static String hemisphereOf(String band)
   {
      // Letters A, C to H and J to M count as southern; any other input gives N, so K gives S and
      // N gives N.
      String south = "ACDEFGHJKLM";
      return south.indexOf(band) > -1 ? "S":"N";
   }
   
   /** @return UTM zone from longitude */
   public static int longitudeZone(double lon)
   {
      // Examples: longitude -75 gives 105/6 + 1 = 18.5, truncated to zone 18; longitude 15 gives
      // 2.5 + 31, so zone 33; longitude 0 gives zone 31.
      int zone = lon < 0 ? (int)(((lon + 180)/6) + 1):(int)(lon/6 +31);
      // Only longitudes of 180 or more exceed 60; 180 gives 61, which wraps to 1.
      return zone > 60 ? zone%60: zone;
   }

   public final double calculateMeridianArc(double lat) {
      // n is the third flattening; A is the meridian length per radian and B to E weight the sine
      // harmonics, so the result is the metres from the equator along the meridian, negative for
      // southern latitudes in radians.
      double n = (semiMajor - semiMinor) / (semiMajor + semiMinor);
      double A = ((semiMajor + semiMinor) / 2) * (1.0   + ((n*n)/4)  + ((n*n*n*n) / 64)
                                                                        );
      double B =                                      (-3*(n/2)      + (9*(n*n*n)/16)   + (-3*(n*n*n*n*n)/32) );
      double C =                                                       ((15*(n*n)/16)    + (-15*(n*n*n*n)/32)   );
      double D =                                                                         ((-35*(n*n*n)/48)       + (105*(n*n*n*n*n)/256));
      double E =                                                                                                   ((315*(n*n*n*n)/512)      );

      return A * (lat + B*Math.sin(2*lat) + C*Math.sin(4*lat) +
              D*Math.sin(6*lat) + E*Math.sin(8*lat));
   }

   // Degrees to radians
   public final double toRadians(double degree) {
      return degree / 180 * pi;
   }

   public final double calculateFootpointLatitude(double y) {
      double n = (semiMajor - semiMinor) / (semiMajor + semiMinor);
      double A = ((semiMajor + semiMinor) / 2) * (1.0   + ((n*n)/4)  + ((n*n*n*n) / 64));
      // y / A gives the rectifying latitude; the sine series with ki to km turns it into the
      // footpoint latitude, whose meridian arc equals y. y must be unscaled, which is why toLatLon
      // divides by k0 first.
      double y1 = y / A;
      double ki = (3*(n/2)      +  ((-27*(n*n*n)/32)  + ((269*(n*n*n*n*n)/512))));
      double kj =                   (((21*(n*n)/16)   + ((-55*(n*n*n*n)/32)  )));
      double kk =                                        (((151*(n*n*n)/96)     + ((-417*(n*n*n*n*n)/128)) ));
      double km =                                                                  (((1097*(n*n*n*n)/512)   ));      
      
      double fPrime = y1 + (ki*Math.sin(2*y1) + kj*Math.sin(4*y1) +
                      kk*Math.sin(6*y1) + km*Math.sin(8*y1));

      return fPrime;
   }

   public final double[] calc_EN(double lat, double lon, double centralMeridian) {
      // eSq is the second eccentricity squared; ePrimeSq scales it by the squared cosine of
      // latitude, and Nu is the prime-vertical radius a²/(b·sqrt(1+ePrimeSq)). All angle arguments
      // are radians.
      double eSq = (Math.pow(semiMajor,2) - Math.pow(semiMinor,2)) /
                    Math.pow(semiMinor,2);
      double ePrimeSq = eSq * Math.pow(Math.cos(lat),2);
      double Nu = Math.pow(semiMajor,2) / (semiMinor * Math.sqrt(1 + ePrimeSq));
      //   Tan * Tan
      double T = (Math.tan(lat)) * (Math.tan(lat));
      double tanSixth = Math.pow(Math.tan(lat),6);
      double TSq = T * T;
      
      // Longitude difference from the central meridian; easting uses its odd powers up to 7 and
      // northing its even powers up to 8.
      double A_ = ((lon - centralMeridian)) ;
      double eastering; 
      double northing;

      eastering =   (Nu * Math.cos(lat)*A_    + Nu/6  * Math.pow(Math.cos(lat),3)  
                  *  (1-T+ePrimeSq)*Math.pow(A_,3)     + Nu/120 * Math.pow(Math.cos(lat),5)  
                  *  (5 - 18*T + TSq + 14*ePrimeSq - 58*T*ePrimeSq)    * Math.pow(A_,5) 
                  
                  +  Nu/(5040)*(Math.pow(Math.cos(lat),7))*(61-479*T+179*TSq-TSq*T)*Math.pow(A_,7));


      northing =  calculateMeridianArc(lat) + ((A_*A_)      *(Math.tan(lat)/2)        *Nu*(Math.cos(lat)*Math.cos(lat))  + ((A_*A_*A_*A_)     *(Math.tan(lat)/24)      * Nu  * Math.pow(Math.cos(lat),4) * (5-T+9*ePrimeSq+4*ePrimeSq*ePrimeSq))                        
                            + ((A_*A_*A_*A_*A_*A_)*(Math.tan(lat)/720)    * Nu  * Math.pow(Math.cos(lat),6) * (61-58*T+TSq+270*ePrimeSq-330*T*ePrimeSq) )                                          
                            + ((A_*A_*A_*A_*A_*A_*A_*A_)*(Math.tan(lat)/40320) * Nu  * Math.pow(Math.cos(lat),8) * (1385-3111*T+543*TSq-TSq*T))
                            );
      
      double easting = (k0*eastering) + falseEasting;
      // Only a negative northing, meaning a point south of the equator, gets the false northing
      // added, which makes a southern result positive.
      double N = (k0*northing) < 0 ? (k0*northing) + falseNorthing : k0*northing;
      double[] ED_En = { easting,  N};

      return ED_En;
   }

   public final double fromRadians(double radians) {
      return radians / pi * 180;
   }

   public final double calcCentralMeridian(int UTMZone) {
      // Zone 33 gives -183 + 198 = 15 degrees and zone 1 gives -177, each returned in radians.
      return toRadians(-183.0 + (UTMZone * 6.0));
   }

   
   public double[] toLatLon(double e,double n,int UTMZone, String band) {
      return toLatLon(e,n,UTMZone, isSouth(band));
   }

   public double[] toLatLon(double e,double n,int UTMZone, boolean isSouth) {
      // Always removes the false easting, removes the false northing only for southern bands, then
      // divides by k0 to get the unscaled distances the series expect.
      e = e - falseEasting;
      n = isSouth ?  n - falseNorthing: n;
      return flatToLatLon(e / k0, n / k0, calcCentralMeridian(UTMZone));
   }
  
   public final double[] flatToLatLon(double easting, double northing, double centralMeridian) {
      double f1 = calculateFootpointLatitude(northing);
      
      double eSq =  ((Math.pow(semiMajor,2)-Math.pow(semiMinor,2))/Math.pow(semiMinor,2));
      double ePrimeSq = Math.pow(Math.cos(f1), 2)  * eSq;

      double nu1 = Math.pow(semiMajor, 2) / (semiMinor * Math.sqrt(1 + ePrimeSq));

      // T1 is tan f1, TSq its square, T its fourth power and TSix its sixth power; the series run
      // in powers of the unscaled easting.
      double T1 = Math.tan(f1);
      double TSq = T1 * T1;
      double T = TSq * TSq;

      double nu1Sq = nu1 * nu1;
      double nu1Cub = nu1Sq * nu1;
      double nu1Quar = nu1Cub * nu1;
      double nu1Quint = nu1Quar * nu1;
      double nu1Hex = nu1Quint * nu1;
      double nu1Sept = nu1Hex * nu1;

      double ePrimeSqSq = ePrimeSq * ePrimeSq;
      double TSix = T * TSq;
      double F = 1.0/Math.cos(f1);
      double decLat = f1 + (-(T1/(2*nu1Sq))     *(1+ePrimeSq) * Math.pow(easting,2) +((T1/(24*nu1Quar))   *(5+(3*TSq)+6*ePrimeSq-6*TSq*ePrimeSq-3*ePrimeSqSq-9*TSq*ePrimeSqSq)) * Math.pow(easting,4) +(-(T1/(720*nu1Hex))   *(61+90*TSq+45*TSq*TSq+107*ePrimeSq-(162*TSq*ePrimeSq))) * Math.pow(easting,6) +((T1/(40320*nu1Sept*nu1))*(1385+(3633*TSq)+(4095*T)+1575*TSix)) * Math.pow(easting,8));
      double decLon = centralMeridian + ((F/nu1)*easting + (F/(6*nu1Cub))  *(-1-2*TSq-ePrimeSq)*Math.pow(easting,3) + (F/(120*nu1Quint))                   *(5+(28*TSq)+(24*TSq*TSq)+6*ePrimeSq+(8*TSq*ePrimeSq)) * Math.pow(easting,5)+(F/(5040*nu1Sept)) *(-61-(662*TSq)-(1320*TSq*TSq)-(720*TSix)) *Math.pow(easting,7));

      double[] res = new double[2];
      // Index 0 holds latitude and index 1 longitude, both in degrees.
      res[0] = fromRadians(decLat);
      res[1] = fromRadians(decLon);

      return res;
   }

   public final String toUtmString(double lat, double lon) {
      // The zone comes from longitude and the band letter from latitude through the formatter;
      // easting and northing are rounded to whole metres.
      int utmZone = longitudeZone(lon);
      double[] arr = calc_EN(toRadians(lat), toRadians(lon), calcCentralMeridian(utmZone));
      return (utmZone + " " + formatter.bandLetter(lat) + " " + Math.round(arr[0]) + 
         " " + Math.round(arr[1]));
   }

   public final String toUtmStringInZone(double lat, double lon, int utmZone) {
      // Same as toUtmString, but projects against the central meridian of the given zone instead
      // of the zone derived from longitude.
      double[] arr = calc_EN(toRadians(lat), toRadians(lon), calcCentralMeridian(utmZone));
      return (utmZone + " " + formatter.bandLetter(lat) + " " + Math.round(arr[0]) + 
         " " + Math.round(arr[1]));
   }

   public boolean isSouth(String band) {
      // Uses the same southern letter set as hemisphereOf; toLatLon relies on it to decide whether
      // to subtract the false northing.
      final String mathc = "ACDEFGHJKLM";
      return mathc.indexOf(band) > -1; 
   }

   public String toUtm(double lat, double lon) {
      return toUtmString(lat, lon);
   }

   public String toUtmInZone(double lat, double lon, int utmZone) {
      return toUtmStringInZone(lat,lon,utmZone);
   }
}
