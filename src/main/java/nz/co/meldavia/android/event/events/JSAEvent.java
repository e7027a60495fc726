package nz.co.meldavia.android.event.events;

/**
 * Base of every event handed to a {@link nz.co.meldavia.android.event.JSAOnEventListener}.
 * Cloneable, so subclasses can copy themselves through super.clone().
 */
public abstract class JSAEvent implements Cloneable {
	
}
