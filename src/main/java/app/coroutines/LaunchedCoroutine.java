package app.coroutines;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function2;

// Coroutine whose body is created up front and only started in onStart
final class LaunchedCoroutine extends CoroutineBase {
	private final Continuation handle;
	
	public LaunchedCoroutine(CoroutineContext parentContext, Function2 block) {
		super(parentContext, false);
		// Only creates the body here, with this coroutine as both receiver and completion. Nothing
		// runs until onStart.
		handle = IntrinsicsKt.createCoroutineUnintercepted(block, this, this);
	}
	@Override
	protected void onStart() {
		H1.a_2.b(handle, this);
	}
}
