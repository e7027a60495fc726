/*
 * Fans one event out to many listeners while being a listener itself, so composites can nest.
 * Listeners are kept either strongly or through weak references in two lists, and registerListener
 * keeps at most one entry per listener across both. Every method that changes or reads the lists
 * is synchronized on the instance. onEvent gets a merged list from getRegisteredListeners under
 * the lock, then calls each listener outside it.
 */
package nz.co.meldavia.android.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.events.JSAEvent;
import nz.co.meldavia.android.util.JSAWeakUtil;

public class JSACompositeEventListener<E extends JSAEvent> implements JSAICompositeEventListener<E>,
	JSAOnEventListener<E> {
    
    private List<WeakReference<JSAOnEventListener<E>>> mWeakListeners = new ArrayList<WeakReference<JSAOnEventListener<E>>>();
    private List<JSAOnEventListener<E>> mListeners = new ArrayList<JSAOnEventListener<E>>();

    // listener methods
    
    public synchronized boolean registerListener(JSAOnEventListener<E> listener) {
	return registerListener(listener, false);
    }
    
    public synchronized boolean registerListener(JSAOnEventListener<E> listener, boolean weaklyReferenceListener) {
	boolean added;
	
	// The check covers both lists, so a listener already held weakly is not added again as strong,
	// and the reverse.
	if (isListenerRegistered(listener)) {
	    added = false;
	} else {
	    if (weaklyReferenceListener) {
		mWeakListeners.add(new WeakReference<JSAOnEventListener<E>>(listener));
	    } else {
		mListeners.add(listener);
	    }
	    added = true;
	}
	
	return added;
    }
    
    public synchronized boolean isListenerRegistered(JSAOnEventListener<E> listener) {
	return
	    (JSAWeakUtil.contains(mWeakListeners, listener) ||
	     mListeners.contains(listener));
    }
    
    public synchronized boolean unregisterListener(JSAOnEventListener<E> listener) {
	// Short-circuits: if the weak list held the listener, the strong list is not touched. This is
	// enough because registration keeps one entry per listener.
	return
	    (JSAWeakUtil.remove(mWeakListeners, listener) ||
	     mListeners.remove(listener));
    }
    
    public synchronized List<JSAOnEventListener<E>> getRegisteredListeners() {
	ArrayList<JSAOnEventListener<E>> listeners = JSAWeakUtil.strip(mWeakListeners);
	
	listeners.addAll(mListeners);
	
	return listeners;
    }
    
    public synchronized void transferListeners(JSACompositeEventListener<E> compositeListener) {
	if (compositeListener == null) {
	    throw new IllegalArgumentException();
	}
	
	// Weak entries move as weak and strong ones as strong. Cleared references are dropped, and the
	// target's registerListener skips any listener it already holds.
	for (WeakReference<JSAOnEventListener<E>> listenerRef : mWeakListeners) {
	    JSAOnEventListener<E> listener = listenerRef.get();
	    
	    if (listener != null) {
		compositeListener.registerListener(listener, true); // add listener as weak reference
	    }
	}
	
	for (JSAOnEventListener<E> listener : mListeners) { 
	    compositeListener.registerListener(listener);
	}
	
	mWeakListeners.clear();
	mListeners.clear();
    }
    
    // on event
    
    public void onEvent(E event) {
	List<JSAOnEventListener<E>> listeners = getRegisteredListeners();
	
	for (JSAOnEventListener<E> listener : listeners) {
	    listener.onEvent(event);
	}
    }
    
}
