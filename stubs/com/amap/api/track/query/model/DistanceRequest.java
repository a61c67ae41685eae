// Replaces the AMap track SDK and its service (not served by any registry): asks for the distance a terminal went in a time range.
package com.amap.api.track.query.model;

public class DistanceRequest extends TimeRangeRequest {

    // coordinate type, paging and d8h do not change a sum of segments; the in-process service keeps points as gathered
    public DistanceRequest(long sid, long tid, long startTime, long endTime, long coord, int page, int size, int d8h) {
        super(sid, tid, startTime, endTime);
    }
}
