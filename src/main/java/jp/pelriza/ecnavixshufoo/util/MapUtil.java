/*
 * Converts points between two geodetic datums. Points are stored as integer microdegrees. Each
 * direction converts to radians and derives the two radii of curvature from the latitude. It then
 * adds fixed shift terms and converts back. The two directions use their own ellipsoid constants
 * and shift terms of opposite sign, so a round trip lands close to, but not necessarily exactly
 * on, the starting point.
 */
package jp.pelriza.ecnavixshufoo.util;

import java.io.Serializable;

public class MapUtil {

    /**
     * 座標系変換 日本測地系→世界測地系
     * @param point
     * @return
     */
    public static GeoPoint tkyToWgs(GeoPoint point) {
        // 度をラジアンに変換
        double b2 = point.getLatitudeE6() / GeoPoint.POW;

        // Dividing by POW gives decimal degrees; for example, 35681236 becomes 35.681236.
        double L2 = Math.toRadians(point.getLongitudeE6() / GeoPoint.POW);
        double B2 = Math.toRadians(b2);

        double sinB = Math.sin(B2);
        double cosB = Math.cos(B2);
        double sinL = Math.sin(L2);
        double cosL = Math.cos(L2);

        double W = 1.0 - sinB * sinB * 0.006674372228121293;
        double N = 6377397.155 / Math.sqrt(W); // 卯酉線曲率半径
        double M = 6334832.032540969 / Math.pow(W, 1.5); // 子午線曲率半径
        double B = B2 + (sinB * 148.0 * cosL - sinB * 507.0 * sinL + 681.0 * cosB
                + 0.006674372228121293 * N * sinB * cosB / 6377397.155 * 739.8449999997392
                + (M * 0.99665722682006 + N / 0.99665722682006) * 1.0037484807501069e-05 * sinB * cosB) / M;
        // The longitude correction divides by N·cosB, which tends to zero near the poles.
        double L = L2 + (sinL * 148.0 + cosL * 507.0) / (N * cosB);

        // ラジアンを度に変換
        b2 = Math.toDegrees(B);
        double l2 = Math.toDegrees(L);

        // The (int) cast truncates toward zero instead of rounding, so the result can differ from
        // the rounded value by one microdegree.
        return new GeoPoint((int) (b2 * GeoPoint.POW), (int) (l2 * GeoPoint.POW));

    }

    /**
     * 座標系変換 世界測地系→日本測地系
     * @param point
     * @return
     */
    public static GeoPoint wgsToTky(GeoPoint point) {
        // 度をラジアンに変換
        double b2 = point.getLatitudeE6() / GeoPoint.POW;
        double l2 = point.getLongitudeE6() / GeoPoint.POW;

        double B2 = Math.toRadians(b2);
        double L2 = Math.toRadians(l2);

        double sinB = Math.sin(B2);
        double cosB = Math.cos(B2);
        double sinL = Math.sin(L2);
        double cosL = Math.cos(L2);

        double W = 1.0 - sinB * sinB * 0.00669437998971234;
        double N = 6378137.0 / Math.sqrt(W); // 卯酉線曲率半径
        double M = 6335439.327295556 / Math.pow(W, 1.5); // 子午線曲率半径
        // The latitude is converted straight back to degrees here rather than kept in radians as
        // in tkyToWgs.
        double dB = Math.toDegrees(B2 + (sinB * -148.0 * cosL + sinB * 507.0 * sinL - 681.0 * cosB
                + 0.00669437998971234 * N * sinB * cosB / 6378137.0 * -739.8449999997392
                + (M * 0.9966471893352525 + N / 0.9966471893352525) * -1.0037484807501069e-05 * sinB * cosB) / M);
        double dL = Math.toDegrees(L2 + (sinL * -148.0 - cosL * 507.0) / (N * cosB));

        return new GeoPoint((int) (dB * GeoPoint.POW), (int) (dL * GeoPoint.POW));
    }

    /**
     * A mutable point; equals and hashCode depend on both coordinates, so changing one while the
     * point is a hash key makes it unfindable.
     */
    public static class GeoPoint implements Serializable {
        private static final long serialVersionUID = 1L;
        public static final double POW = 1000000.0;

        private int latitudeE6;
        private int longitudeE6;

        public GeoPoint(int lat, int lon){
            this.latitudeE6 = lat;
            this.longitudeE6 = lon;
        }

        public int getLatitudeE6() {
            return latitudeE6;
        }

        public void setLatitudeE6(int latitudeE6) {
            this.latitudeE6 = latitudeE6;
        }

        public int getLongitudeE6() {
            return longitudeE6;
        }

        public void setLongitudeE6(int longitudeE6) {
            this.longitudeE6 = longitudeE6;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + latitudeE6;
            result = prime * result + longitudeE6;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // The class comparison means a subclass instance never equals a GeoPoint, even with
            // the same coordinates.
            if (getClass() != obj.getClass())
                return false;
            GeoPoint other = (GeoPoint) obj;
            if (latitudeE6 != other.latitudeE6)
                return false;
            if (longitudeE6 != other.longitudeE6)
                return false;
            return true;
        }
    }
}
