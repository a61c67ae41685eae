// Replaces the AMap track SDK and its service (not served by any registry): the distance a terminal went in a time range.
package com.amap.api.track.query.model;

public class DistanceResponse extends BaseResponse {

    private final double distance;

    public DistanceResponse(double distance) {
        super(SUCCESS, "success");
        this.distance = distance;
    }

    // meters
    public double getDistance() {
        return distance;
    }
}
