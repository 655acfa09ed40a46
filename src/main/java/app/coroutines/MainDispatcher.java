/*
 * Base for dispatchers that expose an immediate variant. describeMainDispatcher names this
 * instance when it is Dispatchers.Main or that dispatcher's immediate variant.
 */
package app.coroutines;

public abstract class MainDispatcher extends CoroutineDispatcher {
    public abstract MainDispatcher getImmediate();
	
	// Returns the Dispatchers.Main name this dispatcher is known by, or null
	protected final String describeMainDispatcher() {
		MainDispatcher main = Dispatchers.getMain();
		
		MainDispatcher immediate;
		if (this == main) {
			return "Dispatchers.Main";
		} else {
			try {
				immediate = main.getImmediate();
			} catch (UnsupportedOperationException e) {
				immediate = null;
			}
			
			if (this == immediate) {
				return "Dispatchers.Main.immediate";
			} else {
				return null;
			}
		}
	}
}
