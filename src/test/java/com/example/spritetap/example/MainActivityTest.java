/*
 * Runs MainActivity's splash end to end against a local HttpServer that serves update.json and an
 * ad image, letting real time pass while pumping the main looper. start creates the server, points
 * the update.url property at it and launches the activity. waitFor polls a condition, and
 * pressPlay waits until the hotspot gains a click listener, taps it and returns the PlayerActivity
 * intent. The tests check which vid entry, meta and fov reach the player, and roughly when play is
 * armed, as measured by elapsed() from start. The cases are no ad, image ad, late image, video ad
 * and a failed fetch.
 */
package com.example.spritetap.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private HttpServer server;
    private String base;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Taken just before the activity is built, so elapsed() counts from launch.
     */
    private long startedAt;
    /**
     * Delay in milliseconds before the banner is answered; 0 unless a test sets it before start.
     */
    private long adDelay;

    /** update.json, whose first "vid" entry plays BASE/main.mp4 with the meta named "main" and the given fields. */
    private static String update(String fields) {
        // Single quotes keep the literal readable and are turned into double quotes at the end;
        // BASE is later replaced by the server address. For example, update("'fov':'80'") gives
        // {"meta":{...},"vid":[{"url":"BASE/main.mp4","meta":"main","fov":"80"}]}. fields may
        // close this entry and open another, as the no-ad test does to add a second vid entry.
        return ("{'meta':{'main':{'proj':'cube'},'spot':{'proj':'fish'}},'vid':[{'url':'BASE/main.mp4','meta':'main',"
                + fields + "}]}").replace('\'', '"');
    }

    /** Serves update.json (none when json is null) and the ad image, and starts the splash. */
    private void start(String json) throws IOException {
        // Port 0 lets the system pick a free port, which is then read back from the bound address
        // to form base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        if (json != null) {
            reply("/update.json", json.replace("BASE", base).getBytes(UTF_8));
        }
        // The banner is served in every case, even when update.json is not.
        reply("/banner", Files.readAllBytes(Paths.get("stubs/banner")));
        server.start();
        // Set before the activity is built so that the activity launched next is pointed at this
        // server.
        System.setProperty("update.url", base + "/update.json");
        startedAt = System.currentTimeMillis();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void reply(String path, byte[] body) {
        server.createContext(path, exchange -> {
            try {
                // Only the banner is held back, by adDelay, to push the image's arrival past the
                // splash's deadline; the sleep runs on the server's handler thread.
                Thread.sleep(path.equals("/banner") ? adDelay : 0);
            } catch (InterruptedException e) {
                // HttpHandler.handle may only throw IOException, so the interruption is wrapped.
                throw new IOException(e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // The declared length equals the body, so the client reads the whole payload.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void tearDown() {
        if (server != null) {
            // stop(0) closes without waiting; tearDown is also called in the middle of a test,
            // before start replaces server.
            server.stop(0);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 15 s with a "timed out" failure.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each sleep lets the network threads make progress; idling then runs whatever they
            // posted to the main looper, so conditions that depend on UI updates can turn true.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private ImageView starter() {
        return activity.findViewById(R.id.starter);
    }

    /** Waits until play is armed, checks the starter shows it, and taps the hotspot. */
    private Intent pressPlay() throws InterruptedException {
        Button hotspot = activity.findViewById(R.id.hotspot);
        // Play counts as armed once the hotspot has a click listener; at that point the starter
        // must show the play drawable.
        waitFor(hotspot::hasOnClickListeners);
        assertEquals(R.drawable.play, shadowOf(starter().getDrawable()).getCreatedFromResId());
        hotspot.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The main video always goes out with vad "0".
        assertEquals("0", intent.getStringExtra("vad"));
        return intent;
    }

    private long elapsed() {
        return System.currentTimeMillis() - startedAt;
    }

    @Test
    public void splashOpensFullScreenWithTheStarterAndHotspotAndStopsTicksOnDestroy() throws Exception {
        start(null);
        assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertSame(activity._uiLayout, starter().getParent());
        assertSame(activity._uiLayout, activity.findViewById(R.id.hotspot).getParent());

        // After destroy, three real seconds are allowed to pass, longer than the 1.5 to 5 s in
        // which the no-ad case arms play. The hotspot staying without a listener shows that no
        // tick ran on after destroy.
        controller.destroy();
        Thread.sleep(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.findViewById(R.id.hotspot).hasOnClickListeners());
    }

    @Test
    public void noAdTakesTheFirstEntryAndArmsPlayAtTickThree() throws Exception {
        // The first entry has an empty admeta and no ad, so it takes the no-ad path; the second
        // entry, which has an ad, must be ignored.
        start(update("'admeta':'','fov':'80'},{'url':'BASE/other.mp4','meta':'spot','admeta':'spot','fov':'60','ad':'x.mp4'"));
        // Registers main.mp4 so the PlayerActivity started below can open and prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(base + "/main.mp4"), new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent intent = pressPlay();
        // Play is armed after 1.5 s but before 5 s.
        assertTrue(elapsed() > 1500 && elapsed() < 5000);
        assertEquals(base + "/main.mp4", intent.getStringExtra("mediaFile"));
        assertEquals("80", intent.getStringExtra("extraFov"));

        // The "main" meta resolves to proj "cube", and the fov string "80" must reach the camera
        // as 80f.
        PlayerActivity player = PlayerActivityTest.play(intent);
        assertEquals("cube", PlayerActivityTest.scene(player).getProjection());
        assertEquals(80f, PlayerActivityTest.scene(player).getCamera().getFov(), 0f);
    }

    @Test
    public void imageAdShowsTheImageThenArmsPlayAtTickEight() throws Exception {
        start(update("'admeta':'','fov':'80','ad':'BASE/banner'"));
        // The image ad shows on the starter as the activity's bitmap, and play is not armed while
        // the ad is up.
        waitFor(() -> starter().getDrawable() instanceof BitmapDrawable);
        assertSame(activity.bitmap, ((BitmapDrawable) starter().getDrawable()).getBitmap());
        assertFalse(activity.findViewById(R.id.hotspot).hasOnClickListeners());

        assertEquals(base + "/main.mp4", pressPlay().getStringExtra("mediaFile"));
        // With an image ad, play is armed only after 6.5 s.
        assertTrue(elapsed() > 6500);
    }

    @Test
    public void adImageArrivingAfterTickFiveIsDropped() throws Exception {
        // A 3.3 s banner delay makes the image arrive after tick five: bitmap is set, but after a
        // further 200 ms and an idle the starter must still be empty, and play still arms.
        adDelay = 3300;
        start(update("'admeta':'','fov':'80','ad':'BASE/banner'"));
        waitFor(() -> activity.bitmap != null);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(starter().getDrawable());
        pressPlay();
    }

    @Test
    public void videoAdOpensThePlayerThenArmsPlay() throws Exception {
        start(update("'admeta':'spot','fov':'70','ad':'BASE/clip.mp4'"));
        // A video ad starts the player first, with vad "1", the ad URL, the "spot" meta resolved
        // to its JSON (proj "fish") and fov "70".
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent ad = shadowOf(activity).getNextStartedActivity();
        assertEquals("1", ad.getStringExtra("vad"));
        assertEquals(base + "/clip.mp4", ad.getStringExtra("mediaFile"));
        assertEquals("fish", new JSONObject(ad.getStringExtra("extraAdMeta")).getString("proj"));
        assertEquals("70", ad.getStringExtra("extraFov"));
        // Play is not armed while the ad player has been started; it arms afterwards, still within
        // 5 s of launch.
        assertFalse(activity.findViewById(R.id.hotspot).hasOnClickListeners());

        assertEquals(base + "/main.mp4", pressPlay().getStringExtra("mediaFile"));
        assertTrue(elapsed() < 5000);
    }

    @Test
    public void failedFetchAndMissingFovTakeTheNoAdPath() throws Exception {
        // No update.json is served, so the fetch fails; play still arms, with an empty mediaFile
        // and no extraMeta.
        start(null);
        Intent intent = pressPlay();
        assertEquals("", intent.getStringExtra("mediaFile"));
        assertNull(intent.getStringExtra("extraMeta"));
        // Stops this server before start creates a second one.
        tearDown();

        // The entry has an ad and admeta but no fov, which must also take the no-ad path: main.mp4
        // plays and extraFov is absent.
        start(update("'admeta':'spot','ad':'BASE/clip.mp4'"));
        intent = pressPlay();
        assertEquals(base + "/main.mp4", intent.getStringExtra("mediaFile"));
        assertNull(intent.getStringExtra("extraFov"));
    }
}
