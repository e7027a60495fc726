/*
 * Two events with the same property name but different values collapse into one hash set entry, so
 * equals and hashCode treat them as equal despite the values.
 */
package nz.co.meldavia.android.event.events;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class JSAPropertyChangeEventTest {

    @Test
    public void eventsWithTheSamePropertyNameAreOneSetEntry() {
        Set<JSAPropertyChangeEvent> events = new HashSet<JSAPropertyChangeEvent>();
        events.add(new JSAPropertyChangeEvent("visible_task_count", 3));
        events.add(new JSAPropertyChangeEvent("visible_task_count", 4));

        assertEquals(1, events.size());
    }
}
