/*
 * Holds what a cancellable continuation keeps once it has been resumed: the result plus an
 * optional cancel handler, onCancellation callback, idempotent-resume token and cancel cause.
 * Instances never change; copy and copyDefault build altered copies, and invokeHandlers runs
 * whichever handlers are set through the CancellableContinuationImpl it is given. equals, hashCode
 * and toString each cover all five fields.
 */
package app.coroutines;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

// Result of a continuation together with its cancellation handlers and cancel cause
final class CompletedContinuation {
	public final Object result;
	
	public final CancelHandler cancelHandler;
	
	public final Function1 onCancellation;
	
	public final Object idempotentResume;
	
	public final Throwable cancelCause;
	
	public CompletedContinuation(final Object result, final CancelHandler cancelHandler,
			final Function1 onCancellation, final Object idempotentResume, final Throwable cancelCause) {
		this.result = result;
		this.cancelHandler = cancelHandler;
		this.onCancellation = onCancellation;
		this.idempotentResume = idempotentResume;
		this.cancelCause = cancelCause;
	}
	
	/**
	 * Each set mask bit nulls one argument: 2 the cancel handler, 4 onCancellation, 8
	 * idempotentResume and 0x10 the cancel cause. Bit 1 is never checked, so result is always
	 * kept. For example mask 0x1E keeps only result. The marker is never read.
	 */
	public CompletedContinuation(Object result, CancelHandler cancelHandler, Function1 onCancellation, Object idempotentResume, Throwable cancelCause, int mask, DefaultConstructorMarker marker) {
		this(result, (mask & 2) != 0 ? null : cancelHandler,
				(mask & 4) != 0 ? null : onCancellation, (mask & 8) != 0 ? null : idempotentResume,
				(mask & 0x10) != 0 ? null : cancelCause);
	}
	
	/**
	 * Here a set bit works the other way round and keeps the existing field from
	 * completedContinuation in place of the argument. For example mask 0x1D (every bit but 2) with
	 * a new handler returns a copy that differs only in cancelHandler. The marker is never read.
	 */
	public static CompletedContinuation copyDefault(CompletedContinuation completedContinuation, Object result, CancelHandler cancelHandler, Function1 onCancellation, Object idempotentResume, Throwable cancelCause, int mask, Object marker) {
		if ((mask & 1) != 0) {
			result = completedContinuation.result;
		}
		
		if ((mask & 2) != 0) {
			cancelHandler = completedContinuation.cancelHandler;
		}
		
		if ((mask & 4) != 0) {
			onCancellation = completedContinuation.onCancellation;
		}
		
		if ((mask & 8) != 0) {
			idempotentResume = completedContinuation.idempotentResume;
		}
		
		if ((mask & 16) != 0) {
			cancelCause = completedContinuation.cancelCause;
		}
		
		return completedContinuation.copy(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
	}
	
	public final CompletedContinuation copy(Object result, final
	CancelHandler cancelHandler, final Function1 onCancellation, final Object idempotentResume,
			final Throwable cancelCause) {
		return new CompletedContinuation(result, cancelHandler, onCancellation, idempotentResume, cancelCause);
	}
	
	/**
	 * A non-null cancelCause is the only test.
	 */
	public final boolean hasCancelCause() {
		return this.cancelCause != null;
	}
	
	/**
	 * Runs cancelHandler first and then onCancellation, each through the matching method of
	 * continuation, and skips any that is null. The cause passed in is used, not this.cancelCause.
	 */
	public final void invokeHandlers(CancellableContinuationImpl continuation, Throwable cause) {
		CancelHandler cancelHandler = this.cancelHandler;
		if (cancelHandler != null) {
			continuation.callCancelHandler(cancelHandler, cause);
		}
		
		Function1 onCancellation = this.onCancellation;
		if (onCancellation != null) {
			continuation.callOnCancellation(onCancellation, cause);
		}
	}
	
	@Override
	public boolean equals(final Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof CompletedContinuation)) {
			return false;
		}
		
		final CompletedContinuation other = (CompletedContinuation) object;
		if (!Intrinsics.areEqual(this.result, other.result)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.cancelHandler, other.cancelHandler)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.onCancellation, other.onCancellation)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.idempotentResume, other.idempotentResume)) {
			return false;
		}
		if (!Intrinsics.areEqual(this.cancelCause, other.cancelCause)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Mixes the five fields in declaration order with the usual multiplier 31, counting null as 0.
	 * This keeps the hash in step with equals, which compares the same five fields.
	 */
	@Override
	public int hashCode() {
		int hashCode = this.result == null ? 0 : this.result.hashCode();
		hashCode = hashCode * 31 + (this.cancelHandler == null ? 0 : this.cancelHandler.hashCode());
		hashCode = hashCode * 31 + (this.onCancellation == null ? 0 : this.onCancellation.hashCode());
		hashCode = hashCode * 31 + (this.idempotentResume == null ? 0 : this.idempotentResume.hashCode());
		hashCode = hashCode * 31 + (this.cancelCause == null ? 0 : this.cancelCause.hashCode());
		return hashCode;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CompletedContinuation(result=");
		sb.append(this.result);
		sb.append(", cancelHandler=");
		sb.append(this.cancelHandler);
		sb.append(", onCancellation=");
		sb.append(this.onCancellation);
		sb.append(", idempotentResume=");
		sb.append(this.idempotentResume);
		sb.append(", cancelCause=");
		sb.append(this.cancelCause);
		sb.append(')');
		return sb.toString();
	}
}
