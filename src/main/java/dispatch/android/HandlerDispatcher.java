package dispatch.android;

import g5.m1_2;

import z4.c_2;

/**
 * Base class for dispatchers backed by an Android handler.
 */
public abstract class HandlerDispatcher extends m1_2 {
    private HandlerDispatcher() {
    }

    /**
     * The argument is ignored; HandlerContext passes null.
     */
    public HandlerDispatcher(c_2 defaultMarker) {
        this();
    }
}
