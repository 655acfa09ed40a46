package app.coroutines;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class CompletedExceptionally {
	public final Throwable cause;
	/**
	 * 0 means not handled and 1 means handled. It changes only through HANDLED_UPDATER, so the
	 * switch in markHandled is atomic.
	 */
	private volatile int _handled;
	
	private static final AtomicIntegerFieldUpdater HANDLED_UPDATER =
			AtomicIntegerFieldUpdater.newUpdater(CompletedExceptionally.class, "_handled");
	
	public CompletedExceptionally(final Throwable cause, boolean handled) {
		this.cause = cause;
		_handled = handled ? 1 : 0;
	}
	
	/**
	 * Whether this exception has been marked as handled.
	 */
	public final boolean isHandled() {
		return HANDLED_UPDATER.get(this) != 0;
	}
	
	// Marks the exception as handled; returns true only for the call that did it
	public final boolean markHandled() {
		return HANDLED_UPDATER.compareAndSet(this, 0, 1);
	}
	
	@Override
	public String toString() {
		return DebugStrings.getClassSimpleName(this) + '[' + this.cause + ']';
	}
	
	/**
	 * Default-argument form. Mask bit 2 forces handled to false.
	 */
	public CompletedExceptionally(final Throwable cause, boolean handled, int mask, DefaultConstructorMarker marker) {
		this(cause, (mask & 2) != 0 ? false : handled);
	}
}
