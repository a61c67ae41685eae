// Replaces the AMap track SDK and its service (not served by any registry): asks the service for a new terminal.
package com.amap.api.track.query.model;

public class AddTerminalRequest {

    private final String name;
    private final long sid;

    public AddTerminalRequest(String name, long sid) {
        this.name = name;
        this.sid = sid;
    }

    public String getName() {
        return name;
    }

    public long getSid() {
        return sid;
    }
}
