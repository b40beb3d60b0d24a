/*
 * Native methods of com.selvotra.core.libhandlers.LibCore (library "shared").
 *
 * Argument orders follow the callers:
 *  - calculateDistance / calculateBearing / extrapolateLocation take x first: (lon, lat) in
 *    degrees when the flag is false (geodesic, WGS 84 ellipsoid), (easting, northing) in metres
 *    when it is true (plane).
 *  - extrapolateLocation returns {lat, lon} in degrees when geodesic, {x, y} when planar.
 *  - calculatePerimeter / calculateSignedArea take the x array (lon or easting) first.
 *  - geographic2Cartesian takes (lon, lat) in radians; xyzToLL returns {lat, lon} in degrees and
 *    the ellipsoidal height in metres.
 *  - zxyToLonLat(z, x, y) returns {lon, lat} of the north-west corner of a slippy-map tile.
 * Distances are in metres, bearings in degrees clockwise from north (0..360), areas in square
 * metres.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define WGS84_A 6378137.0
#define WGS84_F (1.0 / 298.257223563)
/* radius of the sphere with the WGS 84 ellipsoid's area, for geodesic polygon areas */
#define WGS84_AUTHALIC_R 6371007.1809
#define MEAN_R 6371008.8
#define FOOT 0.3048

static const double DEG = M_PI / 180.0;

static jdoubleArray newArray(JNIEnv *env, const double *values, int n) {
    jdoubleArray out = (*env)->NewDoubleArray(env, n);
    if (out != NULL) {
        (*env)->SetDoubleArrayRegion(env, out, 0, n, values);
    }
    return out;
}

static double normalizeDegrees(double deg) {
    deg = fmod(deg, 360.0);
    if (deg < 0) deg += 360.0;
    return deg;
}

/* Great-circle distance on a sphere of radius MEAN_R (used only when Vincenty does not converge,
 * i.e. for nearly antipodal points). */
static double haversine(double lon1, double lat1, double lon2, double lat2) {
    double dLat = (lat2 - lat1) * DEG, dLon = (lon2 - lon1) * DEG;
    double h = sin(dLat / 2) * sin(dLat / 2)
               + cos(lat1 * DEG) * cos(lat2 * DEG) * sin(dLon / 2) * sin(dLon / 2);
    return 2 * MEAN_R * asin(fmin(1.0, sqrt(h)));
}

/* Vincenty's inverse formula on the WGS 84 ellipsoid. Gives the distance (m) and the initial
 * azimuth (degrees, 0..360). Returns 0 when the iteration does not converge. */
static int vincentyInverse(double lon1, double lat1, double lon2, double lat2,
                           double *distance, double *azimuth) {
    double a = WGS84_A, f = WGS84_F, b = a * (1 - f);
    double L = (lon2 - lon1) * DEG;
    double U1 = atan((1 - f) * tan(lat1 * DEG));
    double U2 = atan((1 - f) * tan(lat2 * DEG));
    double sinU1 = sin(U1), cosU1 = cos(U1), sinU2 = sin(U2), cosU2 = cos(U2);
    double lambda = L, lambdaP;
    double sinLambda, cosLambda, sinSigma = 0, cosSigma = 0, sigma = 0;
    double sinAlpha, cos2Alpha = 0, cos2SigmaM = 0, C;
    int iter = 0;

    do {
        sinLambda = sin(lambda);
        cosLambda = cos(lambda);
        sinSigma = sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
                        + (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)
                          * (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
        if (sinSigma == 0) {
            /* coincident points */
            *distance = 0;
            *azimuth = 0;
            return 1;
        }
        cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
        sigma = atan2(sinSigma, cosSigma);
        sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
        cos2Alpha = 1 - sinAlpha * sinAlpha;
        /* on the equator cos2Alpha is 0 */
        cos2SigmaM = cos2Alpha != 0 ? cosSigma - 2 * sinU1 * sinU2 / cos2Alpha : 0;
        C = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
        lambdaP = lambda;
        lambda = L + (1 - C) * f * sinAlpha
                     * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
    } while (fabs(lambda - lambdaP) > 1e-12 && ++iter < 200);

    if (iter >= 200) {
        return 0;
    }

    {
        double uSq = cos2Alpha * (a * a - b * b) / (b * b);
        double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
        double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
        double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                            - B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
        *distance = b * A * (sigma - deltaSigma);
        *azimuth = normalizeDegrees(atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda) / DEG);
    }
    return 1;
}

