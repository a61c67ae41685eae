// Replaces the AMap track SDK and its service (not served by any registry): the terminal found by its name.
package com.amap.api.track.query.model;

public class QueryTerminalResponse extends BaseResponse {

    private final long tid;

    // tid 0 when the service has no terminal of that name
    public QueryTerminalResponse(long tid) {
        super(SUCCESS, "success");
        this.tid = tid;
    }

    public long getTid() {
        return tid;
    }

    public boolean isTerminalExist() {
        return tid > 0;
    }
}
