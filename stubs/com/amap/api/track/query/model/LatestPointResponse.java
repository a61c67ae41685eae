// Replaces the AMap track SDK and its service (not served by any registry): the latest point of a terminal.
package com.amap.api.track.query.model;

public class LatestPointResponse extends BaseResponse {

    private final Point latestPoint;

    // null when the terminal has no point yet
    public LatestPointResponse(Point latestPoint) {
        super(SUCCESS, "success");
        this.latestPoint = latestPoint;
    }

    public Point getLatestPoint() {
        return latestPoint;
    }
}
