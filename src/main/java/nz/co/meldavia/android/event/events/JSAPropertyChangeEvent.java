/*
 * Describes a change to one named property, with an optional new value. Identity rests on the name
 * alone: equals treats another event or a bare String with the same name as a match, and ignores
 * the value.
 */
package nz.co.meldavia.android.event.events;

import nz.co.meldavia.android.util.JSAObjectUtil;

public class JSAPropertyChangeEvent extends JSAEvent {
    
    private String mPropertyName;
    private Object mValue;
    
    // constructor

    public JSAPropertyChangeEvent(String propertyName) {
	this(propertyName, null);
    }
    
    public JSAPropertyChangeEvent(String propertyName, Object value) {
	// A null name is rejected up front because equals and hashCode dereference it.
	if (propertyName == null) {
	    throw new IllegalArgumentException();
	}
	
	mPropertyName = propertyName;
	mValue = value;
    }

    // get data
    
    public String getPropertyName() {
	return mPropertyName;
    }
    
    public Object getValue() {
	return mValue;
    }
    
    // clone
    
    @Override
    protected JSAPropertyChangeEvent clone() {
	try {
	    JSAPropertyChangeEvent event = (JSAPropertyChangeEvent) super.clone();
	    
	    if (event.mPropertyName != null) {
		event.mPropertyName = new String(event.mPropertyName);
	    }
	    
	    // The value is copied only when it is Cloneable and the helper returns a non-null copy;
	    // otherwise the clone shares the original value object.
	    if (event.mValue != null) {
		if (event.mValue instanceof Cloneable) {
		    Object valueClone = JSAObjectUtil.cloneNoException((Cloneable) event.mValue);
		    
		    if (valueClone != null) {
			event.mValue = valueClone;
		    }
		}
	    }
	    
	    return event;
	} catch (CloneNotSupportedException e) {
	    throw new IllegalStateException();
	}
    }
    
    // equals
    
    @Override
    public boolean equals(Object o) {
	boolean matches = false;
	
	if (o instanceof JSAPropertyChangeEvent) {
	    matches = ((JSAPropertyChangeEvent) o).mPropertyName.equals(mPropertyName);
	} else if (o instanceof String) {
	    matches = ((String) o).equals(mPropertyName);
	}
	
	return matches;
    }
    
    // hashcode
    
    @Override
    public int hashCode() {
	// Only the property name, as equals compares the name alone (and a String of that name
	// hashes the same).
	return mPropertyName.hashCode();
    }
    
    // to string
    
    @Override
    public String toString() {
	return mPropertyName + " " + mValue;
    }

}
