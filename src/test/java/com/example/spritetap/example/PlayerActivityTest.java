/*
 * Drives PlayerActivity through intents carrying the extras MainActivity sends: "vad",
 * "mediaFile", "extraMeta" or "extraAdMeta", and "extraFov". Each test checks the IM360View's
 * scene, the progress dialog, the media player state and whether the activity finishes. setUp
 * registers 60 s of media for MEDIA and keeps the shadow of each MediaPlayer as it is created, so
 * tests read the newest player and fire its listeners. play builds, sets up and idles the
 * activity. view takes the content view's first child as the IM360View, and scene casts its
 * player's scene to BasicScene. MainActivityHandlersTest, MainActivityTest and StartApp reuse
 * these helpers.
 */
package com.example.spritetap.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.im360.player.IM360View;
import com.im360.scene.BasicScene;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * Package-visible so the other tests can use the same source; only this URL gets media info,
     * so other URLs can't be opened.
     */
    static final String MEDIA = "http://localhost/main.mp4";
    private ShadowMediaPlayer mediaPlayer;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Each new MediaPlayer replaces the kept shadow, so mediaPlayer always refers to the most
        // recently created player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = shadow);
    }

    /** Starts the player as MainActivity does, with the extras that it gives. */
    static PlayerActivity play(Intent intent) {
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        // Idling lets the asynchronous prepare complete, and BasicScene's prepared listener then
        // starts playback.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Intent intent(String vad, String media, String metaExtra, String meta, String fov) {
        // A null argument is stored as a null extra and reads back as null; metaExtra picks which
        // key carries the meta.
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("vad", vad)
                .putExtra("mediaFile", media).putExtra(metaExtra, meta).putExtra("extraFov", fov);
    }

    private static PlayerActivity play(String vad, String media, String metaExtra, String meta, String fov) {
        return play(intent(vad, media, metaExtra, meta, fov));
    }

    static IM360View view(PlayerActivity activity) {
        // Relies on the IM360View being the first child of the content view.
        return (IM360View) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static BasicScene scene(PlayerActivity activity) {
        return (BasicScene) view(activity).getPlayer().getScene();
    }

    private static ProgressDialog dialog() {
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void playerOpensAndPlaysTheMediaWithItsMetaAndFov() {
        // Checks that the player locks to landscape, goes full screen, shows "Loading...", starts
        // the media, and takes proj "cube" and fov 75 from the extras.
        PlayerActivity activity = play("0", MEDIA, "extraMeta", "{\"proj\":\"cube\"}", "75");

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(dialog().isShowing());
        assertEquals("Loading...", shadowOf(dialog()).getMessage());
        assertEquals(ShadowMediaPlayer.State.STARTED, mediaPlayer.getState());
        assertEquals("cube", scene(activity).getProjection());
        assertEquals(75f, scene(activity).getCamera().getFov(), 0f);
    }

    @Test
    public void defaultMetaFollowsVadAndTheAdMetaIsUsedForTheAd() {
        // With no meta, vad "0" gives "eq" and vad "1" with an empty ad meta gives "pl". A
        // supplied ad meta wins, and with no vad even a supplied meta leaves the projection null.
        assertEquals("eq", scene(play("0", MEDIA, "extraMeta", null, null)).getProjection());
        assertEquals("pl", scene(play("1", MEDIA, "extraAdMeta", "", null)).getProjection());
        assertEquals("fish", scene(play("1", MEDIA, "extraAdMeta", "{\"proj\":\"fish\"}", null)).getProjection());
        assertNull(scene(play(null, MEDIA, "extraMeta", "{\"proj\":\"fish\"}", null)).getProjection());
    }

    @Test
    public void mediaThatFailsToLoadLeavesTheDialogUp() {
        // No media info exists for this URL, so the player can't open it. The dialog stays up, no
        // screen is built (the projection stays null even though vad is "0"), and the activity
        // stays open.
        PlayerActivity activity = play("0", "http://localhost/missing.mp4", "extraMeta", null, "75");

        assertTrue(dialog().isShowing());
        assertNull(scene(activity).getProjection());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void mediaEventsDriveTheDialogAndClosing() {
        PlayerActivity activity = play("0", MEDIA, "extraMeta", null, null);

        // The first rendered frame hides the dialog, and buffering start and end show and hide it
        // with "Buffering...".
        mediaPlayer.invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        assertFalse(dialog().isShowing());
        mediaPlayer.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertTrue(dialog().isShowing());
        assertEquals("Buffering...", shadowOf(dialog()).getMessage());
        mediaPlayer.invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertFalse(dialog().isShowing());

        // An IO error leaves the player open; completion finishes it.
        mediaPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_IO, 0);
        assertFalse(activity.isFinishing());
        mediaPlayer.invokeCompletionListener();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverDiedAndUnknownErrorsClose() {
        // Each pass builds a new activity, and mediaPlayer switches to that activity's player
        // through the create listener.
        for (int what : new int[] {MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_UNKNOWN}) {
            PlayerActivity activity = play("0", MEDIA, "extraMeta", null, null);
            mediaPlayer.invokeErrorListener(what, 0);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void onlyAShortStillTouchIsATap() {
        // A 120 ms touch that moves (10, -5) is a tap. Holding for 200 ms, or moving 20 px across
        // or 25 px down, is not.
        PlayerActivity activity = play("0", MEDIA, "extraMeta", null, null);
        assertTrue(tapHidesNavigation(activity, 120, 10, -5));
        assertFalse(tapHidesNavigation(activity, 200, 0, 0));
        assertFalse(tapHidesNavigation(activity, 100, 20, 0));
        assertFalse(tapHidesNavigation(activity, 100, 0, 25));
    }

    private static boolean tapHidesNavigation(PlayerActivity activity, long millis, int dx, int dy) {
        View decor = activity.getWindow().getDecorView();
        // Clearing the flags first means only this touch can set the hide-navigation flag.
        decor.setSystemUiVisibility(0);
        View view = view(activity);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // idleFor also advances SystemClock, so the up event is stamped millis after the down
        // event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 100 + dx, 100 + dy));
        return (decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the final 0 is the meta state.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void backClosesThePlayerWithOrWithoutTheDialog() {
        // A one-element array lets the lambda update the count. The proxy counts only
        // onActivityDestroyed calls and returns null from every other callback, all of which are
        // void.
        int[] destroyed = {0};
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks((ActivityLifecycleCallbacks) Proxy.newProxyInstance(
                ActivityLifecycleCallbacks.class.getClassLoader(), new Class<?>[] {ActivityLifecycleCallbacks.class},
                (proxy, method, args) -> method.getName().equals("onActivityDestroyed") ? destroyed[0]++ : null));
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class,
                intent("0", MEDIA, "extraMeta", null, null)).setup();
        PlayerActivity activity = controller.get();
        // Back finishes the activity and releases the media player, leaving it in END.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, mediaPlayer.getState());
        // Only the first activity is destroyed, so exactly one destroy callback is expected.
        controller.destroy();
        assertEquals(1, destroyed[0]);

        activity = play("0", MEDIA, "extraMeta", null, null);
        Dialog loading = dialog();
        // On the loading dialog, volume up is ignored, while back dismisses the dialog and
        // finishes the activity.
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(loading.isShowing());
        loading.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(loading.isShowing());
        assertTrue(activity.isFinishing());
    }
}
