// Replaces the AMap track SDK and its service (not served by any registry): looks a terminal up by its name.
package com.amap.api.track.query.model;

public class QueryTerminalRequest {

    private final long sid;
    private final String name;

    public QueryTerminalRequest(long sid, String name) {
        this.sid = sid;
        this.name = name;
    }

    public long getSid() {
        return sid;
    }

    public String getName() {
        return name;
    }
}
