// Stand-in for the im360 player library, which can't be had: no rendering. It plays the media in
// an android.media.MediaPlayer, hands its events on and keeps the projection that the meta gives.
package com.im360.scene;

import android.media.MediaPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicScene extends Scene {
    private final Camera _camera = new Camera();
    private MediaPlayer _mediaPlayer;
    private MediaPlayer.OnInfoListener _onInfo;
    private MediaPlayer.OnErrorListener _onError;
    private MediaPlayer.OnCompletionListener _onCompletion;
    private String _projection;

    public boolean open(String url) {
        stop();
        _mediaPlayer = new MediaPlayer();
        try {
            _mediaPlayer.setDataSource(url);
        } catch (Exception e) {
            stop();
            return false;
        }
        _mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        _mediaPlayer.prepareAsync();
        return true;
    }

    public void stop() {
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
    }

    /** Hands the player's events to the listeners set now or later. */
    public void registerMediaEvents() {
        _mediaPlayer.setOnInfoListener((mp, what, extra) -> _onInfo != null && _onInfo.onInfo(mp, what, extra));
        _mediaPlayer.setOnErrorListener((mp, what, extra) -> _onError != null && _onError.onError(mp, what, extra));
        _mediaPlayer.setOnCompletionListener(mp -> {
            if (_onCompletion != null) {
                _onCompletion.onCompletion(mp);
            }
        });
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        _onInfo = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        _onError = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        _onCompletion = listener;
    }

    /** Keeps the projection ("proj") of the meta; the screen itself is not drawn. */
    public void buildScreenFromMeta(String meta) {
        try {
            _projection = new JSONObject(meta).optString("proj", null);
        } catch (JSONException e) {
            _projection = null;
        }
    }

    public String getProjection() {
        return _projection;
    }

    public Camera getCamera() {
        return _camera;
    }
}
