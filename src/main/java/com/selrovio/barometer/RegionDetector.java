/*
 * Answers two yes-or-no questions about a Location by point-in-polygon tests over fixed coordinate
 * tables. isInSupportedRegion first rejects points outside one rectangle that encloses every US
 * table. It then picks the single sub-area whose rectangle holds the point and tests only that
 * area's polygons. isInMixedRegion tests one multi-ring table directly. The singleton holds no
 * state: all tables are static, and isInsidePolygon reads only its arguments.
 */
package com.selrovio.barometer;

import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;

/**
 * Checks whether a location lies inside hard-coded regions.
 * Each polygon array may hold several rings, separated by (0,0) points;
 * points are (longitude, latitude).
 */
public class RegionDetector {

    /**
     * Eight rings. isInsidePolygon treats the whole array as one closed path. Each ring starts and
     * ends on the same point, so the connector edges to (0,0) before and after a ring are one
     * segment walked twice, and their crossings cancel. The final (0,0)-to-(0,0) edge is a single
     * point. The parity is therefore the sum of each ring's own parity: a point inside one ring is
     * inside, but a point inside two overlapping rings counts as outside.
     */
    static final PointF[] europeAndAfricaPolygons = new PointF[]{
            new PointF(0, 0),
            new PointF(35.343000f,  32.948400f),
            new PointF(34.913000f,  30.392800f),
            new PointF(35.767600f,  30.392800f),
            new PointF(35.767600f,  32.948400f),
            new PointF(35.343000f,  32.948400f),
            new PointF(0, 0),
            new PointF(-117.099495f,36.805620f),
            new PointF(-116.505400f,36.354004f),
            new PointF(-116.412285f,35.696230f),
            new PointF(-116.925710f,35.916683f),
            new PointF(-117.444466f,36.701454f),
            new PointF(-117.099495f,36.805620f),
            new PointF(0, 0),
            new PointF(44.032482f,  48.648663f),
            new PointF(47.535652f,  36.321570f),
            new PointF(55.273083f,  36.409150f),
            new PointF(57.261820f,  40.424522f),
            new PointF(55.664368f,  45.901333f),
            new PointF(52.542300f,  50.288795f),
            new PointF(44.076115f,  49.085130f),
            new PointF(44.032482f,  48.648663f),
            new PointF(0, 0),
            new PointF(9.102493f,   54.999430f),
            new PointF(8.649140f,   55.057175f),
            new PointF(8.600004f,   54.323074f),
            new PointF(8.965824f,   53.840225f),
            new PointF(7.887960f,   53.790090f),
            new PointF(5.195093f,   53.391420f),
            new PointF(4.705155f,   53.055073f),
            new PointF(4.543517f,   52.400127f),
            new PointF(3.237015f,   51.343460f),
            new PointF(1.816636f,   50.953720f),
            new PointF(8.562796f,   50.098710f),
            new PointF(11.487577f,  53.495460f),
            new PointF(9.102493f,   54.999430f),
            new PointF(0, 0),
            new PointF(-0.126439f,  52.840958f),
            new PointF(0.817254f,   52.578636f),
            new PointF(0.238500f,   52.101635f),
            new PointF(-0.685675f,  52.639877f),
            new PointF(-0.126439f,  52.840958f),
            new PointF(0, 0),
            new PointF(12.383115f,  44.220500f),
            new PointF(12.239416f,  44.716488f),
            new PointF(12.309098f,  44.844160f),
            new PointF(12.393398f,  44.788660f),
            new PointF(12.559689f,  44.967255f),
            new PointF(12.370514f,  45.052635f),
            new PointF(12.321643f,  45.182858f),
            new PointF(12.224659f,  45.193080f),
            new PointF(12.268921f,  45.436977f),
            new PointF(12.332376f,  45.485720f),
            new PointF(12.431627f,  45.426940f),
            new PointF(13.151172f,  45.693317f),
            new PointF(13.389493f,  45.676710f),
            new PointF(13.558279f,  45.731080f),
            new PointF(13.235216f,  46.059616f),
            new PointF(11.541883f,  45.553288f),
            new PointF(11.622984f,  44.739037f),
            new PointF(12.383115f,  44.220500f),
            new PointF(0, 0),
            new PointF(39.766857f,  14.874504f),
            new PointF(40.699480f,  14.699541f),
            new PointF(41.905853f,  12.833897f),
            new PointF(40.020730f,  12.203510f),
            new PointF(39.766857f,  14.874504f),
            new PointF(0, 0),
            new PointF(31.071041f,  31.591896f),
            new PointF(30.359518f,  31.440449f),
            new PointF(30.236485f,  31.279356f),
            new PointF(29.174091f,  30.820976f),
            new PointF(20.152515f,  30.986770f),
            new PointF(19.913008f,  30.661654f),
            new PointF(19.599142f,  30.406332f),
            new PointF(19.534786f,  30.394365f),
            new PointF(19.177628f,  30.246010f),
            new PointF(18.915125f,  30.296600f),
            new PointF(18.597536f,  30.455145f),
            new PointF(18.344997f,  29.768800f),
            new PointF(20.287039f,  28.744484f),
            new PointF(32.370853f,  27.996197f),
            new PointF(31.071041f,  31.591896f),
            new PointF(0, 0),
    };

