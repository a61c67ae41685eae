// Replaces the AMap track SDK and its service (not served by any registry): custom attributes asked for each gathered point.
package com.amap.api.track;

import java.util.Map;

public interface OnCustomAttributeListener {

    Map<String, String> onTrackAttributeCallback();
}
