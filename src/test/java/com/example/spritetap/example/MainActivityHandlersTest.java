/*
 * Drives MainActivity's listener classes directly, using an activity built by Robolectric whose
 * _layout, _imview, _background and _progressDialog fields are swapped for fresh objects before
 * each test. The buffering, error, completion, key and cancel listeners are each called by hand.
 * assertStopped checks the end state they share when they give up: _imview detached from its
 * parent, the background fully opaque, _stopped set, and the latest dialog holding the expected
 * alert message. A message of null means no alert was raised.
 */
package com.example.spritetap.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.im360.player.IM360View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityHandlersTest {
    private MainActivity activity;
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    @Before
    public void setUp() {
        // Set before the activity is built so setup is pointed at port 0 on localhost, where no
        // server listens, rather than at a real update source.
        System.setProperty("update.url", "http://localhost:0/update.json");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fields are replaced after setup so each test starts from a known state: _imview
        // attached inside _layout, so a stop shows as it losing its parent; the background at
        // alpha 0, so the stop's change is visible; and a progress dialog showing.
        activity._layout = new FrameLayout(activity);
        activity._imview = new IM360View(activity);
        activity._layout.addView(activity._imview);
        activity._background = new View(activity);
        activity._background.setAlpha(0f);
        activity._progressDialog = ProgressDialog.show(activity, "", "Loading...");
    }

    private void assertStopped(String message) {
        assertNull(activity._imview.getParent());
        // The delta of 0 allows only exactly 255 for the stopped background's alpha.
        assertEquals(255f, activity._background.getAlpha(), 0f);
        assertTrue(activity._stopped);
        Dialog latest = ShadowDialog.getLatestDialog();
        // If the latest dialog is still the ProgressDialog, no alert was raised and the message
        // counts as null; otherwise it must be an AlertDialog and its text is compared.
        assertEquals(message, latest instanceof ProgressDialog ? null : shadowOf((AlertDialog) latest).getMessage().toString());
    }

    @Test
    public void infoListenerDrivesTheDialogAndStopsWithoutNetwork() {
        MediaInfoListener listener = new MediaInfoListener(activity);
        // BUFFERING_START must show the dialog with "Buffering..."; while a network is present,
        // BUFFERING_END must hide it again without stopping.
        listener.onInfo(mediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        assertTrue(activity._progressDialog.isShowing());
        assertEquals("Buffering...", shadowOf(activity._progressDialog).getMessage());
        listener.onInfo(mediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertFalse(activity._progressDialog.isShowing());
        assertFalse(activity._stopped);

        // The dialog is shown again and the shadow reports no active network, so the same
        // BUFFERING_END event must now stop playback and raise the no-network alert.
        activity._progressDialog.show();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        listener.onInfo(mediaPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertStopped("No network connection is found.");

        AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
        activity._progressDialog.show();
        // The click's effect is posted to the main looper, so it is idled before checking that
        // both the alert and the re-shown progress dialog are closed.
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(message.isShowing());
        assertFalse(activity._progressDialog.isShowing());
    }

    @Test
    public void errorListenerStopsOnServerDeathOrUnknownAndKeepsPlayingOtherwise() throws Exception {
        // Without registered media info, the shadow player can't be given this data source or
        // prepared; 60000 ms is the reported duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PlayerActivityTest.MEDIA), new ShadowMediaPlayer.MediaInfo(60000, 0));
        mediaPlayer.setDataSource(PlayerActivityTest.MEDIA);
        mediaPlayer.prepare();
        MediaErrorListener listener = new MediaErrorListener(activity);
        // An IO error counts as handled (true) and must leave the player playing and the activity
        // running.
        assertTrue(listener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_IO, 0));
        assertTrue(mediaPlayer.isPlaying());
        assertFalse(activity._stopped);

        // An unknown error returns false and stops playback without an alert, so the progress
        // dialog is still the latest dialog.
        assertFalse(listener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0));
        assertStopped(null);

        // The first activity is already stopped, so setUp builds a fresh one before the
        // server-died case; the same prepared media player is reused.
        setUp();
        assertFalse(new MediaErrorListener(activity).onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0));
        assertStopped("Error: Media server died.");
    }

    @Test
    public void completionListenerStopsTheVideoAndBringsTheLayoutBack() {
        activity._videoView = new VideoView(activity);
        // An extra view is added after _uiLayout in the content group, so _uiLayout is no longer
        // the last child and completion has to move it back there.
        ViewGroup content = (ViewGroup) activity._uiLayout.getParent();
        content.addView(new View(activity));

        new MediaCompletionListener(activity).onCompletion(mediaPlayer);
        assertNull(activity._videoView);
        // The last child of a ViewGroup draws on top, so this checks that _uiLayout ends up in
        // front.
        assertSame(activity._uiLayout, content.getChildAt(content.getChildCount() - 1));
    }

    @Test
    public void loadingListenersCloseOnBackOnly() {
        LoadingKeyListener keys = new LoadingKeyListener(activity);
        // Cancelling the loading dialog alone must neither close it nor finish the activity.
        new LoadingCancelListener(activity).onCancel(activity._progressDialog);
        // The KeyEvent passed is null, so the key listener must decide on the key code alone; any
        // key is consumed (true), but only BACK closes the dialog and finishes the activity.
        assertTrue(keys.onKey(activity._progressDialog, KeyEvent.KEYCODE_VOLUME_UP, null));
        assertTrue(activity._progressDialog.isShowing());
        assertFalse(activity.isFinishing());

        assertTrue(keys.onKey(activity._progressDialog, KeyEvent.KEYCODE_BACK, null));
        assertFalse(activity._progressDialog.isShowing());
        assertTrue(activity.isFinishing());
    }
}
