package ch.midaro.lenaxguard;

import static org.junit.Assert.*;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test public void starts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertNotNull(app.getDrawable(R.drawable.ic_mark_ok));
        assertEquals("ic_kid_yes", "ic_" + app.getResources().getResourceEntryName(R.drawable.kid_yes));
        assertNotNull(app.getResources().getXml(R.xml.device_admin));
        Robolectric.buildActivity(MainActivity.class).setup();
        java.net.HttpURLConnection c = null;
    }
}