/* Vincenty's direct formula on the WGS 84 ellipsoid: the point reached from (lon1, lat1) after
 * distance metres on the initial azimuth (degrees). */
static void vincentyDirect(double lon1, double lat1, double azimuth, double distance,
                           double *lon2, double *lat2) {
    double a = WGS84_A, f = WGS84_F, b = a * (1 - f);
    double alpha1 = azimuth * DEG;
    double sinAlpha1 = sin(alpha1), cosAlpha1 = cos(alpha1);
    double tanU1 = (1 - f) * tan(lat1 * DEG);
    double cosU1 = 1 / sqrt(1 + tanU1 * tanU1), sinU1 = tanU1 * cosU1;
    double sigma1 = atan2(tanU1, cosAlpha1);
    double sinAlpha = cosU1 * sinAlpha1;
    double cos2Alpha = 1 - sinAlpha * sinAlpha;
    double uSq = cos2Alpha * (a * a - b * b) / (b * b);
    double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
    double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
    double sigma = distance / (b * A), sigmaP;
    double sinSigma, cosSigma, cos2SigmaM;
    int iter = 0;

    do {
        cos2SigmaM = cos(2 * sigma1 + sigma);
        sinSigma = sin(sigma);
        cosSigma = cos(sigma);
        {
            double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                                - B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
            sigmaP = sigma;
            sigma = distance / (b * A) + deltaSigma;
        }
    } while (fabs(sigma - sigmaP) > 1e-12 && ++iter < 200);

    cos2SigmaM = cos(2 * sigma1 + sigma);
    sinSigma = sin(sigma);
    cosSigma = cos(sigma);
    {
        double tmp = sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1;
        double phi2 = atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1,
                            (1 - f) * sqrt(sinAlpha * sinAlpha + tmp * tmp));
        double lambda = atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1);
        double C = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha));
        double L = lambda - (1 - C) * f * sinAlpha
                   * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
        double lon = lon1 + L / DEG;
        /* back into -180..180 */
        lon = fmod(lon + 540.0, 360.0) - 180.0;
        *lat2 = phi2 / DEG;
        *lon2 = lon;
    }
}

static double geodesicDistance(double lon1, double lat1, double lon2, double lat2) {
    double s, az;
    if (vincentyInverse(lon1, lat1, lon2, lat2, &s, &az)) {
        return s;
    }
    return haversine(lon1, lat1, lon2, lat2);
}

static double geodesicBearing(double lon1, double lat1, double lon2, double lat2) {
    double s, az;
    if (vincentyInverse(lon1, lat1, lon2, lat2, &s, &az)) {
        return az;
    }
    /* spherical initial bearing */
    {
        double p1 = lat1 * DEG, p2 = lat2 * DEG, dl = (lon2 - lon1) * DEG;
        return normalizeDegrees(atan2(sin(dl) * cos(p2), cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)) / DEG);
    }
}

JNIEXPORT jdouble JNICALL
Java_com_selvotra_core_libhandlers_LibCore_metersToFeet(JNIEnv *env, jobject self, jdouble meters) {
    return meters / FOOT;
}

JNIEXPORT jdouble JNICALL
Java_com_selvotra_core_libhandlers_LibCore_feetToMeters(JNIEnv *env, jobject self, jdouble feet) {
    return feet * FOOT;
}

/* Ellipsoidal (lon, lat in radians, height in metres) to earth-centred X, Y, Z in metres; the
 * ellipsoid is given by its semi-major axis a and flattening f. */