    /**
     * A single ring with eight distinct vertices, checked first for mainland points;
     * isInSupportedRegion falls back to the longer outline below when this one says no.
     */
    static final PointF[] coarseUsaPolygon = new PointF[]{
            new PointF(0, 0),
            new PointF(-124.0f, 49.0f),
            new PointF(-90.0f, 49.0f),
            new PointF(-82.0f, 42.5f),
            new PointF(-67.0f, 46.5f),
            new PointF(-74.0f, 40.0f),
            new PointF(-81.78f, 30.0f),
            new PointF(-119.0f, 33.0f),
            new PointF(-124.0f, 38.4f),
            new PointF(-124.0f, 49.0f),
            new PointF(0, 0),
    };

    /**
     * One ring whose result is combined with the coarse ring by logical or, so a point needs to
     * lie inside only one of the two.
     */
    static final PointF[] detailedUsaPolygon = new PointF[]{
            new PointF(0, 0),
            new PointF(-125, 49), new PointF(-124, 49), new PointF(-124, 50), new PointF(-122, 50),
            new PointF(-122, 49), new PointF(-101, 49), new PointF(-101, 50), new PointF(-94, 50),
            new PointF(-94, 49), new PointF(-88, 49), new PointF(-88, 47.74f), new PointF(-86, 47),
            new PointF(-83.6f, 47), new PointF(-82, 42.4f), new PointF(-75, 45), new PointF(-71, 46),
            new PointF(-69, 48), new PointF(-67, 47), new PointF(-67, 44.5f), new PointF(-70, 43.3f),
            new PointF(-70, 41), new PointF(-72, 41), new PointF(-74, 40), new PointF(-75, 38),
            new PointF(-75, 35.64f), new PointF(-81.0f, 31.54f), new PointF(-81, 30),
            new PointF(-80, 27.85f), new PointF(-80, 24), new PointF(-82, 24), new PointF(-82, 26),
            new PointF(-83, 26), new PointF(-83, 29), new PointF(-86, 29), new PointF(-86, 30),
            new PointF(-88, 30), new PointF(-88, 29), new PointF(-95, 29), new PointF(-97, 27),
            new PointF(-97, 25), new PointF(-98, 26), new PointF(-99, 26), new PointF(-101, 29),
            new PointF(-104, 29), new PointF(-106, 31), new PointF(-114, 31), new PointF(-114, 32),
            new PointF(-119, 32), new PointF(-119, 33), new PointF(-121, 33), new PointF(-121, 35),
            new PointF(-125, 40.22f), new PointF(-125, 49),
            new PointF(0, 0),
    };

    /**
     * Four rings; the last three are axis-aligned rectangles.
     */
    static final PointF[] puertoRicoPolygon = new PointF[]{
            new PointF(0, 0),
            new PointF(-65.75f, 17.875f),
            new PointF(-65.75f, 18.125f),
            new PointF(-65.625f, 18.248f),
            new PointF(-65.625f, 18.49f),
            new PointF(-66f, 18.49f),
            new PointF(-68f, 18.65f),
            new PointF(-68f, 17.875f),
            new PointF(-65.75f, 17.875f),
            new PointF(0, 0),

            new PointF(-64.5f, 17.63f),
            new PointF(-64.5f, 17.86f),
            new PointF(-65f, 17.86f),
            new PointF(-65f, 17.63f),
            new PointF(-64.5f, 17.63f),
            new PointF(0, 0),

            new PointF(-64.64f, 18.066f),
            new PointF(-64.64f, 18.19f),
            new PointF(-65.27f, 18.19f),
            new PointF(-65.27f, 18.066f),
            new PointF(-64.64f, 18.066f),
            new PointF(0, 0),

            new PointF(-64.625f, 18.25f),
            new PointF(-64.625f, 18.373f),
            new PointF(-65.12f, 18.373f),
            new PointF(-65.12f, 18.25f),
            new PointF(-64.625f, 18.25f),
            new PointF(0, 0),
    };

