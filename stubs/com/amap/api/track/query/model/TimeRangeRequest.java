// Replaces the AMap track SDK and its service (not served by any registry): what the queries of a terminal in a time range share.
package com.amap.api.track.query.model;

public abstract class TimeRangeRequest {

    private final long sid;
    private final long tid;
    private final long startTime;
    private final long endTime;

    TimeRangeRequest(long sid, long tid, long startTime, long endTime) {
        this.sid = sid;
        this.tid = tid;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getSid() {
        return sid;
    }

    public long getTid() {
        return tid;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