JNIEXPORT jdoubleArray JNICALL
Java_com_selvotra_core_libhandlers_LibCore_geographic2Cartesian(JNIEnv *env, jobject self,
        jdouble lon, jdouble lat, jdouble h, jdouble a, jdouble f) {
    double e2 = f * (2 - f);
    double sinLat = sin(lat), cosLat = cos(lat);
    double N = a / sqrt(1 - e2 * sinLat * sinLat);
    double out[3];
    out[0] = (N + h) * cosLat * cos(lon);
    out[1] = (N + h) * cosLat * sin(lon);
    out[2] = (N * (1 - e2) + h) * sinLat;
    return newArray(env, out, 3);
}

/* Earth-centred X, Y, Z in metres to {lat, lon} in degrees and the ellipsoidal height in metres,
 * on the ellipsoid (a, f). Iterates the latitude until it settles. */
JNIEXPORT jdoubleArray JNICALL
Java_com_selvotra_core_libhandlers_LibCore_xyzToLL(JNIEnv *env, jobject self,
        jdouble x, jdouble y, jdouble z, jdouble a, jdouble f) {
    double e2 = f * (2 - f);
    double p = sqrt(x * x + y * y);
    double lon = atan2(y, x);
    double lat = atan2(z, p * (1 - e2));
    double N, sinLat, prev;
    double out[3];
    int i;
    for (i = 0; i < 20; i++) {
        sinLat = sin(lat);
        N = a / sqrt(1 - e2 * sinLat * sinLat);
        prev = lat;
        lat = atan2(z + e2 * N * sinLat, p);
        if (fabs(lat - prev) < 1e-14) break;
    }
    sinLat = sin(lat);
    N = a / sqrt(1 - e2 * sinLat * sinLat);
    out[0] = lat / DEG;
    out[1] = lon / DEG;
    out[2] = p * cos(lat) + z * sinLat - a * a / N;
    return newArray(env, out, 3);
}

/* North-west corner of slippy-map tile (z, x, y): {lon, lat} in degrees. */
JNIEXPORT jdoubleArray JNICALL
Java_com_selvotra_core_libhandlers_LibCore_zxyToLonLat(JNIEnv *env, jobject self,
        jdouble z, jdouble x, jdouble y) {
    double n = pow(2.0, z);
    double out[2];
    out[0] = x / n * 360.0 - 180.0;
    out[1] = atan(sinh(M_PI * (1 - 2 * y / n))) / DEG;
    return newArray(env, out, 2);
}

/* The point distance metres from (x, y) on the bearing (degrees). Planar: {x', y'} in the plane.
 * Geodesic: (x, y) = (lon, lat), result {lat, lon} on WGS 84. */
JNIEXPORT jdoubleArray JNICALL
Java_com_selvotra_core_libhandlers_LibCore_extrapolateLocation(JNIEnv *env, jobject self,
        jdouble x, jdouble y, jdouble distance, jdouble bearing, jboolean planar) {
    double out[2];
    if (planar) {
        out[0] = x + distance * sin(bearing * DEG);
        out[1] = y + distance * cos(bearing * DEG);
    } else {
        double lon2, lat2;
        vincentyDirect(x, y, bearing, distance, &lon2, &lat2);
        out[0] = lat2;
        out[1] = lon2;
    }
    return newArray(env, out, 2);
}

/* Length of the closed ring through the points (last point joined back to the first). */
JNIEXPORT jdouble JNICALL
Java_com_selvotra_core_libhandlers_LibCore_calculatePerimeter(JNIEnv *env, jobject self,
        jdoubleArray xs, jdoubleArray ys, jboolean planar) {
    jsize n = (*env)->GetArrayLength(env, xs);
    jdouble *x = (*env)->GetDoubleArrayElements(env, xs, NULL);
    jdouble *y = (*env)->GetDoubleArrayElements(env, ys, NULL);
    double total = 0;
    jsize i;
    for (i = 0; i < n && n > 1; i++) {
        jsize j = (i + 1) % n;
        if (planar) {
            total += hypot(x[j] - x[i], y[j] - y[i]);
        } else {
            total += geodesicDistance(x[i], y[i], x[j], y[j]);
        }
    }
    (*env)->ReleaseDoubleArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, ys, y, JNI_ABORT);
    return total;
}

