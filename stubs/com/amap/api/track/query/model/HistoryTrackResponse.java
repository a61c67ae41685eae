// Replaces the AMap track SDK and its service (not served by any registry): the points of a terminal in a time range.
package com.amap.api.track.query.model;

import java.util.List;

public class HistoryTrackResponse extends BaseResponse {

    private final int count;
    private final double distance;
    private final List<Point> points;

    // count and distance cover the whole range, points are the asked page
    public HistoryTrackResponse(int count, double distance, List<Point> points) {
        super(SUCCESS, "success");
        this.count = count;
        this.distance = distance;
        this.points = points;
    }

    public int getCount() {
        return count;
    }

    public double getDistance() {
        return distance;
    }

    public List<Point> getPoints() {
        return points;
    }
}
