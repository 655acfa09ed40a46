/*
 * Turns stored completion states into the values handed to continuations and back again. toResult
 * unwraps a CompletedExceptionally by its cause. wrapException and wrapWithCancellation turn a
 * Throwable found by h1.l_2.b into a new CompletedExceptionally that starts out not handled;
 * wrapWithCancellation also pairs any other value with a non-null cancellation callback.
 */
package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;

public abstract class ContinuationResults {
	public static final Object toResult(final Object fromObj, final Continuation continuation) {
		if (fromObj instanceof CompletedExceptionally) {
			h1.l_2.a_2 companion = h1.l_2.e;
			return h1.l_2.a(h1.m_2.a(((CompletedExceptionally) fromObj).cause));
		}
		return h1.l_2.a(fromObj);
	}
	
	public static final Object wrapException(final Object fromObj, final CancellableContinuation caller) {
		Throwable exception = h1.l_2.b(fromObj);
		if (exception == null) {
			return fromObj;
		}
		return new CompletedExceptionally(exception, false, 2, null);
	}
	
	public static final Object wrapWithCancellation(final Object fromObj, final Function1 onCancellation) {
		Throwable exception = h1.l_2.b(fromObj);
		if (exception == null) {
			return onCancellation != null ? new CompletedWithCancellation(fromObj, onCancellation) : fromObj;
		}
		return new CompletedExceptionally(exception, false, 2, null);
	}
	
	/**
	 * Mask bit 1 drops the callback, so the value comes back unpaired unless it wraps an
	 * exception.
	 */
	public static Object wrapWithCancellationDefault(final Object fromObj, Function1 onCancellation, int mask, final Object marker) {
		if ((mask & 1) != 0) {
			onCancellation = null;
		}
		
		return wrapWithCancellation(fromObj, onCancellation);
	}
}
