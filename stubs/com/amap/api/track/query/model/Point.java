// Replaces the AMap track SDK and its service (not served by any registry): a gathered point.
package com.amap.api.track.query.model;

import android.location.Location;

import java.util.Map;

public class Point {

    private final double lat;
    private final double lng;
    private final long time;
    private final float accuracy;
    private final float speed;
    private final float direction;
    private final double height;
    private final Map<String, String> props;

    public Point(Location location, Map<String, String> props) {
        lat = location.getLatitude();
        lng = location.getLongitude();
        time = location.getTime();
        accuracy = location.getAccuracy();
        speed = location.getSpeed();
        direction = location.getBearing();
        height = location.getAltitude();
        this.props = props;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public long getTime() {
        return time;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public float getSpeed() {
        return speed;
    }

    public float getDirection() {
        return direction;
    }

    public double getHeight() {
        return height;
    }

    public Map<String, String> getProps() {
        return props;
    }
}
