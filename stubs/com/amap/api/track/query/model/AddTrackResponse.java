// Replaces the AMap track SDK and its service (not served by any registry): the track the service created.
package com.amap.api.track.query.model;

public class AddTrackResponse extends BaseResponse {

    private final long trid;

    public AddTrackResponse(long trid) {
        super(SUCCESS, "success");
        this.trid = trid;
    }

    public long getTrid() {
        return trid;
    }
}
