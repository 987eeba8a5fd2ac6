/*
 * Robolectric tests of the one-shot location lookup. Each test first calls TestSupport.setUp, then
 * takes AppPrefs and the shadow LocationManager, with GPS switched on. One test starts
 * WelcomeActivity, feeds the shadow a GPS fix and waits on the default EventBus for the EBLocation
 * that this class receives in onEvent. The others check that a stored update time under an hour
 * old starts no request, and that a request with no fix is dropped after about a minute.
 */
package com.mivilia.hgr.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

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

import java.time.Duration;
import java.util.Locale;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

    private AppPrefs mPrefs;
    private ShadowLocationManager mLocationManager;
    /**
     * Last EBLocation delivered to onEvent; it stays null until one arrives, and that is the
     * condition the waitFor poll checks.
     */
    private EBLocation mPosted;

    @Before
    public void setUp() throws Exception {
        TestSupport.setUp();
        mPrefs = AppPrefs.get(RuntimeEnvironment.getApplication());
        mLocationManager = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        // The assertions below read the shadow's registered update listeners: a non-empty list
        // means a request is running.
        mLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** EventBus calls this for each EBLocation posted. */
    public void onEvent(EBLocation event) {
        mPosted = event;
    }

    /** On a phone set to German, whose numbers have decimal commas. */
    @Test
    public void welcomeLooksUpTheFirstFix() throws Exception {
        Locale locale = Locale.getDefault();
        // Decimals format with commas under this locale (35.6 becomes "35,6"); the finally block
        // puts the old default back so later tests are unaffected.
        Locale.setDefault(Locale.GERMANY);
        // Registered before the activity starts, so an event posted at any point after setup
        // reaches onEvent.
        EventBus.getDefault().register(this);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertFalse(mLocationManager.getLocationUpdateListeners().isEmpty());
        mLocationManager.simulateLocation(fix(35.6, 139.8));

        try {
            // The locale is restored whether the wait succeeds or throws.
            TestSupport.waitFor(() -> mPosted != null);
        } finally {
            Locale.setDefault(locale);
        }
        // After the first fix the request must already be removed, since the lookup is one-shot.
        assertTrue(mLocationManager.getLocationUpdateListeners().isEmpty());
        assertEquals("Tokyo, Japan", mPosted.toString());
        assertEquals("Tokyo, Japan", mPrefs.getMyLocation());
        // The stored update time must fall within the last minute, so this lookup wrote it.
        assertTrue(System.currentTimeMillis() - mPrefs.getLastLocationUpdate() < 60 * 1000);
    }

    @Test
    public void aLocationFromWithinTheHourIsKept() throws Exception {
        // 59 × 60 × 1000 = 3,540,000 ms ago, just inside the hour, so no update listener is
        // expected.
        mPrefs.setLastLocationUpdate(System.currentTimeMillis() - 59 * 60 * 1000);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(mLocationManager.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void noFixForAMinuteStopsTheRequest() throws Exception {
        LocationHelper.get(RuntimeEnvironment.getApplication()).getLocationOneTime();
        // Idling 59 s stays short of the 60 s limit, so the listener remains; 2 more seconds (61
        // in all) pass it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(mLocationManager.getLocationUpdateListeners().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(mLocationManager.getLocationUpdateListeners().isEmpty());
    }

    private static Location fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix carries only provider, latitude, longitude and the current time.
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
