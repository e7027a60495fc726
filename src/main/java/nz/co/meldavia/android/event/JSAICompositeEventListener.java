package nz.co.meldavia.android.event;

import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * Something that listeners can register with to receive its events of type E.
 */
public interface JSAICompositeEventListener<E extends JSAEvent> {
	
	boolean isListenerRegistered(JSAOnEventListener<E> listener);
	
	boolean registerListener(JSAOnEventListener<E> listener);
	
	/**
	 * A weakly referenced listener does not keep its owner from being collected.
	 */
	boolean registerListener(JSAOnEventListener<E> listener, boolean weaklyReferenceListener);
	
	/**
	 * A strongly held listener keeps its owner reachable until it is unregistered.
	 */
	boolean unregisterListener(JSAOnEventListener<E> listener);
	
}
