/*
 * Gives every media source five seconds of playback, then launches the app's launcher activity.
 * For twelve seconds it polls every 100 ms: it idles the main looper, prints each change in what
 * the starter shows, runs each PlayerActivity that gets started, and taps the hotspot once it is
 * armed. play runs each started intent through PlayerActivityTest.play, fires the first-frame
 * event and advances six seconds so the five-second media can complete, printing the state at each
 * step.
 */
package com.example.spritetap.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.im360.scene.BasicScene;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start (stubs/start runs it; surefire's default includes leave it out): launches the app as
 * the launcher does, against the update.json at the system property update.url, and prints what
 * it shows and what each player it opens was given and did.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener and read in
     * play.
     */
    private ShadowMediaPlayer media;

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // The host's part: every source plays for five seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> media = shadow);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name comes from the package's launch intent, so the run starts whichever
        // activity the manifest marks as launcher.
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("started " + launcher.getSimpleName() + " against " + System.getProperty("update.url"));
        ImageView starter = main.findViewById(R.id.starter);
        // shown starts as "", which no description equals, so the first poll always prints.
        String shown = "";
        // Makes sure the hotspot is tapped at most once; performClick returns true when a listener
        // ran.
        boolean tapped = false;
        // The sleep is the loop's update step; real time passing lets network threads deliver
        // before the next idle.
        for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idle();
            String now = describe(starter.getDrawable());
            if (!now.equals(shown)) {
                System.out.println("starter shows " + (shown = now));
            }
            // getNextStartedActivity removes the intent it returns, so each started activity is
            // played only once.
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started != null) {
                play(started);
            }
            if (!tapped && main.findViewById(R.id.hotspot).hasOnClickListeners()) {
                System.out.println("tapping the hotspot");
                tapped = main.findViewById(R.id.hotspot).performClick();
            }
        }
    }

    private static String describe(Drawable drawable) {
        // A bitmap not created from the play resource is taken as the ad image; any other drawable
        // counts as the play image and null as nothing.
        if (drawable instanceof BitmapDrawable && shadowOf(drawable).getCreatedFromResId() != R.drawable.play) {
            return "the ad image";
        }
        return drawable == null ? "nothing" : "the play image";
    }

    private void play(Intent intent) {
        System.out.println("PlayerActivity opens with vad=" + intent.getStringExtra("vad")
                + " mediaFile=" + intent.getStringExtra("mediaFile") + " extraMeta=" + intent.getStringExtra("extraMeta")
                + " extraAdMeta=" + intent.getStringExtra("extraAdMeta") + " extraFov=" + intent.getStringExtra("extraFov"));
        PlayerActivity player = PlayerActivityTest.play(intent);
        BasicScene scene = PlayerActivityTest.scene(player);
        System.out.println("  dialog showing: " + ShadowDialog.getLatestDialog().isShowing() + ", media " + media.getState()
                + ", projection " + scene.getProjection() + ", fov " + scene.getCamera().getFov());
        // The first-frame event is fired by hand so the print can show whether the dialog has
        // closed.
        media.invokeInfoListener(android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        System.out.println("  first frame: dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
        // Six seconds exceeds the five-second media duration, so completion fires before the
        // player's state and finishing are printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        System.out.println("  after playback: media " + media.getState() + ", player finishing: " + player.isFinishing());
    }
}
