// Stand-in for the im360 player library, which can't be had: it tells its delegate when it is
// initialised and plays media through its scene's android.media.MediaPlayer.
package com.im360.player;

import com.im360.scene.BasicScene;
import com.im360.scene.Scene;

public class Player {
    private final BasicScene _scene = new BasicScene();
    private IPlayerDelegate _delegate;

    public void setPlayerDelegate(IPlayerDelegate delegate) {
        _delegate = delegate;
    }

    public Scene getScene() {
        return _scene;
    }

    /** Opens the URL and starts it once prepared; false when the source is refused. */
    public boolean loadMedia(String url) {
        return _scene.open(url);
    }

    void stop() {
        _scene.stop();
    }

    void initialized() {
        if (_delegate != null) {
            _delegate.onPlayerInitialized();
        }
    }
}
