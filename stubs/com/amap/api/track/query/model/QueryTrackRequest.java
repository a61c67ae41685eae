// Replaces the AMap track SDK and its service (not served by any registry): asks for the tracks of a terminal in a time range, paged.
package com.amap.api.track.query.model;

public class QueryTrackRequest extends TimeRangeRequest {

    private final long page;
    private final int pageSize;

    // coordinate type, distance/point switches, d8h, point paging, direction and extra: the in-process service keeps points
    // as gathered and answers each track with all its points of the range and its distance
    public QueryTrackRequest(long sid, long tid, long startTime, long endTime, long page, int pageSize, int coord,
                             int distance, int point, int d8h, int pointPage, int pointSize, int direction, int extra) {
        super(sid, tid, startTime, endTime);
        this.page = page;
        this.pageSize = pageSize;
    }

    public long getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }
}
