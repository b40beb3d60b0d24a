/*
 * Java face of a native library: the static initializer loads the library named shared when the
 * class is first initialized. Every computation behind the methods declared here runs in native
 * code, from unit conversions and geodetic transforms to distances, areas, clustering, shapefile
 * reading and regression. Two listener references can be stored through setters, but no Java code
 * in this class reads them, and both listener interfaces declare no methods.
 */
package com.selvotra.core.libhandlers;

public class LibCore {

    public FirstListener firstListener;
    public SecondListener secondListener;

    static {
        // If the library is missing or fails to load, System.loadLibrary throws
        // UnsatisfiedLinkError during class initialization, so the first use of LibCore fails
        // rather than a later native call.
        System.loadLibrary("shared");
    }

    public void setFirstListener(FirstListener listener) {
        firstListener = listener;
    }

    public void setSecondListener(SecondListener listener) {
        secondListener = listener;
    }


    /**
     * The native methods are bound to symbols in the library loaded above, so renaming this class,
     * its package or a method, or changing a signature, must be matched on the native side.
     */
    public native double metersToFeet(double meters);

    public native double feetToMeters(double feet);

    public native void dbscan(double[] latitudes, double[] longitudes, int minPoints);

    public native void readShapefile(String filePath, int byteOrderFlag, int shapeType, int numRecords);

    public native double[] geographic2Cartesian(
            double longitudeRadians,
            double latitudeRadians,
            double altitude,
            double semiMajorAxis,
            double flattening
    );

    public native double[] xyzToLL(
            double xMeters,
            double yMeters,
            double zMeters,
            double semiMajorAxis,
            double flattening
    );

    public native double[] zxyToLonLat(double longitudeDeg, double latitudeDeg, double altitudeMeters);

    public native double[] extrapolateLocation(
            double latitudeDeg,
            double longitudeDeg,
            double bearingDeg,
            double distanceMeters,
            boolean flag
    );

    public native double calculatePerimeter(
            double[] latitudes,
            double[] longitudes,
            boolean flag
    );

    public native double calculateSignedArea(
            double[] latitudes,
            double[] longitudes,
            boolean flag
    );

    public native double calculateBearing(
            double lat1,
            double lon1,
            double lat2,
            double lon2,
            boolean flag
    );

    public native double calculateDistance(
            double lat1,
            double lon1,
            double lat2,
            double lon2,
            boolean flag
    );

    public native double[] calculateCenterCoordinates(
            double[] latitudes,
            double[] longitudes,
            int count
    );

    public native double[] transformDatum(
            double[] latitudes,
            double[] longitudes,
            boolean flag
    );

    public native double[] linearRegression(
            double[] x,
            double[] y,
            int n
    );


    public interface FirstListener {
    }

    public interface SecondListener {
    }
}
