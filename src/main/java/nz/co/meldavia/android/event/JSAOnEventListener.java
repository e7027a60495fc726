package nz.co.meldavia.android.event;

/**
 * Receives events of type E.
 */
public interface JSAOnEventListener<E> {
	
	/**
	 * Called on whatever thread the source dispatches its events from.
	 */
	void onEvent(E event);
	
}
