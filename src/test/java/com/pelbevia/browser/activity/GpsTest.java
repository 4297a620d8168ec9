package com.pelbevia.browser.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    private final Page page = new Page("url", "https://example.com/");
    private final ShadowLocationManager locations = shadowOf((LocationManager) page.activity.getSystemService(Context.LOCATION_SERVICE));

    /** 定位 SDK 在自己的线程里注册监听：一直给出这个 GPS 位置，直到页面收到新的回复 */
    private JSONObject fix(double latitude, double longitude) throws InterruptedException {
        String before = page.web().getLastEvaluatedJavascript();
        for (int i = 0; i < 40 && before.equals(page.web().getLastEvaluatedJavascript()); i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            locations.simulateLocation(location);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        return page.answer();
    }

    @Test
    public void reportsEachFixUntilStopped() throws Exception {
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        page.send("gps", "g");
        JSONObject first = fix(31.23, 121.47);
        assertFalse(first.getBooleanValue("removeCallback"));
        assertEquals(0, first.getJSONObject("data").getIntValue("code"));
        JSONObject data = first.getJSONObject("data").getJSONObject("data");
        // SDK 把坐标换成了 GCJ-02
        assertEquals(31.228078, data.getDoubleValue("latitude"), 1e-3);
        assertEquals(121.474538, data.getDoubleValue("longitude"), 1e-3);
        assertEquals("gps", data.getString("provider"));

        JSONObject second = fix(31.24, 121.48);
        assertEquals(31.238, second.getJSONObject("data").getJSONObject("data").getDoubleValue("latitude"), 1e-3);

        JSONObject stop = page.send("gps", "g", "msgType", "stop").getJSONObject("data");
        assertEquals("关闭定位成功", stop.getString("message"));
        String stopped = page.web().getLastEvaluatedJavascript();
        fix(31.25, 121.49);
        assertEquals(stopped, page.web().getLastEvaluatedJavascript());
    }
}
