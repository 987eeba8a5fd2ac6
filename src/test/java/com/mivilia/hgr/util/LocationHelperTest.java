package com.mivilia.hgr.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.mivilia.hgr.TestSupport;
import com.mivilia.hgr.WelcomeActivity;
import com.mivilia.hgr.app.AppPrefs;
import com.mivilia.hgr.domain.EBLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    private AppPrefs mPrefs;
    private ShadowLocationManager mLocationManager;
    private EBLocation mPosted;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        mPrefs = AppPrefs.get(RuntimeEnvironment.getApplication());
        mLocationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        mLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** EventBus calls this for each EBLocation posted. */
    public void onEvent(EBLocation event) {
        mPosted = event;
    }

    @Test
    public void welcomeLooksUpTheFirstFix() throws Exception {
        EventBus.getDefault().register(this);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertFalse(mLocationManager.getLocationUpdateListeners().isEmpty());
        mLocationManager.simulateLocation(fix(35.6, 139.8));

        TestSupport.waitFor(() -> mPosted != null);
        assertTrue(mLocationManager.getLocationUpdateListeners().isEmpty());
        assertEquals("Tokyo, Japan", mPosted.toString());
        assertEquals("Tokyo, Japan", mPrefs.getMyLocation());
        assertTrue(System.currentTimeMillis() - mPrefs.getLastLocationUpdate() < 60 * 1000);
    }

    @Test
    public void aLocationFromWithinTheHourIsKept() throws Exception {
        mPrefs.setLastLocationUpdate(System.currentTimeMillis() - 59 * 60 * 1000);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(mLocationManager.getLocationUpdateListeners().isEmpty());
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
