// Replaces the AMap track SDK and its service (not served by any registry): a request named an unknown service, terminal or track.
package com.amap.api.track.query.model;

public class ParamErrorResponse extends BaseResponse {

    public ParamErrorResponse(String errorMsg) {
        super(PARAM_ERROR, errorMsg);
    }
}
