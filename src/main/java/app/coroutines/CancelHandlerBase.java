/*
 * Base for cancel handlers; a subclass supplies invoke, which receives the cancellation cause.
 */
package app.coroutines;

import kotlin.jvm.functions.Function1;

public abstract class CancelHandlerBase extends G1.q_2 implements Function1 {
	public abstract void invoke(Throwable cause);
}