    /**
     * Three rings; the second is an axis-aligned rectangle.
     */
    static final PointF[] hawaiiPolygon = new PointF[] {
            new PointF(0, 0),
            new PointF(-154.5f, 19.5f),
            new PointF(-155.9f, 20.9f),
            new PointF(-158.0f, 21.8f),
            new PointF(-158.4f, 21.5f),
            new PointF(-156.75f, 20.5f),
            new PointF(-155.8f, 18.8f),
            new PointF(-154.5f, 19.5f),
            new PointF(0, 0),

            new PointF(-159.292f, 21.867f),
            new PointF(-159.790f, 21.867f),
            new PointF(-159.790f, 22.240f),
            new PointF(-159.292f, 22.240f),
            new PointF(-159.292f, 21.867f),
            new PointF(0, 0),

            new PointF(-160.125f, 22.0f),
            new PointF(-160.125f, 22.125f),
            new PointF(-160.0f, 22.125f),
            new PointF(-160.0f, 21.0f),
            new PointF(-161.0f, 21.0f),
            new PointF(-161.0f, 22.0f),
            new PointF(-160.125f, 22.0f),
            new PointF(0, 0),
    };

    /**
     * Four rings. The last one, a one-degree square, lies wholly inside the third ring, so by the
     * parity rule points within it count as outside this table.
     */
    static final PointF[] alaskaPolygon = new PointF[] {
            new PointF(0, 0),
            new PointF(-136.47f,  59.350f),
            new PointF(-135.5273f,59.152f),
            new PointF(-135.2142f,58.494f),
            new PointF(-135.423f, 58.3012f),
            new PointF(-136.2957f,58.2416f),
            new PointF(-136.6994f,58.0304f),
            new PointF(-135.9f,   57.000f),
            new PointF(-134.975f, 57.000f),
            new PointF(-135,      58),
            new PointF(-133.07f,  58),
            new PointF(-134.26f,  58.86f),
            new PointF(-135,      59.28f),
            new PointF(-135.1991f,59.6504f),
            new PointF(-135.9508f,59.6615f),
            new PointF(-136.47f,  59.350f),
            new PointF(0, 0),

            new PointF(-138.1696f,59.534f),
            new PointF(-138.5019f,59.3547f),
            new PointF(-138.7196f,59.1048f),
            new PointF(-139.8875f,59.5336f),
            new PointF(-140.f, 60),
            new PointF(-139.1100f,60),
            new PointF(-138.1696f,59.534f),
            new PointF(0, 0),

            new PointF(-141, 59.75f),
            new PointF(-142, 59.75f),
            new PointF(-147, 59),
            new PointF(-147, 60),
            new PointF(-146, 60),
            new PointF(-146, 61),
            new PointF(-153, 61),
            new PointF(-153, 64),
            new PointF(-150, 64),
            new PointF(-150, 65),
            new PointF(-149, 65),
            new PointF(-149, 69),
            new PointF(-151, 69),
            new PointF(-151, 65),
            new PointF(-157, 65),
            new PointF(-157, 63),
            new PointF(-162, 63),
            new PointF(-162, 64),
            new PointF(-163.5f, 64.5f),
            new PointF(-164, 64.5f),
            new PointF(-167, 64),
            new PointF(-167, 65),
            new PointF(-169, 65),
            new PointF(-169, 65.8f),
            new PointF(-166, 66.3f),
            new PointF(-166, 68),
            new PointF(-167, 68),
            new PointF(-167, 69),
            new PointF(-165, 69),
            new PointF(-161, 71),
            new PointF(-158, 71),
            new PointF(-156.5f, 71.5f),
            new PointF(-154, 71),
            new PointF(-151, 71),
            new PointF(-151, 70.5f),
            new PointF(-149, 70.5f),
            new PointF(-149, 70.03f),
            new PointF(-147.75f,69.99f),
            new PointF(-148, 69),
            new PointF(-147, 69),
            new PointF(-147, 65),
            new PointF(-145, 65),
            new PointF(-145, 64),
            new PointF(-141, 64),
            new PointF(-141, 59.75f),
            new PointF(0, 0),

            new PointF(-158, 69),
            new PointF(-158, 68),
            new PointF(-157, 68),
            new PointF(-157, 69),
            new PointF(-158, 69),
            new PointF(0, 0),
    };

