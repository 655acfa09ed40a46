/*
 * Pairs a resumed value with the callback to run if that value is cancelled.
 * ContinuationResults.wrapWithCancellation builds it only when a callback is given, and equality
 * compares both fields.
 */
package app.coroutines;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// A result paired with the handler to call when it gets cancelled
public final class CompletedWithCancellation {
	public final Object result;
	public final Function1 onCancellation;

	public CompletedWithCancellation(final Object single, final Function1 onCancellation) {
		this.result = single;
		this.onCancellation = onCancellation;
	}

	@Override
	public boolean equals(final Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof CompletedWithCancellation)) {
			return false;
		}

		final CompletedWithCancellation other = (CompletedWithCancellation) object;
		if (!Intrinsics.areEqual(this.result, other.result)) {
			return false;
		}
		return Intrinsics.areEqual(this.onCancellation, other.onCancellation);
	}

	@Override
	public int hashCode() {
		// Unlike result, onCancellation has no null guard here, so hashCode needs a non-null
		// callback. wrapWithCancellation never creates one with a null callback.
		return (this.result == null ? 0 : this.result.hashCode()) * 31 + this.onCancellation.hashCode();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CompletedWithCancellation(result=");
		sb.append(this.result);
		sb.append(", onCancellation=");
		sb.append(this.onCancellation);
		sb.append(')');
		return sb.toString();
	}
}
