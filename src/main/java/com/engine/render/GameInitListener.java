/*
 * Callback the renderer invokes after a new surface's script runtime and texture renderer exist.
 */
package com.engine.render;

public interface GameInitListener {
    public void onInit();
}
