/*
 * Shared singleton handle whose dispose does nothing; it never accepts a child's cancellation,
 * since childCancelled returns false, and it has no parent.
 */
package app.coroutines;

/**
 * A handle that does nothing.
 */
public final class NonDisposableHandle implements DisposableHandle, ChildHandle {
    public static final NonDisposableHandle INSTANCE = new NonDisposableHandle();
	
	private NonDisposableHandle() {
	}
	
	@Override
	public void dispose() {
	}
	
	@Override
	public boolean childCancelled(final Throwable cause) {
		return false;
	}
	
	@Override
	public Job getParent() {
		return null;
	}
	
	@Override
	public String toString() {
		return "NonDisposableHandle";
	}
}
