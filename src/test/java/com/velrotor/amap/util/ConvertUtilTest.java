/*
 * Checks ConvertUtil's bitmap work and its use for marker icons on the map component, with native
 * graphics so images really encode and decode. An image is loaded through the component into a
 * JPEG data URI, then used as a marker icon whose size is given in dp and scaled by screen
 * density. Separate tests cover base64 round trips with and without the data-URI prefix, null
 * results for null or unreadable input, and the sizes and pixels of scaled, rotated and
 * round-cornered bitmaps.
 */
package com.velrotor.amap.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.Marker;
import com.velrotor.amap.map.GaodeMapComponent;
import com.velrotor.amap.map.overlay.AMapOverlayManager;
import com.velrotor.example.UniHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * NATIVE graphics mode makes Robolectric decode and draw real pixels, which the size and colour
 * checks below rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConvertUtilTest {

    @Test
    public void markerIconFromLoadedImageHasRequestedSize() throws Exception {
        // A 20×10 ARGB PNG is written to a temporary file for the component to load.
        File png = File.createTempFile("icon", ".png");
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB), "png", png);
        UniHost host = UniHost.start();
        GaodeMapComponent map = host.component("amap-map", "map1");
        UniHost.Callback loaded = host.callback("loadImage");
        map.loadImage(png.getAbsolutePath(), loaded);
        // The load answers asynchronously: up to 100 rounds of 50 ms, about 5 seconds, idling the
        // main looper so a callback posted there can run.
        for (int i = 0; i < 100 && loaded.last() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String image = (String) loaded.last();
        // The loaded image comes back as a JPEG data URI even though the file is a PNG.
        assertTrue(image.startsWith("data:image/jpeg;base64,"));

        // Icon sizes are in dp, so the expected pixels scale by density, truncated by the int
        // cast: at density 2, 40×30 becomes 80×60.
        float density = host.activity().getResources().getDisplayMetrics().density;
        UniHost.Callback added = host.callback("addMarker");
        JSONObject marker = JSONObject.parseObject("{markerId:'m1',position:{latitude:30.27,longitude:120.15}}");
        marker.put("icon", new JSONObject().fluentPut("image", image).fluentPut("imageWidth", 40).fluentPut("imageHeight", 30));
        map.zm_addMarker(marker, added);
        assertEquals("m1", added.last());
        // The icon is read from the marker's options held by the component's overlay manager.
        BitmapDescriptor icon = marker(map, "m1").getOptions().getIcon();
        assertEquals((int) (40 * density), icon.getWidth());
        assertEquals((int) (30 * density), icon.getHeight());

        // an unreadable image leaves the marker with the default icon, no crash
        map.zm_addMarker(JSONObject.parseObject("{markerId:'m2',position:{latitude:30.27,longitude:120.15},"
                + "icon:{image:'data:image/png;base64,bm90IGFuIGltYWdl',imageWidth:40,imageHeight:30}}"), added);
        assertEquals("m2", added.last());
        assertNotNull(marker(map, "m2"));
    }

    @Test
    public void base64RoundTripWithAndWithoutPrefix() {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);

        // convertBitmap encodes JPEG with a prefix, and decoding keeps the 20×10 size.
        String jpeg = ConvertUtil.convertBitmap(bitmap);
        assertTrue(jpeg.startsWith("data:image/jpeg;base64,"));
        Bitmap fromJpeg = ConvertUtil.convertToBitmap(jpeg);
        assertEquals(20, fromJpeg.getWidth());
        assertEquals(10, fromJpeg.getHeight());

        String png = ConvertUtil.convertPNGBitmap(bitmap);
        assertTrue(png.startsWith("data:image/png;base64,"));
        // Only the base64 after the first comma is passed, so convertToBitmap must also accept
        // input without the data-URI prefix.
        Bitmap bare = ConvertUtil.convertToBitmap(png.substring(png.indexOf(',') + 1));
        assertEquals(20, bare.getWidth());
        assertEquals(Color.RED, bare.getPixel(5, 5)); // PNG is lossless
    }

    @Test
    public void missingOrUnreadableGivesNull() {
        // Each helper gives null, not an exception, for a null bitmap, an empty or non-base64
        // string, or data that is not an image.
        assertNull(ConvertUtil.convertToBitmap(null));
        assertNull(ConvertUtil.convertToBitmap(""));
        assertNull(ConvertUtil.convertToBitmap("%%% not base64 %%%"));
        assertNull(ConvertUtil.convertToBitmap("data:image/jpeg;base64,aGVsbG8=")); // base64, but not an image
        assertNull(ConvertUtil.convertBitmap(null));
        assertNull(ConvertUtil.convertPNGBitmap(null));
        assertNull(ConvertUtil.imageScale(null, 10, 10));
        assertNull(ConvertUtil.imageRoundCorner(null, 4));
        assertNull(ConvertUtil.imageScaleRotate(null, 10, 10, 90));
        assertNull(ConvertUtil.imageRotate(null, 90));
    }

    @Test
    public void scaleRotateAndRoundCorner() {
        Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);

        Bitmap scaled = ConvertUtil.imageScale(bitmap, 40, 30);
        assertEquals(40, scaled.getWidth());
        assertEquals(30, scaled.getHeight());

        Bitmap scaledRotated = ConvertUtil.imageScaleRotate(bitmap, 40, 30, 90);
        // Scaling to 40×30 and then turning by 90 degrees gives 30×40, so the scale is applied
        // before the turn.
        assertEquals(30, scaledRotated.getWidth());
        assertEquals(40, scaledRotated.getHeight());

        Bitmap rotated = ConvertUtil.imageRotate(bitmap, 90);
        // A 90-degree turn swaps the 20×10 sides.
        assertEquals(10, rotated.getWidth());
        assertEquals(20, rotated.getHeight());

        Bitmap round = ConvertUtil.imageRoundCorner(bitmap, 5);
        assertEquals(20, round.getWidth());
        assertEquals(10, round.getHeight());
        // The corner pixel lies outside the radius-5 rounding and is transparent; the centre keeps
        // its blue.
        assertEquals(Color.TRANSPARENT, round.getPixel(0, 0));
        assertEquals(Color.BLUE, round.getPixel(10, 5));
    }

    /**
     * Reads the component's private mOverlayManager to reach the marker registered under the given
     * id.
     */
    private static Marker marker(GaodeMapComponent map, String id) throws Exception {
        Field field = GaodeMapComponent.class.getDeclaredField("mOverlayManager");
        field.setAccessible(true);
        return ((AMapOverlayManager) field.get(map)).getMarker(id);
    }
}
