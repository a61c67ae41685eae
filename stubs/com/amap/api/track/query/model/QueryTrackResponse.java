// Replaces the AMap track SDK and its service (not served by any registry): the tracks of a terminal in a time range.
package com.amap.api.track.query.model;

import java.util.List;

public class QueryTrackResponse extends BaseResponse {

    private final int count;
    private final List<Track> tracks;

    // count covers the whole range, tracks are the asked page
    public QueryTrackResponse(int count, List<Track> tracks) {
        super(SUCCESS, "success");
        this.count = count;
        this.tracks = tracks;
    }

    public int getCount() {
        return count;
    }

    public List<Track> getTracks() {
        return tracks;
    }
}
