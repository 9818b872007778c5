/*
 * Touch states shared by the manager, listeners and nodes; touchHold and touchNone have no
 * listener lists.
 */
package com.b.a.touch;

public enum TouchType {
    touchDown,
    touchUp,
    touchMove,
    click,
    touchHold,
    touchEnter,
    touchCancel,
    touchNone
}
