// Replaces the AMap track SDK and its service (not served by any registry): a track with its points of a time range.
package com.amap.api.track.query.model;

import android.location.Location;

import java.util.List;

public class Track {

    private final long trid;
    private final List<Point> points;
    private double distance;

    public Track(long trid, List<Point> points) {
        this.trid = trid;
        this.points = points;
        float[] result = new float[1];
        for (int i = 1; i < points.size(); i++) {
            Point a = points.get(i - 1), b = points.get(i);
            // The real SDK reads distance from the service reply.
            Location.distanceBetween(a.getLat(), a.getLng(), b.getLat(), b.getLng(), result);
            distance += result[0];
        }
    }

    public long getTrid() {
        return trid;
    }

    public int getCount() {
        return points.size();
    }

    // meters, the sum of the segments between the points
    public double getDistance() {
        return distance;
    }

    public List<Point> getPoints() {
        return points;
    }
}
