package dispatch.android;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.MainCoroutineDispatcher;

/**
 * Base class for dispatchers backed by an Android handler.
 */
public abstract class HandlerDispatcher extends MainCoroutineDispatcher {
    private HandlerDispatcher() {
    }

    /**
     * The argument is ignored; HandlerContext passes null.
     */
    public HandlerDispatcher(DefaultConstructorMarker defaultMarker) {
        this();
    }
}
