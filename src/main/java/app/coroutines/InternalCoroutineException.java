/*
 * Unchecked exception that only carries a message and an underlying cause.
 */
package app.coroutines;

public final class InternalCoroutineException extends RuntimeException {
	public InternalCoroutineException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
