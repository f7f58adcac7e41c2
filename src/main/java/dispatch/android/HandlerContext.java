package dispatch.android;

import android.os.Handler;
import android.os.Looper;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Dispatches execution into the given handler, with an optional name used by toString.
 */
public final class HandlerContext extends HandlerDispatcher {
    private final boolean invokeImmediately;
    private final Handler handler;
    private final String name;
    private volatile HandlerContext _immediate;
    private final HandlerContext immediate;

    /**
     * Public constructors always build the non-immediate variant.
     */
    public HandlerContext(Handler handler, String name) {
        this(handler, name,false);
    }

    /**
     * When bit 2 of mask is set, the name is dropped and toString falls back to the handler.
     */
    public HandlerContext(Handler handler, String name, int mask, DefaultConstructorMarker defaultMarker) {
        this(handler, (mask & 2) != 0 ? null : name);
    }

    private HandlerContext(Handler handler, String name, boolean invokeImmediately) {
        super(null);
        this.handler = handler;
        this.name = name;
        this.invokeImmediately = invokeImmediately;
        // The immediate variant is this instance itself, or a new one on the same handler
        HandlerContext handlerContext = this.invokeImmediately ? this : null;
        this._immediate = handlerContext;
        handlerContext = this._immediate;
        if (handlerContext == null) {
            handlerContext = new HandlerContext(handler, name, true);
            this._immediate = handlerContext;
        }
        this.immediate = handlerContext;
    }

    @Override
    public boolean equals(Object obj) {
        HandlerContext handlerContext = obj instanceof HandlerContext ? (HandlerContext) obj : null;
        return handlerContext != null && handlerContext.handler == this.handler;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this.handler);
    }

    @Override
    public void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        // The boolean returned by post is ignored, so a runnable refused by the handler is
        // silently dropped.
        this.handler.post(runnable);
    }

    @Override
    public boolean isDispatchNeeded(CoroutineContext coroutineContext) {
        return !this.invokeImmediately || !Intrinsics.areEqual(Looper.myLooper(), this.handler.getLooper());
    }

    @Override
    public HandlerContext getImmediate() {
        return this.immediate;
    }

    @Override
    public String toString() {
        // A non-null toStringInternalImpl() wins. Otherwise the name is used, or the handler when
        // there is no name; the immediate variant goes through Intrinsics.stringPlus with
        // ".immediate".
        String str;
        str = toStringInternalImpl();
        if(str != null) return str;

        str = this.name;
        if(str == null)
            str = this.handler.toString();

        if(this.invokeImmediately)
            return Intrinsics.stringPlus(str, ".immediate");

        return str;
    }
}
