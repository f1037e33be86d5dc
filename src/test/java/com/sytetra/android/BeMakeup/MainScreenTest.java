/*
 * Drives AppMain's launch bookkeeping, a DownloadTask and the exit reminder under Robolectric, and
 * checks the results through shadow dialogs, alarms and notifications. Each test that needs a
 * server first starts an HttpServer on localhost:8080. Its handler records every request URI in
 * requests and answers version queries with JSON built from serverVersion, and stopServer shuts it
 * down after each test. Launches after the first are simulated by calling doFirstLaunchCheck again
 * on the started AppMain. The network is switched off or on through the shadow
 * ConnectivityManager. MyPhotosTest also uses title.
 */
package com.sytetra.android.BeMakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.makeupeditor.makeup.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Main screen: launch bookkeeping against a local server (R.string.server_url), exit and the reminder. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Set by the first successful bind in startServer and stopped in stopServer; JUnit builds a
     * new instance per test, so each test's bind loop starts with it null.
     */
    private HttpServer server;
    /**
     * The server's handler thread adds to this list while the test thread reads it, hence a
     * copy-on-write list; it holds each request's path and query in arrival order.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test changes it while a server thread may read it to build the next
     * version reply.
     */
    private volatile int serverVersion;

    /** Starts AppMain as the launcher does and waits until its loading (face model) is over. */
    static String title(Dialog dialog) {
        // Returns null when the dialog has no tvTitle view, which the offline test expects for
        // launches before the 20th.
        TextView tv = dialog.findViewById(R.id.tvTitle);
        return tv == null ? null : tv.getText().toString();
    }

    /** Serves GET version?app=bemakeup with serverVersion and records every request. */
    private void startServer(int version) throws Exception {
        // Stored before the server starts, so the very first version reply already carries it.
        serverVersion = version;
        // Retries the bind until it succeeds; with tries counting from 0, the exception is
        // rethrown on the 102nd failed attempt, after 101 pauses of 200 ms, about 20 seconds.
        for (int tries = 0; server == null; tries++) {
            try {
                server = HttpServer.create(new InetSocketAddress("localhost", 8080), 0);
            } catch (BindException e) {     // another build's test may hold the port a moment
                if (tries > 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
        // Every path under /bemakeup/ is recorded, but only the version query gets JSON; launch
        // reports, downloads and everything else get the two-byte body "ok".
        server.createContext("/bemakeup/", exchange -> {
            String request = exchange.getRequestURI().toString();
            requests.add(request);
            // For serverVersion 2 the body is {"version":2,"message":"Version 2 is
            // out",...,"force":false}, the message the online test reads back from tvMessage.
            byte[] body = (request.startsWith("/bemakeup/version?app=bemakeup") ? "{\"version\":" + serverVersion
                    + ",\"message\":\"Version " + serverVersion + " is out\",\"url\":\"market://details?id=x\",\"force\":false}"
                    : "ok").getBytes("UTF-8");
            // The exact byte length is sent as the content length before the body is written, so
            // clients get a fixed-length response that close completes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // A delay of 0 frees port 8080 at once for the next test's bind; tests that never
            // start a server leave the field null.
            server.stop(0);
        }
    }

    @Test
    public void offlineStreakShowsUpdateDialogForcedAfterFiveMore() throws Exception {
        Application app = TestUtil.grantAll();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so the test can switch the network back on after the offline streak.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, each launch below counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppMain main = TestUtil.startApp();     // offline launch 1
        // Launches 2 to 24 follow the first offline one. No check dialog appears up to launch 19.
        // From launch 20 a Checking for Update dialog shows with its OK button, and on launch 24,
        // the fifth such launch, OK is hidden.
        for (int launch = 2; launch <= 24; launch++) {
            main.doFirstLaunchCheck();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("launch " + launch, launch >= 20 ? " Checking for Update" : null, title(dialog));
            if (launch >= 20) {
                assertEquals(launch == 24 ? View.GONE : View.VISIBLE, dialog.findViewById(R.id.btOK).getVisibility());
            }
        }
        // Back online: the streak is reported to the server and reset.
        startServer(1);
        shadowOf(cm).setActiveNetworkInfo(online);
        main.doFirstLaunchCheck();
        // The report arrives asynchronously, so the test polls for up to 10 s; it carries
        // offline=24 and first=0.
        TestUtil.waitFor(() -> requests.contains("/bemakeup/launch?app=bemakeup&offline=24&first=0"), 10000);
        // Using -1 as the default makes a missing key fail too; the count must be stored as
        // exactly 0.
        assertEquals(0, app.getSharedPreferences("BeMakeup", 0).getInt("App_Offline_Count", -1));
        // The forced dialog quits the app.
        Dialog forced = ShadowDialog.getLatestDialog();
        // The forced dialog's btNo must read Quit, and clicking it must finish AppMain.
        assertEquals("Quit", ((TextView) forced.findViewById(R.id.btNo)).getText().toString());
        forced.findViewById(R.id.btNo).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void onlineLaunchesCheckVersionAndAskForRating() throws Exception {
        startServer(2);     // newer than the manifest's versionCode 1
        AppMain main = TestUtil.startApp();
        // Six more calls make launches 2 to 7; by then a version check has run, and the server's
        // version 2 produces the New version dialog.
        for (int launch = 2; launch <= 7; launch++) {
            main.doFirstLaunchCheck();
        }
        // The dialog is posted only after the server replies, so the test polls for its title
        // instead of checking at once.
        TestUtil.waitFor(() -> "New version".equals(title(ShadowDialog.getLatestDialog())), 10000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Version 2 is out", ((TextView) dialog.findViewById(R.id.tvMessage)).getText().toString());
        // The first launch, made online, is reported with no offline streak and first=1.
        assertTrue(requests.contains("/bemakeup/launch?app=bemakeup&offline=0&first=1"));

        serverVersion = 1;  // not newer: the 14th launch shows nothing
        for (int launch = 8; launch <= 14; launch++) {
            main.doFirstLaunchCheck();
        }
        // The check's thread (AppMain's only one) has ended: any dialog it posts is on the main looper.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Any thread whose class is declared inside AppMain counts as the check's thread, and
            // each one is joined for up to 10 s.
            if (t.getClass().getEnclosingClass() == AppMain.class) {
                t.join(10000);
            }
        }
        // Running the main looper's pending tasks lets any dialog posted by the ended thread show
        // before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // Fourteen launches make two version queries: the first is answered with 2, the second
        // with 1.
        assertEquals(2, requests.stream().filter(r -> r.contains("version?")).count());
        // The same dialog object is still the latest, which shows the second check opened nothing.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        main.doFirstLaunchCheck();      // 15th: rate dialog
        // The rate dialog is recognised by its ivStarLove view.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ivStarLove));
    }

    @Test
    public void downloadSavesTheFileAndCancelDismissesItsDialog() throws Exception {
        startServer(1);
        // A plain Activity is enough to host the task's progress dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> results = new CopyOnWriteArrayList<>();
        DownloadTask.DownloadCallback callback = new DownloadTask.DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished(String result) {
                // onFinished gets null on success and a message otherwise; String.valueOf turns
                // null into "null", so both kinds of result fit in the list.
                results.add(String.valueOf(result));
            }
        };
        File file = new File(activity.getCacheDir(), "download.txt");
        // The path is not the version query, so the server answers "ok", and that must become the
        // file's whole content.
        new DownloadTask(activity, callback).execute("http://localhost:8080/bemakeup/file", file.getPath());
        // execute shows the progress dialog on the calling thread, before the download finishes.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestUtil.waitFor(() -> !results.isEmpty(), 10000);
        assertEquals("null", results.get(0));   // success
        assertEquals("ok", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Finishing the download must also dismiss its progress dialog.
        assertFalse(progress.isShowing());

        DownloadTask task = new DownloadTask(activity, callback);
        task.execute("http://localhost:8080/bemakeup/file", file.getPath());
        progress = ShadowDialog.getLatestDialog();
        // Cancelling right after execute must still report through onFinished, with "User
        // cancelled", and must close the dialog.
        task.cancel(true);
        TestUtil.waitFor(() -> results.size() == 2, 10000);
        assertEquals("User cancelled", results.get(1));
        assertFalse(progress.isShowing());
    }

    @Test
    public void exitSchedulesReminderWhoseNotificationOpensTheApp() throws Exception {
        Application app = TestUtil.grantAll();
        AppMain main = TestUtil.startApp();
        // Back opens the exit dialog, whose btAct2 is clicked below.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        AppMain again;
        try {
            ShadowDialog.getLatestDialog().findViewById(R.id.btAct2).performClick();   // Exit
            assertTrue(main.isFinishing());

            // peek returns the next alarm without removing it, so the check after the restart sees
            // the same queue.
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertNotNull("reminder not scheduled", alarm);
            // The PendingIntent must carry request code 12345 and be immutable.
            assertEquals(12345, shadowOf(alarm.operation).getRequestCode());
            assertTrue("targetSdk 34 requires FLAG_IMMUTABLE", shadowOf(alarm.operation).isImmutable());
            // The alarm is due two days from now: 2 × 24 × 3600 × 1000 = 172,800,000 ms of elapsed
            // real time.
            assertEquals(2 * 24 * 3600 * 1000L, alarm.getTriggerAtMs() - SystemClock.elapsedRealtime());
            // The reminder text travels on the alarm's intent as alarm_message and must be one of
            // the five app_pn_msg strings.
            String message = shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm_message");
            assertTrue(message, Arrays.asList(app.getString(R.string.app_pn_msg1), app.getString(R.string.app_pn_msg2),
                    app.getString(R.string.app_pn_msg3), app.getString(R.string.app_pn_msg4),
                    app.getString(R.string.app_pn_msg5)).contains(message));

            alarm.operation.send();     // the alarm goes off (it stays scheduled for the check below)
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one notification must be posted, and it must show that same message.
            List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
            assertEquals(1, posted.size());
            assertEquals(message, shadowOf(posted.get(0)).getContentText().toString());
            // Tapping the notification must open AppMain.
            Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
            assertEquals(AppMain.class.getName(), open.getComponent().getClassName());
        } finally {
            again = TestUtil.startApp();    // Exit unloaded the face model: the later classes need it back
        }
        assertNotSame(main, again);     // a new start cancels the reminder
        // The restart cancelled the reminder, so no alarm remains scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
