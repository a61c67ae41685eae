// Replaces the AMap track SDK and its service (not served by any registry): what every answer of the service carries.
package com.amap.api.track.query.model;

public class BaseResponse {

    public static final int SUCCESS = 10000;
    public static final int PARAM_ERROR = 20000;

    private final int errorCode;
    private final String errorMsg;

    public BaseResponse(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }
}
