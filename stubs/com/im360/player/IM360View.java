// Stand-in for the im360 player library, which can't be had: a plain View that renders nothing.
// Its player is initialised once the view is attached to a window.
package com.im360.player;

import android.content.Context;
import android.view.View;

public class IM360View extends View {
    private final Player _player = new Player();

    public IM360View(Context context) {
        super(context);
    }

    public Player getPlayer() {
        return _player;
    }

    public void stop() {
        _player.stop();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        _player.initialized();
    }
}
