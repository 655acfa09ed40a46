/*
 * Dispatcher that always reports a dispatch as needed and acts as its own immediate variant.
 */
package app.coroutines;

public final class ImmediateDispatcher extends G1.o_2 implements ImmediateProvider {
	@Override
	public boolean isDispatchNeeded () {
		return true;
	}
	
	@Override
	public ImmediateDispatcher getImmediate() {
		return this;
	}
	
	@Override
	public String toString() {
		return super.toString();
	}
}
