/*
 * Robolectric tests of the amap-map component as the host makes it. setUp starts the host, creates
 * component map1 with its map view, reads the AMap behind that view and gives the component a
 * recording map callback. Tests drive the component's zm_ methods directly or through
 * UniHost.call, then check the AMap objects, read through reflection helpers for the overlay
 * manager, the map delegate, its overlay layer and its listener manager. Screenshot and
 * move-marker tests call the SDK's listeners themselves and advance the main looper so timed work
 * runs.
 */
package com.velrotor.amap.map;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.util.SparseArray;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.GroundOverlay;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Poi;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.Polyline;
import com.amap.api.navi.model.AMapNaviLink;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviStep;
import com.amap.api.navi.model.NaviLatLng;
import com.autonavi.amap.mapcore.AbstractCameraUpdateMessage;
import com.autonavi.base.amap.api.mapcore.IAMapDelegate;
import com.velrotor.amap.map.overlay.AMapOverlayManager;
import com.velrotor.amap.map.overlay.routeoverlay.AMapRouteOverLayManager;
import com.velrotor.amap.navi.GaodeNaviModule;
import com.velrotor.amap.util.ConvertUtil;
import com.velrotor.example.UniHost;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import static com.velrotor.amap.navi.GaodeNaviModuleTest.field;
import static com.velrotor.amap.navi.GaodeNaviModuleTest.putPaths;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The amap-map component on the host's map view. xhdpi (density 2) so that dp sizes show their conversion. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class GaodeMapComponentTest {
    private UniHost host;
    private GaodeMapComponent map;
    private AMap aMap;
    /**
     * Receives every map event the component reports; tests compare its recorded results in order.
     */
    private UniHost.Callback events;

    @Before
    public void setUp() throws Exception {
        host = UniHost.start();
        map = host.component("amap-map", "map1");
        // The component's host view is a FrameLayout whose first child is the TextureMapView, and
        // the AMap under test is taken from it.
        aMap = ((TextureMapView) ((FrameLayout) map.getHostView()).getChildAt(0)).getMap();
        events = host.callback("mapCallback");
        // Setting the callback is what subscribes the component to the map's click, drag and POI
        // listeners, as mapEventsReachTheCallbackWithOverlayIds checks.
        map.zm_setMapCallback(events);
    }

    private static JSONObject json(String text) {
        return JSONObject.parseObject(text);
    }

    private AMapOverlayManager overlays() throws Exception {
        // The overlay manager is private to the component, so it is read by reflection to look
        // overlays up by the ids the page gave.
        Field field = GaodeMapComponent.class.getDeclaredField("mOverlayManager");
        field.setAccessible(true);
        return (AMapOverlayManager) field.get(map);
    }

    private IAMapDelegate delegate() throws Exception {
        // AMap keeps its delegate in a private field; the delegate gives access to the map config,
        // overlay layer and listener manager.
        Field field = AMap.class.getDeclaredField("mapDelegate");
        field.setAccessible(true);
        return (IAMapDelegate) field.get(aMap);
    }

    /** The overlays of a type on the map: its overlay layer keeps each by its id. */
    private <T> List<T> onTheMap(Class<T> type) throws Exception {
        // Rather than naming the layer's field, the first field declared as a Map is taken as the
        // id-to-overlay store, and its values are filtered to the wanted type.
        Object layer = delegate().getGlOverlayLayer();
        for (Field field : layer.getClass().getDeclaredFields()) {
            if (field.getType() == Map.class) {
                field.setAccessible(true);
                return ((Map<?, ?>) field.get(layer)).values().stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
            }
        }
        throw new AssertionError("no overlay layer");
    }

    /** What a zm_is / zm_get getter hands the page. */
    private Object read(String getter) throws Exception {
        // Getters answer through a UniJSCallback, so a fresh callback is passed and its last
        // result is what the page would receive.
        UniHost.Callback callback = host.callback(getter);
        GaodeMapComponent.class.getMethod(getter, UniJSCallback.class).invoke(map, callback);
        return callback.last();
    }

    @Test
    public void mapSettingsAndUiControlsReachTheMap() throws Exception {
        // Creating the component in setUp already handed the page onViewCreated with ref map1, so
        // it is the first recorded event.
        assertEquals("onViewCreated", host.events().get(0).type);
        assertEquals("map1", host.events().get(0).ref);

        // Going through UniHost.call checks the bridge's argument conversion too: the JSON 3
        // becomes the int parameter and selects the night map type.
        host.call(map, "zm_setMapType", JSONArray.parseArray("[3]"));
        assertEquals(AMap.MAP_TYPE_NIGHT, aMap.getMapType());
        map.zm_setTouchPoiEnable(false);
        assertFalse(aMap.isTouchPoiEnable());
        map.zm_setMyLocationEnabled(true);
        assertTrue(aMap.isMyLocationEnabled());
        // With density 2, the 2 dp stroke width becomes 4 px, and myLocationType 5 must select
        // LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER, as asserted below.
        map.zm_setMyLocationStyle(json("{interval:3000,myLocationType:5,strokeColor:'#ff0000',strokeWidth:2,"
                + "radiusFillColor:'#00ff00',anchorU:0.3,anchorV:0.7,showMyLocation:false}"));
        MyLocationStyle style = aMap.getMyLocationStyle();
        assertEquals(3000, style.getInterval());
        assertEquals(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER, style.getMyLocationType());
        assertEquals(Color.RED, style.getStrokeColor());
        assertEquals(Color.GREEN, style.getRadiusFillColor());
        assertEquals(4f, style.getStrokeWidth(), 0); // 2dp
        assertEquals(0.3f, style.getAnchorU(), 1e-6);
        assertFalse(style.isMyLocationShowing());
        // language, indoor, buildings, map text, traffic and custom style wait for the GL engine here (not seen)

        // each UI setter, through the bridge, turns its control from the default, and its getter sees it
        for (String name : Arrays.asList("ZoomControls", "Compass", "MyLocationButton", "ScaleControls",
                "IndoorSwitch", "ZoomGestures", "ScrollGestures", "RotateGestures", "TiltGestures")) {
            // Each control's current state is read and negated, so the setter must really change
            // it whatever the default; for example a control reading false is set to true through
            // the bridge and must then read true.
            boolean value = !(Boolean) read("zm_is" + name + "Enabled");
            host.call(map, "zm_set" + name + "Enabled", JSONArray.parseArray("[" + value + "]"));
            assertEquals(name, value, read("zm_is" + name + "Enabled"));
        }
        map.zm_setGestureScaleByMapCenter(true);
        assertEquals(true, read("zm_isGestureScaleByMapCenter"));
        // zm_setAllGesturesEnabled must switch on all four gesture kinds at once, checked each
        // through its own getter.
        map.zm_setAllGesturesEnabled(true);
        for (String getter : Arrays.asList("zm_isZoomGesturesEnabled", "zm_isScrollGesturesEnabled",
                "zm_isRotateGesturesEnabled", "zm_isTiltGesturesEnabled")) {
            assertEquals(getter, true, read(getter));
        }
        map.zm_setZoomPosition(1);
        assertEquals(1, read("zm_getZoomPosition"));
        map.zm_setLogoPosition(2);
        assertEquals(2, read("zm_getLogoPosition"));
    }

    @Test
    public void cameraUpdatesAreBuiltFromTheJsonInDp() throws Exception {
        UniHost.Callback animated = host.callback("animate");
        // The 100 ms animation reports through the callback; idling the main looper for one second
        // lets it finish so the last result is an onFinish event.
        map.zm_animateCamera(json("{type:'zoomTo',zoom:12}"), 100, animated);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("onFinish", animated.lastJson().getString("type"));

        // The limit bounds must reach the map config unchanged, as raw latitudes and longitudes.
        map.zm_setMapStatusLimits(json("{southwest:{latitude:30,longitude:120},northeast:{latitude:31,longitude:121}}"));
        LatLngBounds limits = delegate().getMapConfig().getLimitLatLngBounds();
        assertEquals(new LatLng(30, 120), limits.southwest);
        assertEquals(new LatLng(31, 121), limits.northeast);

        String bounds = "bounds:{southwest:{latitude:30,longitude:120},northeast:{latitude:31,longitude:121}}";
        // Paddings are in dp: at density 2, left 1, right 2, top 3, bottom 4 become 2, 4, 6 and 8
        // px.
        AbstractCameraUpdateMessage rect = message("{type:'newLatLngBoundsRect'," + bounds
                + ",paddingLeft:1,paddingRight:2,paddingTop:3,paddingBottom:4}");
        assertEquals(new LatLng(31, 121), rect.bounds.northeast);
        assertEquals(Arrays.asList(2, 4, 6, 8), Arrays.asList(rect.paddingLeft, rect.paddingRight, rect.paddingTop, rect.paddingBottom));
        // Giving width and height switches the update to newLatLngBoundsWithSize, and all sizes
        // double: 100 by 50 with padding 5 becomes 200, 100 and 10; without them the plain
        // newLatLngBounds type is chosen.
        AbstractCameraUpdateMessage sized = message("{type:'newLatLngBounds'," + bounds + ",width:100,height:50,padding:5}");
        assertEquals(AbstractCameraUpdateMessage.Type.newLatLngBoundsWithSize, sized.nowType);
        assertEquals(Arrays.asList(200, 100, 10), Arrays.asList(sized.width, sized.height, sized.paddingLeft));
        assertEquals(AbstractCameraUpdateMessage.Type.newLatLngBounds, message("{type:'newLatLngBounds'," + bounds + "}").nowType);

        // A full camera position keeps zoom, tilt and bearing as given (15, 30, 90), unlike pixel
        // values, which are not in dp.
        CameraPosition position = message("{type:'newCameraPosition',cameraPosition:{target:{latitude:30.5,"
                + "longitude:120.5},zoom:15,tilt:30,bearing:90}}").cameraPosition;
        assertEquals(new LatLng(30.5, 120.5), position.target);
        assertEquals(Arrays.asList(15f, 30f, 90f), Arrays.asList(position.zoom, position.tilt, position.bearing));
        CameraPosition zoomed = message("{type:'newLatLngZoom',latLng:{latitude:30.5,longitude:120.5},zoom:11}").cameraPosition;
        assertEquals(new LatLng(30.5, 120.5), zoomed.target);
        assertEquals(11f, zoomed.zoom, 0);

        // Scroll offsets are dp too: 10 and -5 become 20 and -10 px.
        AbstractCameraUpdateMessage scroll = message("{type:'scrollBy',xPixel:10,yPixel:-5}");
        assertEquals(Arrays.asList(20f, -10f), Arrays.asList(scroll.xPixel, scroll.yPixel));
        // The zoom focus point doubles from (10, 20) to (20, 40), while the amount stays 2;
        // without a focus the focus is null.
        AbstractCameraUpdateMessage zoomBy = message("{type:'zoomBy',amount:2,focus:{x:10,y:20}}");
        assertEquals(2f, zoomBy.amount, 0);
        assertEquals(new Point(20, 40), zoomBy.focus);
        assertNull(message("{type:'zoomBy',amount:-1}").focus);
        assertEquals(45f, message("{type:'changeBearing',bearing:45}").bearing, 0);
        // The type name is still matched when written in upper case here, and a zoom-out is a zoom
        // step of -1.
        assertEquals(-1f, message("{type:'ZOOMOUT'}").amount, 0);
        // An unknown type, a type missing its required latLng, and bounds lacking a northeast
        // corner each give null instead of an update.
        assertNull(GaodeMapConverter.convertToCameraUpdate(json("{type:'flyTo'}")));
        assertNull(GaodeMapConverter.convertToCameraUpdate(json("{type:'newLatLng'}")));
        assertNull(GaodeMapConverter.convertToLatLngBounds(json("{southwest:{latitude:30,longitude:120}}")));
    }

    private static AbstractCameraUpdateMessage message(String update) {
        // The camera update's factory delegate holds the parsed message, whose fields the
        // assertions read.
        return GaodeMapConverter.convertToCameraUpdate(json(update)).getCameraUpdateFactoryDelegate();
    }

    /** The listeners of a kind that the map holds: AMap keeps them in its listener manager by class. */
    private List<?> listeners(Class<?> kind) throws Exception {
        // The delegate's listener manager is found by its field type, since the field itself is
        // not named here.
        Object delegate = delegate();
        Class<?> manager = Class.forName("com.amap.api.col.3nl.r"); // AmapDelegateListenerManager
        for (Field f : delegate.getClass().getDeclaredFields()) {
            if (f.getType() == manager) {
                f.setAccessible(true);
                // The manager's lookup is called with the listener interface's hashCode as key,
                // returning the listeners held for that kind.
                return (List<?>) manager.getMethod("a", int.class).invoke(f.get(delegate), kind.hashCode());
            }
        }
        throw new AssertionError("no listener manager");
    }

    /** The listener the plug-in last gave AMap.getMapScreenShot. */
    private AMap.OnMapScreenShotListener screenShotListener() throws Exception {
        List<?> listeners = listeners(AMap.OnMapScreenShotListener.class);
        // Earlier requests in the same test may still be listed, so the newest listener is the one
        // that answers the current request.
        return (AMap.OnMapScreenShotListener) listeners.get(listeners.size() - 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotsHandThePageTheImageOrTheSavedFile() throws Exception {
        Bitmap shot = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);

        UniHost.Callback image = host.callback("screenShot");
        map.zm_getMapScreenShot(image);
        // The test plays the SDK: it hands the 40 by 20 blue shot to the component's listener with
        // status 1, and the page must get that status and the bitmap encoded as a string that
        // decodes back to 40 by 20.
        screenShotListener().onMapScreenShot(shot, 1);
        assertEquals(1, image.lastJson().getIntValue("status"));
        Bitmap handed = ConvertUtil.convertToBitmap(image.lastJson().getString("bitmap"));
        assertEquals(40, handed.getWidth());
        assertEquals(20, handed.getHeight());

        File dir = java.nio.file.Files.createTempDirectory("shots").toFile();
        String path = new File(dir, "shot.jpg").getAbsolutePath();
        UniHost.Callback saved = host.callback("screenShotWithFile");
        map.zm_getMapScreenShotWithFile(path, saved);
        // With a file path, the shot is written there and the page gets the path; the JPEG is read
        // back to check its size.
        screenShotListener().onMapScreenShot(shot, 1);
        assertEquals(path, saved.lastJson().getString("path"));
        assertSize(path, 40, 20);

        String scaledPath = new File(dir, "snap.jpg").getAbsolutePath();
        UniHost.Callback snapshot = host.callback("takeSnapshot");
        // Width 10 and height 5 scale the 40 by 20 shot down, and status 0 from the listener
        // reaches the page unchanged.
        map.zm_takeSnapshot(json("{width:10,height:5,quality:50}").fluentPut("path", scaledPath), snapshot);
        screenShotListener().onMapScreenShot(shot, 0);
        assertEquals(scaledPath, snapshot.lastJson().getString("path"));
        assertEquals(0, snapshot.lastJson().getIntValue("status"));
        assertSize(scaledPath, 10, 5);

        // at the shot's own size: the map's (immutable) image is saved as it is, and stays usable
        Bitmap mapImage = shot.copy(Bitmap.Config.ARGB_8888, false);
        // The requested size equals the shot's, so no scaling is needed; the immutable copy must
        // still not be recycled afterwards.
        map.zm_takeSnapshot(json("{width:40,height:20}").fluentPut("path", scaledPath), snapshot);
        screenShotListener().onMapScreenShot(mapImage, 0);
        assertSize(scaledPath, 40, 20);
        assertFalse(mapImage.isRecycled());

        // Null options choose the defaults: map_snapshot.jpeg in the activity's external cache
        // directory, at the shot's full 40 by 20 size.
        map.zm_takeSnapshot(null, snapshot); // default: the app's external cache, full size
        screenShotListener().onMapScreenShot(shot, 1);
        String defaultPath = snapshot.lastJson().getString("path");
        assertEquals(new File(host.activity().getExternalCacheDir(), "map_snapshot.jpeg").getAbsolutePath(), defaultPath);
        assertSize(defaultPath, 40, 20);
    }

    private static void assertSize(String jpeg, int width, int height) throws Exception {
        BufferedImage image = ImageIO.read(new File(jpeg));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }

    @Test
    public void mapEventsReachTheCallbackWithOverlayIds() throws Exception {
        // setting the callback (setUp) joins the map's listeners: the SDK hands the taps to the component
        for (Class<?> kind : Arrays.asList(AMap.OnMapClickListener.class, AMap.OnPOIClickListener.class, AMap.OnMapLongClickListener.class,
                AMap.OnMarkerClickListener.class, AMap.OnMarkerDragListener.class, AMap.OnPolylineClickListener.class)) {
            // The component itself must be registered as each of these listener kinds on the map.
            assertTrue(kind.getSimpleName(), listeners(kind).contains(map));
        }
        UniHost.Callback added = host.callback("added");
        map.zm_addMarker(json("{markerId:'m1',position:{latitude:30,longitude:120},draggable:true}"), added);
        map.zm_addPolyline(json("{polylineId:'p1',points:[{latitude:30,longitude:120},{latitude:31,longitude:121}]}"), added);
        Marker marker = overlays().getMarker("m1");
        Polyline polyline = overlays().getPolyline("p1");

        // the SDK's listener calls
        map.onMapClick(new LatLng(30.1, 120.2));
        map.onMapLongClick(new LatLng(30.3, 120.4));
        map.onPOIClick(new Poi("西湖", new LatLng(30.25, 120.14), "B0FFF"));
        // A click on a marker the plug-in added is consumed, so the method returns true.
        assertTrue(map.onMarkerClick(marker));
        map.onMarkerDragStart(marker);
        map.onMarkerDrag(marker);
        map.onMarkerDragEnd(marker);
        map.onPolylineClick(polyline);
        List<Object> all = events.all();
        assertEquals(8, all.size());
        JSONObject click = (JSONObject) all.get(0);
        assertEquals("onMapClick", click.getString("type"));
        assertEquals(120.2, click.getJSONObject("data").getDoubleValue("longitude"), 1e-9);
        assertEquals("onMapLongClick", ((JSONObject) all.get(1)).getString("type"));
        assertEquals(30.3, ((JSONObject) all.get(1)).getJSONObject("data").getDoubleValue("latitude"), 1e-9);
        JSONObject poi = (JSONObject) all.get(2);
        assertEquals("onPOIClick", poi.getString("type"));
        assertEquals("B0FFF", poi.getJSONObject("data").getString("poiId"));
        assertEquals("西湖", poi.getJSONObject("data").getString("name"));
        String[] types = {"onMarkerClick", "onMarkerDragStart", "onMarkerDrag", "onMarkerDragEnd", "onPolylineClick"};
        for (int i = 0; i < types.length; i++) {
            JSONObject event = (JSONObject) all.get(3 + i);
            assertEquals(types[i], event.getString("type"));
            // Marker events carry the marker's id m1 and the polyline event the id p1, as the data
            // value itself.
            assertEquals(i < 4 ? "m1" : "p1", event.getString("data"));
        }

        // overlays the plug-in did not add are left to the SDK
        Marker foreign = aMap.addMarker(new MarkerOptions().position(new LatLng(30, 120)));
        // A marker added straight through AMap has no id in the plug-in, so its click is not
        // consumed and neither it nor the click on the removed polyline adds an event: the count
        // stays eight.
        assertFalse(map.onMarkerClick(foreign));
        map.onMarkerDragEnd(foreign);
        map.zm_removePolyline("p1");
        map.onPolylineClick(polyline);
        assertEquals(8, events.all().size());
    }

    @Test
    public void markersAddUpdateAndRemoveWithImageAndCustomViewIcons() throws Exception {
        Bitmap red = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        String image = ConvertUtil.convertPNGBitmap(red);

        UniHost.Callback added = host.callback("addMarker");
        // The icons array holds a hue entry and an image entry, giving the marker two icons; with
        // no markerId given the callback receives a generated id.
        map.zm_addMarker(json("{position:{latitude:30.27,longitude:120.15},title:'A',anchorU:0.5,anchorV:1}")
                .fluentPut("icons", JSONArray.parseArray("[{hue:120}]").fluentAdd(new JSONObject().fluentPut("image", image))), added);
        String generated = (String) added.last();
        // The generated id is checked only as 32 lower-case hex characters.
        assertTrue(generated, generated.matches("[0-9a-f]{32}"));
        Marker animated = overlays().getMarker(generated);
        assertEquals(new LatLng(30.27, 120.15), animated.getPosition());
        assertEquals(2, animated.getIcons().size());
        assertEquals(1f, animated.getAnchorV(), 0);

        // a custom view (a layer holding a text and images, one from a file through Glide) becomes the icon at its dp size
        File png = File.createTempFile("icon", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        // The layer is 60 by 20 dp, so its rendered icon must be 120 by 40 px at density 2; the
        // image from a file path is loaded through Glide.
        map.zm_addMarker(json("{markerId:'custom',position:{latitude:30,longitude:120},custom:{id:'root',type:'layer',"
                + "width:60,height:20,backgroundColor:'#ffffff',views:[{id:'t',type:'text',text:'Hi'},"
                + "{id:'img',type:'image',width:20,height:20,image:'" + image + "'},"
                + "{id:'url',type:'image',width:20,height:20,src:'" + png.getAbsolutePath() + "'}]}}"), added);
        assertEquals("custom", added.last());
        Marker custom = overlays().getMarker("custom");
        assertEquals(120, custom.getOptions().getIcon().getWidth());
        assertEquals(40, custom.getOptions().getIcon().getHeight());

        // One update changes position, title, rotation, alpha, dragging, z-index and visibility;
        // the new 30 by 30 dp custom layer gives a 60 px wide icon.
        map.updateMarker(json("{markerId:'custom',position:{latitude:31,longitude:121},title:'B',rotateAngle:30,"
                + "alpha:0.5,draggable:true,zIndex:7,visible:false,custom:{id:'root',type:'layer',width:30,height:30}}"));
        assertEquals(new LatLng(31, 121), custom.getPosition());
        assertEquals("B", custom.getTitle());
        assertEquals(30f, custom.getRotateAngle(), 1e-3);
        assertEquals(0.5f, custom.getAlpha(), 0);
        assertTrue(custom.isDraggable());
        assertEquals(7f, custom.getZIndex(), 0);
        assertFalse(custom.isVisible());
        assertEquals(60, custom.getOptions().getIcon().getWidth());

        // a marker added under an id in use takes the place of the old one and its moving marker
        map.zm_addMoveMarker("custom");
        // Adding under an id already in use removes the old marker and its moving-marker entry,
        // then stores the new marker under that id.
        map.zm_addMarker(json("{markerId:'custom',position:{latitude:32,longitude:122},title:'B'}"), added);
        assertTrue(custom.isRemoved());
        assertFalse(overlays().hasMoveMarker("custom"));
        custom = overlays().getMarker("custom");
        assertEquals(new LatLng(32, 122), custom.getPosition());

        map.zm_removeMarker("custom");
        assertTrue(custom.isRemoved());
        assertNull(overlays().getMarker("custom"));
        // The marker is gone from the manager, so the update finds nothing and the removed object
        // keeps title B.
        map.updateMarker(json("{markerId:'custom',title:'C'}")); // gone: no effect
        assertEquals("B", custom.getTitle());

        // The marker with the generated id is still on the map here, and removing all must remove
        // it too.
        map.zm_removeAllMarkers();
        assertTrue(animated.isRemoved());
        assertNull(overlays().getMarker(generated));
    }

    @Test
    public void polylinesCirclesPolygonsAndGroundOverlaysByTheirIds() throws Exception {
        UniHost.Callback added = host.callback("added");
        // Width 5 dp is stored as 10 px; updates convert the same way, so width 6 becomes 12.
        map.zm_addPolyline(json("{polylineId:'p1',points:[{latitude:30,longitude:120},{latitude:31,longitude:121}],"
                + "color:'#00ff00',width:5,dottedLine:true,zIndex:3}"), added);
        assertEquals("p1", added.last());
        Polyline polyline = overlays().getPolyline("p1");
        assertEquals(Arrays.asList(new LatLng(30, 120), new LatLng(31, 121)), polyline.getPoints());
        assertEquals(Color.GREEN, polyline.getColor());
        assertEquals(10f, polyline.getWidth(), 0); // 5dp
        assertTrue(polyline.isDottedLine());
        map.zm_updatePolyline(json("{polylineId:'p1',points:[{latitude:32,longitude:122},{latitude:33,longitude:123}],"
                + "color:'#ff0000',width:6,visible:false}"));
        assertEquals(new LatLng(33, 123), polyline.getPoints().get(1));
        assertEquals(Color.RED, polyline.getColor());
        assertEquals(12f, polyline.getWidth(), 0); // 6dp, as when added
        assertFalse(polyline.isVisible());
        // A polyline with no id and no points is still added, under a generated id, and
        // zm_removeAllPolylines must remove it as well.
        map.zm_addPolyline(json("{points:[]}"), added);
        assertNotNull(overlays().getPolyline((String) added.last()));
        map.zm_removePolyline("p1");
        assertNull(overlays().getPolyline("p1"));
        map.zm_removeAllPolylines();
        assertNull(overlays().getPolyline((String) added.last()));

        // The stroke width of 2 dp becomes 4 px, while the radius of 150.5 stays in metres.
        map.zm_addCircle(json("{circleId:'c1',center:{latitude:30,longitude:120},radius:150.5,fillColor:'#0000ff',"
                + "strokeColor:'#ff0000',strokeWidth:2}"), added);
        assertEquals("c1", added.last());
        Circle circle = overlays().getCircle("c1");
        assertEquals(new LatLng(30, 120), circle.getCenter());
        assertEquals(150.5, circle.getRadius(), 0);
        assertEquals(Color.BLUE, circle.getFillColor());
        assertEquals(4f, circle.getStrokeWidth(), 0);
        // 0.001 degree of latitude is about 111 m north of the centre, inside the 150.5 m radius.
        assertTrue(circle.contains(new LatLng(30.001, 120)));
        map.zm_addCircle(json("{circleId:'c2',center:{latitude:30,longitude:120},radius:1}"), added);
        map.zm_removeCircle("c1");
        assertNull(overlays().getCircle("c1"));
        assertNotNull(overlays().getCircle("c2"));
        map.zm_removeAllCircles();
        assertNull(overlays().getCircle("c2"));

        // The polygon keeps all three points, and its 1 dp stroke becomes 2 px.
        map.zm_addPolygon(json("{polygonId:'g1',points:[{latitude:30,longitude:120},{latitude:30,longitude:121},"
                + "{latitude:31,longitude:121}],fillColor:'#00ff00',strokeWidth:1}"), added);
        assertEquals("g1", added.last());
        Polygon polygon = overlays().getPolygon("g1");
        assertEquals(3, polygon.getPoints().size());
        assertEquals(Color.GREEN, polygon.getFillColor());
        assertEquals(2f, polygon.getStrokeWidth(), 0);
        map.zm_removePolygon("g1");
        assertNull(overlays().getPolygon("g1"));
    }

    @Test
    public void groundOverlaysGoThroughTheHostMap() throws Exception {
        File png = File.createTempFile("ground", ".png");
        png.deleteOnExit();
        // The overlay image is a 20 by 10 PNG written to a temporary file and passed as src.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB), "png", png);
        UniHost.Callback result = host.callback("ground");
        JSONObject overlay = json("{id:'g1',bounds:{southwest:{latitude:30,longitude:120},northeast:{latitude:31,"
                + "longitude:121}},opacity:0.8}").fluentPut("src", png.getAbsolutePath());
        // Opacity is stored as transparency, one minus it: 0.8 gives 0.2, and the update to 0.4
        // gives 0.6.
        map.zm_addGroundOverlay(overlay, result);
        assertEquals(json("{result:true,id:'g1'}"), result.lastJson());
        // The plug-in keeps no handle for ground overlays here, so the one on the map is read from
        // the map's overlay layer.
        GroundOverlay ground = onTheMap(GroundOverlay.class).get(0);
        assertEquals(new LatLng(31, 121), ground.getBounds().northeast);
        assertEquals(0.2f, ground.getTransparency(), 1e-6);
        map.zm_updateGroundOverlay(json("{id:'g1',opacity:0.4}"), result);
        assertEquals(json("{result:true,id:'g1'}"), result.lastJson());
        assertEquals(0.6f, ground.getTransparency(), 1e-6);
    }

    @Test
    public void routeOverlaysOfTheCalculatedPathsAreAddedChangedSelectedAndRemoved() throws Exception {
        GaodeNaviModule navi = host.module("AMap-Navi");
        // Privacy consent is shown and agreed on the navigation module first, before it or the
        // map's route overlays use the navigation SDK.
        navi.updatePrivacyShow(true, true);
        navi.updatePrivacyAgree(true);
        // paths 12 and 13, ending at 120.12 and 120.13, where AMapNavi keeps them (see GaodeNaviPathModuleTest)
        Map<Integer, AMapNaviPath> paths = new HashMap<>();
        for (int id : new int[]{12, 13}) {
            AMapNaviLink link = new AMapNaviLink();
            // Each path is one straight link from (30, 120) to (30.1, 120 + id/100), so path 12
            // ends at longitude 120.12 and path 13 at 120.13, letting each line be told apart by
            // its end.
            link.setCoords(Arrays.asList(new NaviLatLng(30, 120), new NaviLatLng(30.1, 120 + id / 100.0)));
            AMapNaviStep step = new AMapNaviStep();
            step.setCoords(link.getCoords());
            step.setLinks(Collections.singletonList(link));
            AMapNaviPath path = new AMapNaviPath();
            field(path, "mSteps", Collections.singletonList(step));
            field(path, "list", link.getCoords());
            paths.put(id, path);
        }
        // putPaths places both paths where the component's route overlays will read them;
        // zm_addAllRouteOverlays then draws one polyline for each.
        putPaths(host.activity(), paths);

        map.zm_addAllRouteOverlays(null);
        Map<Double, Polyline> lines = new HashMap<>(); // by the longitude they end at
        for (Polyline line : onTheMap(Polyline.class)) {
            assertEquals(new LatLng(30, 120), line.getPoints().get(0));
            lines.put(line.getPoints().get(1).longitude, line);
        }
        Polyline route12 = lines.get(120.12), route13 = lines.get(120.13);
        assertEquals(2, lines.size());
        // Only route 12 changes: transparency 0.5 and z-index 2, while route 13 keeps transparency
        // 1 and z-index 0.
        map.zm_updateRouteOverLay(json("{routeId:12,transparency:0.5,zindex:2}"));
        assertEquals(Arrays.asList(0.5f, 2f, 1f, 0f), Arrays.asList(route12.getOptions().getTransparency(), route12.getZIndex(),
                route13.getOptions().getTransparency(), route13.getZIndex()));
        map.zm_selectRouteOverlay(13);
        // Selecting 13 lowers the other to z-index -1 and puts 13 at 0, overriding the z-index 2
        // set just before.
        assertEquals(Arrays.asList(-1f, 0f), Arrays.asList(route12.getZIndex(), route13.getZIndex())); // the selected one on top
        // one removed leaves the map and the manager, so that later selections and removals don't reach it
        AMapRouteOverLayManager manager = (AMapRouteOverLayManager) field(map, "mRouteOverLayManager");
        // Removing through the manager itself must take the line off the map and the entry out of
        // its SparseArray, so only one entry remains.
        manager.removeRouteOverLay(12);
        assertEquals(Collections.singletonList(route13), onTheMap(Polyline.class));
        assertEquals(1, ((SparseArray<?>) field(manager, "mRouteOverlays")).size());
        map.zm_removeAllRouteOverlays();
        assertTrue(onTheMap(Polyline.class).isEmpty());
        // The navigation module is destroyed last, once the route overlays are removed.
        navi.destroy();
    }

    private static void idle(long millis) {
        // Advances the main looper by the given time, running the moving-marker steps posted in
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static JSONObject step(String markerId, int index) {
        // The event a moving marker reports when it reaches the path point at index.
        return json("{type:'onMoveMarkerStep'}").fluentPut("data", new JSONObject().fluentPut("markerId", markerId).fluentPut("index", index));
    }

    @Test
    public void moveMarkerWalksThePathDrawingItsTrailAndReportingEachPoint() throws Exception {
        UniHost.Callback added = host.callback("added");
        map.zm_addMarker(json("{markerId:'car',position:{latitude:30,longitude:120}}"), added);
        map.zm_addPolyline(json("{polylineId:'trail'}"), added);
        map.zm_addPolyline(json("{polylineId:'follow'}"), added);
        Marker car = overlays().getMarker("car");
        Polyline trail = overlays().getPolyline("trail");
        Polyline follow = overlays().getPolyline("follow");

        map.zm_addMoveMarker("car");
        map.zm_addMovePolyline("car", "trail");
        map.zm_addFollowPolyline("car", "follow");
        // The unknown id is skipped; the follow line gets the given point as its start and the
        // car's current position as its end.
        map.zm_setFollowPoints(Arrays.asList("car", "unknown"), json("{latitude:29.9,longitude:120}"));
        assertEquals(Arrays.asList(new LatLng(29.9, 120), new LatLng(30, 120)), follow.getPoints());

        // north 0.001°, then east 0.001°, in one second
        map.zm_setMoveMarkerPoints("car", JSONArray.parseArray("[{latitude:30,longitude:120},{latitude:30.001,longitude:120},"
                + "{latitude:30.001,longitude:120.001}]"), 1);
        map.zm_startMoveMarker("car");
        // 160 ms in, the car must still be on the first, northward leg, strictly between the two
        // latitudes, with rotation 0.
        idle(5 * 32);
        LatLng now = car.getPosition();
        assertTrue(now.toString(), now.latitude > 30.0001 && now.latitude < 30.0009);
        assertEquals(120, now.longitude, 0);
        assertEquals(0f, car.getRotateAngle(), 0); // heading north
        // The trail's last point and the follow line's end both track the car's current position.
        assertEquals(now, trail.getPoints().get(trail.getPoints().size() - 1));
        assertEquals(Arrays.asList(new LatLng(29.9, 120), now), follow.getPoints());
        // No path point beyond the start has been reached yet, so no step event has been reported.
        assertTrue(events.all().isEmpty());

        // Two seconds is well past the one-second walk, so the car sits on the last point, turned
        // to -90 for east, and steps 1 and 2 were each reported once.
        idle(2000);
        assertEquals(new LatLng(30.001, 120.001), car.getPosition());
        assertEquals(-90f, car.getRotateAngle(), 1e-3); // heading east
        assertEquals(new LatLng(30, 120), trail.getPoints().get(0));
        assertEquals(new LatLng(30.001, 120.001), trail.getPoints().get(trail.getPoints().size() - 1));
        assertEquals(new LatLng(30.001, 120.001), follow.getPoints().get(1));
        assertEquals(Arrays.asList(step("car", 1), step("car", 2)), events.all());
    }

    @Test
    public void moveMarkerProgressStopRotationAndSinglePoint() throws Exception {
        map.zm_addMarker(json("{markerId:'bus',position:{latitude:30,longitude:120}}"), null);
        Marker bus = overlays().getMarker("bus");
        map.zm_addMoveMarker("bus");
        map.zm_enableMoveMarkerRotate("bus", false);
        // east 0.001° at 100 millionths of a degree a step, started half way
        map.zm_setMoveMarkerPathPoints("bus", JSONArray.parseArray("[{latitude:30,longitude:120},{latitude:30,longitude:120.001}]"), 100);
        // Progress 50 starts the walk half way, so the first step puts the bus near longitude
        // 120.0005; with rotation off it keeps angle 0.
        map.zm_setMoveMarkerProgress("bus", 50);
        map.zm_startMoveMarker("bus");
        idle(0);
        assertEquals(120.0005, bus.getPosition().longitude, 0.00006);
        assertEquals(0f, bus.getRotateAngle(), 0); // not turned east

        idle(32);
        map.zm_stopMoveMarker("bus");
        LatLng stopped = bus.getPosition();
        // Once stopped, a further second of idling must leave the position exactly as it was.
        idle(1000);
        assertEquals(stopped, bus.getPosition());
        map.zm_startMoveMarker("bus"); // goes on from there
        idle(1000);
        assertEquals(new LatLng(30, 120.001), bus.getPosition());
        // Only point 1, the end of the two-point path, was reached, so one step event.
        assertEquals(Arrays.asList(step("bus", 1)), events.all());

        map.zm_setMoveMarkerPoint("bus", json("{latitude:30.001,longitude:120.001}"), 1); // from where it is
        map.zm_startMoveMarker("bus");
        idle(0);
        // A single target point starts from the current position, so right after starting the bus
        // is still where it was.
        assertEquals(new LatLng(30, 120.001), bus.getPosition());
        idle(2000);
        assertEquals(new LatLng(30.001, 120.001), bus.getPosition());
        // Reaching the new point adds the second step event.
        assertEquals(2, events.all().size());

        // removing the marker stops its move
        map.zm_setMoveMarkerPoint("bus", json("{latitude:30,longitude:120}"), 1);
        map.zm_startMoveMarker("bus");
        idle(100);
        map.zm_removeMarker("bus");
        idle(2000);
        // The removed bus got no further step, and its latitude shows it stopped partway before
        // reaching 30.
        assertTrue(bus.isRemoved());
        assertEquals(2, events.all().size());
        assertTrue(bus.getPosition().latitude > 30);
    }
}
