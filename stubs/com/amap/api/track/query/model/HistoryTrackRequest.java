// Replaces the AMap track SDK and its service (not served by any registry): asks for the points of a terminal in a time range, paged.
package com.amap.api.track.query.model;

public class HistoryTrackRequest extends TimeRangeRequest {

    private final int page;
    private final int pageSize;

    // coordinate type, distance/point switches, d8h and text: the in-process service keeps points as gathered and always answers both
    public HistoryTrackRequest(long sid, long tid, long startTime, long endTime, int page, int pageSize,
                               int coord, int distance, int point, int d8h, String text) {
        super(sid, tid, startTime, endTime);
        this.page = page;
        this.pageSize = pageSize;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }
}