/* Signed area of the closed ring, positive when the points run counter-clockwise (x east,
 * y north). Planar: the shoelace formula. Geodesic ((lon, lat) in degrees): the spherical excess
 * of the ring on the sphere with the WGS 84 ellipsoid's area. */
JNIEXPORT jdouble JNICALL
Java_com_selvotra_core_libhandlers_LibCore_calculateSignedArea(JNIEnv *env, jobject self,
        jdoubleArray xs, jdoubleArray ys, jboolean planar) {
    jsize n = (*env)->GetArrayLength(env, xs);
    jdouble *x = (*env)->GetDoubleArrayElements(env, xs, NULL);
    jdouble *y = (*env)->GetDoubleArrayElements(env, ys, NULL);
    double sum = 0;
    jsize i;
    for (i = 0; i < n && n > 2; i++) {
        jsize j = (i + 1) % n;
        if (planar) {
            sum += x[i] * y[j] - x[j] * y[i];
        } else {
            /* area between the edge and the equator, in steradians */
            double t1 = tan(y[i] * DEG / 2), t2 = tan(y[j] * DEG / 2);
            double dLon = (x[j] - x[i]) * DEG;
            dLon = remainder(dLon, 2 * M_PI);
            sum += 2 * atan2(tan(dLon / 2) * (t1 + t2), 1 + t1 * t2);
        }
    }
    (*env)->ReleaseDoubleArrayElements(env, xs, x, JNI_ABORT);
    (*env)->ReleaseDoubleArrayElements(env, ys, y, JNI_ABORT);
    if (planar) {
        return sum / 2;
    }
    /* the edge terms add up clockwise-positive */
    return -sum * WGS84_AUTHALIC_R * WGS84_AUTHALIC_R;
}

/* Bearing from the first point to the second, degrees clockwise from north (0..360). */
JNIEXPORT jdouble JNICALL
Java_com_selvotra_core_libhandlers_LibCore_calculateBearing(JNIEnv *env, jobject self,
        jdouble x1, jdouble y1, jdouble x2, jdouble y2, jboolean planar) {
    if (planar) {
        return normalizeDegrees(atan2(x2 - x1, y2 - y1) / DEG);
    }
    return geodesicBearing(x1, y1, x2, y2);
}

/* Distance in metres between the two points. */
JNIEXPORT jdouble JNICALL
Java_com_selvotra_core_libhandlers_LibCore_calculateDistance(JNIEnv *env, jobject self,
        jdouble x1, jdouble y1, jdouble x2, jdouble y2, jboolean planar) {
    if (planar) {
        return hypot(x2 - x1, y2 - y1);
    }
    return geodesicDistance(x1, y1, x2, y2);
}

/* Three-parameter datum shift of earth-centred X, Y, Z (metres) by {dX, dY, dZ}: added when
 * going to WGS 84 (toWgs84 true), subtracted when coming from it. */
JNIEXPORT jdoubleArray JNICALL
Java_com_selvotra_core_libhandlers_LibCore_transformDatum(JNIEnv *env, jobject self,
        jdoubleArray xyz, jdoubleArray shift, jboolean toWgs84) {
    double p[3], d[3], out[3];
    int i;
    (*env)->GetDoubleArrayRegion(env, xyz, 0, 3, p);
    (*env)->GetDoubleArrayRegion(env, shift, 0, 3, d);
    for (i = 0; i < 3; i++) {
        out[i] = toWgs84 ? p[i] + d[i] : p[i] - d[i];
    }
    return newArray(env, out, 3);
}
