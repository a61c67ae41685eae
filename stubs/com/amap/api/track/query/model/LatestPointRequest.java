// Replaces the AMap track SDK and its service (not served by any registry): asks for the latest point of a terminal.
package com.amap.api.track.query.model;

public class LatestPointRequest {

    private final long sid;
    private final long tid;

    // page, coordinate type and text select nothing in the in-process service: the latest point is one point
    public LatestPointRequest(long sid, long tid, long page, int coord, String text) {
        this.sid = sid;
        this.tid = tid;
    }

    public long getSid() {
        return sid;
    }

    public long getTid() {
        return tid;
    }
}
