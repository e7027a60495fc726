package nz.co.meldavia.android.model;

import android.content.Context;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 *
 * A component for persisting loose state data with an underlying data platform, built on the mechanisms available
 * in {@link JSAModelBase}, that dispatches events when properties in the model change.
 *
 * @see nz.co.meldavia.android.model.JSAModelBase
 */
public abstract class JSAModel extends JSAModelBaseSerialize implements Serializable {

    private static final long serialVersionUID = -3782700165369705457L;

    /**
     * Constructs an instance of {@link nz.co.meldavia.android.model.JSAModel}.
     * <br>
     *
     * @param context a {@link android.content.Context} passed on to the base model.
     *
     * @see Context
     */
    public JSAModel(Context context) {
        super(context);
    }

    /**
     * Delegates to {@link #onLoadModelInto(JSAModel, Set)} and falls back to the super implementation when that
     * returns {@code null}.
     * <br>
     *
     * @param loadedModel {@link JSAModel} containing data loaded from the persistent medium.
     * @param recordedDispatchedEvents the property names recorded as dispatched.
     *
     * @return a {@link java.util.List} of {@link nz.co.meldavia.android.tuple.JSATuple tuples} of property name and value.
     */
    @Override
    protected final List<JSATuple<String, Object>> onLoadModelInto(JSAModelBaseSerialize loadedModel, Set<String> recordedDispatchedEvents) {
        // The cast holds only if the loaded model is a JSAModel; otherwise a ClassCastException is
        // thrown.
        List<JSATuple<String, Object>> dispatchEvents = onLoadModelInto((JSAModel)loadedModel, recordedDispatchedEvents);

        // A null from the hook means the subclass declines, so the base class builds the dispatch
        // list; an empty list is used as is.
        if (dispatchEvents == null) {
            dispatchEvents = super.onLoadModelInto(loadedModel, recordedDispatchedEvents);
        }

        return dispatchEvents;
    }

    /**
     * Hook for subclasses, called with the loaded model.
     * <br>
     *
     * @param loadedModel the loaded {@link JSAModel} object instance
     * @param recordedDispatchedEvents the property names recorded as dispatched.
     *
     * @return a {@link java.util.List} of {@link nz.co.meldavia.android.tuple.JSATuple tuples} of property name and
     * value, or {@code null} to use the default implementation.
     */
    protected List<JSATuple<String, Object>> onLoadModelInto(JSAModel loadedModel, Set<String> recordedDispatchedEvents) {
        return null;
    }

    /**
     * Source retention: the marker is discarded at compile time and cannot be read at runtime.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Target({ElementType.METHOD, ElementType.FIELD})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Event {
        String[] value();
    }

    /**
     * Runtime retention is required because listener methods carrying this are found by reflection
     * when the listener registers; each value is a property name whose events call the method.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface EventMethod {
        String[] value();
    }

    /**
     * Put on a listener class to skip scanning its methods, leaving only its plain onEvent
     * callback.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface IgnoreEventMethods {}

    /**
     * Gives outside classes access to the model's protected persistence and event methods.
     */
    public static class Trojan {

        /**
         * Section: Persistence
         */

        public static void saveModel(JSAModel model, OnSaveModelListener listener) {
            model.saveModel(listener);
        }

        public static void loadModelInto(JSAModel model, OnLoadModelIntoListener listener) {
            model.loadModelInto(listener);
        }

        public static void loadModelIntoBackground(JSAModel model, OnLoadModelIntoListener listener) {
            model.loadModelIntoBackground(listener);
        }

        public static void loadModelIntoBackground(JSAModel model, long firstExecutionOffsetMillis, OnLoadModelIntoListener listener) {
            model.loadModelIntoBackground(firstExecutionOffsetMillis, listener);
        }

        public static void resetPersistentData(JSAModel model) {
            model.resetPersistentData();
        }

        public static void resetPersistentData(JSAModel model, Set<String> reservedProperties) {
            model.resetPersistentData(reservedProperties);
        }

        /**
         * Section: Events
         */

        public static void registerEventDispatchListener(JSAModel model, EventDispatchListener listener) {
            model.registerEventDispatchListener(listener);
        }

        public static void unregisterEventDispatchListener(JSAModel model, EventDispatchListener listener) {
            model.unregisterEventDispatchListener(listener);
        }

        public static boolean runOnBackgroundThread(JSAModel model, Runnable runnable) {
            return model.runOnBackgroundThread(runnable);
        }
    }

    /**
     * Collects reported property names in a set, so duplicates are kept once; the returned set is
     * the live internal one.
     */
    public static class SimpleEventDispatchListener implements EventDispatchListener {

        private final Set<String> mDispatchedEvents;

        public SimpleEventDispatchListener() {
            mDispatchedEvents = new HashSet<String>();
        }

        @Override
        public void addDispatchedEvent(String propertyName) {
            mDispatchedEvents.add(propertyName);
        }

        @Override
        public Set<String> getDispatchedEvents() {
            return mDispatchedEvents;
        }
    }
}
