// Stand-in for the im360 player library, which can't be had: the base type of the player's scenes.
package com.im360.scene;

public abstract class Scene {
}
