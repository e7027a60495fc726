/*
 * Installs a composite event listener that, besides calling each listener's generic onEvent,
 * routes property changes to annotated listener methods by property name. When a listener is
 * registered, a container scans its class once for methods whose names start with "onEvent" and
 * carry @EventMethod, and maps each listed property name to those methods. On each event the
 * composite copies its containers and passes the event to each one. A container calls the generic
 * onEvent unless a plain onEvent is annotated, then invokes the methods mapped to the event's
 * property name. Listeners are held weakly in both the map and the container.
 */
package nz.co.meldavia.android.model;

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

abstract class JSAModelBaseEventMethod extends JSAModelBase {

    protected JSAModelBaseEventMethod() {
        super(false);
    }

    protected JSAModelBaseEventMethod(boolean applicationModel) {
        super(applicationModel);
    }

    /**
     * Final so that every subclass uses ModelEventListener, which the cast in getEventListener
     * relies on.
     */
    @Override
    protected final JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
        return new ModelEventListener();
    }

    @Override
    protected final ModelEventListener getEventListener() {
        return (ModelEventListener)super.getEventListener();
    }

    /**
     * Keeps one container of reflected event methods per registered listener; the WeakHashMap
     * drops a container once its listener key is no longer strongly reachable.
     */
    private static class ModelEventListener extends JSACompositeEventListener<JSAPropertyChangeEvent> {

        private final Map<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer> mContainerMap;

        public ModelEventListener() {
            mContainerMap = new WeakHashMap<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer>();
        }

        @Override
        public synchronized boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener, boolean weaklyReferenceListener) {
            // The container is built only when the base class accepts the registration, so the
            // reflective scan runs once per accepted registration, and a new container replaces
            // any old one for the same listener.
            boolean superResult = super.registerListener(listener, weaklyReferenceListener);

            if (!superResult) return false;

            ModelEventMethodContainer container = new ModelEventMethodContainer(listener);
            mContainerMap.put(listener, container);

            return true;
        }

        @Override
        public synchronized boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
            boolean superResult = super.unregisterListener(listener);

            if (!superResult) return false;

            // Removing the container stops this composite from delivering further events to that
            // listener.
            mContainerMap.remove(listener);

            return true;
        }

        @Override
        public void onEvent(JSAPropertyChangeEvent event) {
            List<ModelEventMethodContainer> listenerList;

            synchronized(this) {
                // The containers are copied under the lock and invoked outside it, so listeners
                // can register or unregister during a callback; such changes take effect from the
                // next event.
                listenerList = new ArrayList<ModelEventMethodContainer>(mContainerMap.values());
            }

            for (ModelEventMethodContainer container : listenerList) {
                container.onEvent(event);
            }
        }
    }

    /**
     * Holds a weak reference to one listener and a map from property name to that listener's
     * annotated methods, built once in the constructor.
     */
    private static class ModelEventMethodContainer {

        private static final String ON_EVENT_PREFIX = "onEvent";
        private static final int ON_EVENT_METHOD_NAME_LENGTH = ON_EVENT_PREFIX.length();

        private final WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>> mListener;
        private final Map<String, List<Method>> mEventMethodMap;
        private final boolean mIsOnEventAnnotated;

        private ModelEventMethodContainer(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
            if (listener == null) throw new IllegalArgumentException();
            mEventMethodMap = new HashMap<String, List<Method>>();
            mListener = new WeakReference<JSAOnEventListener<JSAPropertyChangeEvent>>(listener);

       		// With @IgnoreEventMethods on the listener class, no methods are scanned, so
       		// mIsOnEventAnnotated stays false and only the generic onEvent is called.
       		boolean ignoreEventMethods = listener.getClass().getAnnotation(JSAModel.IgnoreEventMethods.class) != null;
            
            // getDeclaredMethods returns private methods but only those declared by the listener's
            // own class, in no guaranteed order, so inherited annotated methods are not found.
            Method[] methods = (ignoreEventMethods ? new Method[0] : listener.getClass().getDeclaredMethods());
            boolean isOnEventAnnotated = false;
             
            JSAModel.EventMethod eventMethodAnnotation;

            for (Method method : methods) {
                if (!method.getName().startsWith(ON_EVENT_PREFIX)) continue;

                eventMethodAnnotation = method.getAnnotation(JSAModel.EventMethod.class);
                if (eventMethodAnnotation == null) continue;

                // an annotated plain onEvent replaces the generic listener callback
                if (method.getName().length() == ON_EVENT_METHOD_NAME_LENGTH) {
                    // A name of exactly seven characters is plain onEvent. onEventScore, at twelve
                    // characters, is only mapped, while annotating onEvent itself stops the
                    // generic call for every event.
                    isOnEventAnnotated = true;
                }
                addAnnotatedMethodToMap(method, eventMethodAnnotation);
            }

            mIsOnEventAnnotated = isOnEventAnnotated;
        }

        private void addAnnotatedMethodToMap(Method method, JSAModel.EventMethod eventMethod) {
            if (method == null || eventMethod == null) throw new IllegalArgumentException();

            Class<?>[] parameterTypes = method.getParameterTypes();

            // The single parameter must be exactly JSAPropertyChangeEvent, neither a supertype nor
            // a subtype; any other signature is logged and skipped.
            if (parameterTypes.length != 1 || !parameterTypes[0].equals(JSAPropertyChangeEvent.class)) {
                JSALogUtil.w(new StringBuilder("the method ").append(method.getName()).append(" has an invalid signature for @EventMethod annotation").toString());
                return;
            }

            // Lets invoke reach private methods or methods that are otherwise inaccessible.
            method.setAccessible(true);

            String[] events = eventMethod.value();

            // The method is listed under each property name in the annotation; a name repeated in
            // the array adds it twice, so the method runs twice per event.
            for (String event : events) {
                List<Method> methodList = mEventMethodMap.get(event);

                if (methodList != null) {
                    methodList.add(method);
                } else {
                    methodList = new ArrayList<Method>();
                    methodList.add(method);
                    mEventMethodMap.put(event, methodList);
                }
            }
        }

        private void onEvent(JSAPropertyChangeEvent event) {
            JSAOnEventListener<JSAPropertyChangeEvent> listener = mListener.get();
            // The listener has been garbage-collected, so there is nothing to call.
            if (listener == null) return;

            // The generic callback runs first, then the methods mapped to the event's property
            // name.
            if (!mIsOnEventAnnotated) {
                listener.onEvent(event);
            }

            List<Method> methodList = mEventMethodMap.get(event.getPropertyName());

            if (methodList != null) {
                for (Method method : methodList) {
                    try {
                        method.invoke(listener, event);
                    } catch (IllegalArgumentException e) {
                        logOnEventException(e, method);
                    } catch (IllegalAccessException e) {
                        logOnEventException(e, method);
                    } catch (InvocationTargetException e) {
                        // Each failure is logged and the loop goes on to the next method;
                        // InvocationTargetException wraps whatever the method itself threw.
                        logOnEventException(e, method);
                    }
                }
            }
        }

        private void logOnEventException(Exception exception, Method method) {
            JSAOnEventListener<JSAPropertyChangeEvent> listener = mListener.get();
            // If the weak reference has been cleared, a placeholder is logged in place of the
            // class name.
            String listenerName = (listener != null ? listener.getClass().getSimpleName() : " nulled reference");

            StringBuilder logBuilder = new StringBuilder("error invoking annotated event method ");
            logBuilder.append(method.getName()).append(" on object ").append(listenerName);

            JSALogUtil.e(logBuilder.toString(), exception);
        }
    }
}
