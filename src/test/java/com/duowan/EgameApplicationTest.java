/*
 * Runs the application's onCreate twice under Robolectric to check start-up. The first run must
 * set up image loading, record a start report and send the logged-in user's daily report to the
 * games server. The second run, on the same day, must not send the daily report again.
 */
package com.duowan;

import static com.duowan.TestServers.SERVERS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.duowan.bbs.util.AvatarUrls;
import com.duowan.login.Account;
import com.duowan.util.PrefsHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.yy.a.a.a_2;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import server.Sessions;

@RunWith(RobolectricTestRunner.class)
public class EgameApplicationTest {
    @BeforeClass
    public static void servers() {
        TestServers.start();
    }

    @Test
    public void startSetsUpTheAppAndReportsALoggedInUserOncePerDay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof EgameApplication);
        // bob logged in on an earlier run, last reported on an earlier day
        Sessions.Session session = Sessions.open(2, 10002);
        TestServers.freshLogin().saveAccount(new Account(2, "bob", AvatarUrls.buildAuthKey(session.auth, session.saltkey), 10002, ""));
        // An old login_date makes the daily report due on the next start.
        PrefsHelper.putString("login_date", "2000-01-01");
        int starts = Collections.frequency(a_2.a().reports, "start");
        int reports = SERVERS.games.logins(10002);
        // Shut down first, so a pipeline seen afterwards can only come from the onCreate below.
        Fresco.shutDown();

        app.onCreate();
        assertNotNull(Fresco.getImagePipeline());
        assertEquals(starts + 1, Collections.frequency(a_2.a().reports, "start"));
        TestServers.waitFor("daily report", () -> SERVERS.games.logins(10002) == reports + 1);

        app.onCreate();
        // The pause and the idle give a repeated report time to arrive, so the unchanged count
        // below shows that none was sent.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reports + 1, SERVERS.games.logins(10002));
    }
}