    /**
     * RectF is built as (left, top, right, bottom) = (min longitude, min latitude, max longitude,
     * max latitude). top is the smaller value, which contains requires. contains counts the left
     * and top edges as inside and the right and bottom edges as outside. The four sub-area
     * rectangles do not overlap, so at most one of them matches a point.
     */
    static final RectF usMainlandBounds = new RectF(-125.0f,24.0f,-67.0f,50.0f);
    static final RectF puertoRicoBounds = new RectF(-68.00f,17.63f,-64.5f,18.65f);
    static final RectF hawaiiBounds = new RectF(-161.0f,18.8f,-154.75f,22.24f);
    static final RectF alaskaBounds = new RectF(-169.0f,54.0f,-131,71.5f);
    static final RectF usAllBounds = new RectF(-169.0f,17.63f,-64.5f,71.5f);

    /**
     * Lazily created; getInstance takes the class lock only while the field is still null.
     */
    private static RegionDetector instance = null;
    public static RegionDetector getInstance() {
        if (instance == null) {
            initInstance();
        }
        return instance;
    }
    /**
     * Synchronized on the class, so two first callers create one instance between them.
     */
    private synchronized static void initInstance() {
        if (instance == null) {
            instance = new RegionDetector();
        }
    }

    public boolean isInMixedRegion(Location location)
    {
        // Converted to float, in the same (x, y) order as the tables.
        PointF latlng = new PointF((float)location.getLongitude(), (float)location.getLatitude());
        return isInsidePolygon(europeAndAfricaPolygons, latlng);
    }

    // ray casting: toggles for every edge crossed by a ray from p towards +x
    public boolean isInsidePolygon(final PointF[] polygon, final PointF p) {
        // The path is the array in order plus a closing edge from the last point back to the
        // first. Example with the rectangle ring (-64.5,17.63), (-64.5,17.86), (-65,17.86),
        // (-65,17.63) and p = (-64.8, 17.7): only the two vertical edges span y = 17.7. The edge
        // at x = -64.5 lies right of p and toggles, while the one at x = -65 lies left of p and
        // does not, so one toggle gives true.
        boolean inside = false;
        // Starting j at the last index makes the first edge the closing one, from the last point
        // to the first.
        int j = polygon.length - 1;
        for (int i = 0; i < polygon.length; i++) {
            PointF p1 = polygon[i];
            PointF p2 = polygon[j];
            // An edge counts only if exactly one of its ends lies above p. This skips horizontal
            // edges, which also keeps p2.y - p1.y nonzero in the division below.
            if ((p1.y > p.y) != (p2.y > p.y)) {
                // Linear interpolation gives the edge's x at height p.y; the toggle happens only
                // when that crossing lies strictly to the right of p.
                if (p.x < (p2.x - p1.x) * (p.y - p1.y) / (p2.y - p1.y) + p1.x) {
                    inside = !inside;
                }
            }
            j = i;
        }

        return inside;
    }

    public boolean isInSupportedRegion(Location location)
    {
        PointF latlng = new PointF((float)location.getLongitude(), (float)location.getLatitude());

        // Example: (-157.8, 21.3) passes this check, misses the mainland rectangle because x <
        // -125, and lands in the Hawaii rectangle (x in [-161, -154.75), y in [18.8, 22.24)), so
        // only that table is tested.
        if (!usAllBounds.contains(latlng.x, latlng.y)) {
            // out bounds of US and its territories, return false immediately
            return false;
        }

        if (usMainlandBounds.contains(latlng.x, latlng.y)) {
            boolean quickCheck = isInsidePolygon(coarseUsaPolygon, latlng);
            // A true from the coarse ring is returned at once; otherwise the detailed ring
            // decides, so the result covers the union of both outlines.
            return quickCheck ? quickCheck : isInsidePolygon(detailedUsaPolygon, latlng);
        }

        if (hawaiiBounds.contains(latlng.x, latlng.y)) {
            return isInsidePolygon(hawaiiPolygon, latlng);
        }
        if (alaskaBounds.contains(latlng.x, latlng.y)) {
            return isInsidePolygon(alaskaPolygon, latlng);
        }
        if (puertoRicoBounds.contains(latlng.x, latlng.y)) {
            return isInsidePolygon(puertoRicoPolygon, latlng);
        }

        // Reached for points inside the outer rectangle but in none of the four sub-area
        // rectangles.
        return false;
    }

}
