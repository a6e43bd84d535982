// Stand-in for the im360 player library, which can't be had: what the player tells its delegate.
package com.im360.player;

public interface IPlayerDelegate {
    void onPlayerInitialized();
}
