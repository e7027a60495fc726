package nz.co.meldavia.android.deprecated;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * A model that broadcasts {@link JSAPropertyChangeEvent}s to registered listeners.
 * Listeners may declare methods whose names start with "onEvent" and annotate them
 * with {@link EventMethod}; such methods are invoked reflectively for the property
 * names listed in the annotation.
 */
@Deprecated
public abstract class JSAModel extends JSAModelBase {

    /**
     * Every listener registered on this model goes through a ModelEventListener, so
     * getEventListener can cast to it.
     */
    @Override
    protected final JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
        return new ModelEventListener();
    }

    @Override
    protected final ModelEventListener getEventListener() {
        // Safe only because constructEventListener is final and always returns a
        // ModelEventListener.
        return (ModelEventListener)super.getEventListener();
    }

    private static class ModelEventListener extends JSACompositeEventListener<JSAPropertyChangeEvent> {

        //Link between the listener and a object containing all of the annotated on event methods that
        //it contains
        private final Map<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer> mContainerMap;

        public ModelEventListener() {
            super();
            // Weak keys drop a container once its listener is collected, even if the listener was
            // never unregistered.
            mContainerMap = new WeakHashMap<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer>();
        }

        @Override
        public synchronized boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
            // Forwarded with a strong reference so that both overloads build the method container
            // in one place.
            return registerListener(listener, false);
        }

        @Override
        public synchronized boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener, boolean weaklyReferenceListener) {

            //invoke super to register the listener
            final boolean success = super.registerListener(listener, weaklyReferenceListener);

            // A failed registration, for example a duplicate, leaves the existing container
            // untouched.
            if(!success){
                return false;
            }

            //add the container from that listener
            mContainerMap.put(listener, new ModelEventMethodContainer(listener));

            //return success
            return true;
        }

        @Override
        public synchronized boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {

            //call super method to unregister the listener
            final boolean success = super.unregisterListener(listener);

            // Only a listener that super really removed loses its container, keeping the two
            // collections in step.
            if(!success){
                return false;
            }

            //remove the container which contains the event methods
            mContainerMap.remove(listener);

            //return success
            return true;

        }

        @Override
        public void onEvent(JSAPropertyChangeEvent event) {
            List<ModelEventMethodContainer> containers;

            synchronized (this) {
                // Copied under the lock so that listeners can register or unregister from inside a
                // callback without a concurrent modification error.
                containers = new ArrayList<ModelEventMethodContainer>(mContainerMap.values());
            }

            for (ModelEventMethodContainer container : containers) {
                // Each container sends the event to its own listener, both plain onEvent and
                // annotated methods.
                container.onEvent(event);
            }

        }
    }

    /**
     * Container class which gets information about annotations of a particular listener on construction
     * and reflectively calls them if their signature matches the event
     */
    private static class ModelEventMethodContainer {

        //on event calls get filtered by the annotation values
        private final Map<String, List<Method>> mEventMethodMap;

        //weak reference to listener so when its dereferenced garbage collection should occur
        private final WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>> mListener;

        private final boolean mIsOnEventAnnotated;

        private final static String ON_EVENT_PREFIX = "onEvent";
        /**
         * Used only to tell the exact name "onEvent" apart from longer names such as
         * "onEventName".
         */
        private final static int ON_EVENT_METHOD_NAME_LENGTH = 7;//length of "onEvent" itself

        private ModelEventMethodContainer(JSAOnEventListener<JSAPropertyChangeEvent> listener){

            if(listener == null){
                throw new IllegalArgumentException();
            }

            mEventMethodMap = new HashMap<String, List<Method>>();
            mListener = new WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>>(listener);

            //get the methods and add them to the map
            final boolean ignoreEventMethods = listener.getClass().getAnnotation(IgnoreEventMethods.class) != null;
            // With @IgnoreEventMethods the map stays empty and mIsOnEventAnnotated stays false, so
            // only plain onEvent is called. getDeclaredMethods skips inherited methods, so
            // annotations on a superclass are never found.
            final Method[] listenerMethods = ignoreEventMethods ? new Method[0] : listener.getClass().getDeclaredMethods();

            boolean onEventAnnotated = false;

            for(Method method : listenerMethods){

                //make sure method follows convention
                if(!method.getName().startsWith(ON_EVENT_PREFIX)){
                    continue;
                }

                //get annotation, if null don't care about this method
                final EventMethod annotation = method.getAnnotation(EventMethod.class);
                if(annotation == null){
                    continue;
                }

                //check if onEvent has been annotated
                if(method.getName().length() == ON_EVENT_METHOD_NAME_LENGTH){
                    onEventAnnotated = true;
                }

                // A method with the wrong signature still sets onEventAnnotated above, even though
                // it is then rejected here.
                addAnnotatedMethodToMap(method, annotation);
            }

            mIsOnEventAnnotated = onEventAnnotated;
        }

        private void addAnnotatedMethodToMap(Method method, EventMethod annotation){

            if(method == null || annotation == null){
                throw new IllegalArgumentException();
            }

            //ensure the method signature matches the requirement of @EventMethod annotation
            final Class<?>[] methodParameterTypes = method.getParameterTypes();
            // Only a method taking exactly one JSAPropertyChangeEvent is accepted; a subclass or
            // supertype parameter is rejected.
            if(!(methodParameterTypes.length == 1 && methodParameterTypes[0].equals(JSAPropertyChangeEvent.class))){
                JSALogUtil.w("the method " + method.getName() + " has an invalid signature for @EventMethod annotation");
                return;
            }

            //force access to true
            method.setAccessible(true);

            // A property name listed twice in one annotation adds the method twice, so it runs
            // twice per event.
            for(String event : annotation.value()){

                //get the list associated with the event
                final List<Method> methodList = mEventMethodMap.get(event);

                //if the list exists already append the method to it
                if(methodList != null){
                    methodList.add(method);
                }else{
                    final List<Method> newMethodList = new ArrayList<Method>();
                    newMethodList.add(method);
                    mEventMethodMap.put(event, newMethodList);
                }
            }
        }

        private void onEvent(JSAPropertyChangeEvent event){

            final JSAOnEventListener<JSAPropertyChangeEvent> listener = mListener.get();

            // The listener has been garbage collected, so nothing is delivered.
            if(listener == null){
                return;
            }

            if(!mIsOnEventAnnotated){
                listener.onEvent(event);
            }

            //get the list associated with the event
            final List<Method> methodList = mEventMethodMap.get(event.getPropertyName());

            // No annotated method listens to this property name.
            if(methodList == null){
                return;
            }

            // One failing handler is logged and does not stop the others, and the exception is not
            // passed to the caller.
            for(Method annotatedMethod : methodList){

                try {
                    //call the annotated method
                    annotatedMethod.invoke(listener, event);
                } catch (IllegalArgumentException e) {
                    logOnEventException(e, annotatedMethod);
                } catch (IllegalAccessException e) {
                    logOnEventException(e, annotatedMethod);
                } catch (InvocationTargetException e) {
                    logOnEventException(e, annotatedMethod);
                }

            }
        }

        private void logOnEventException(Exception e, Method annotatedMethod){
            final JSAOnEventListener<JSAPropertyChangeEvent> strongListener = mListener.get();
            // The listener may have been collected since dispatch began.
            String listener = strongListener != null ? strongListener.getClass().getSimpleName() : " nulled reference";
            JSALogUtil.e("error invoking annotated event method " + annotatedMethod.getName() + " on object " + listener);
        }
    }

    /**
     * This annotation is used to notify the compiler that a function should be able to listen to events.
     */
    @Retention(RetentionPolicy.SOURCE)
    @Target(ElementType.METHOD)
    public static @interface Event{
        /**
         * Source retention only, so the runtime dispatch never sees this annotation; the runtime
         * uses EventMethod.
         */
        String[] value();
    }

    /**
     * This annotation is checked against the event method definitions of the
     * listener for on event listener methods.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public static @interface EventMethod{
        //the property names of the events this method will listen to
        String[] value();
    }

    /**
     * Add this annotation to a listener class to have its {@link EventMethod}-annotated
     * methods ignored; only {@link JSAOnEventListener#onEvent(Object)} is then called.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public static @interface IgnoreEventMethods{}

    /**
     * Trojan class to expose non-public methods in {@link JSAModel}
     */
    public static class Trojan{
        /**
         * Gives callers outside the class access to the model's non-public background runner.
         */
        public static boolean runOnBackgroundThread(JSAModel model, Runnable task){
            return model.runOnBackgroundThread(task);
        }
    }
}
