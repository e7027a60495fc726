/*
 * Builds alert dialogs whose buttons are installed by a pluggable, serializable configurator and
 * whose clicks are reported as typed events to registered listeners, together with a
 * support-library dialog fragment that wraps such a dialog. A JSADialog runs its configurator, or
 * a single-button default, in onCreate; the configurator's click handlers dismiss the dialog and
 * push a DialogEvent into the dialog's composite listener. The nested DialogFragment keeps title,
 * configurator, id, data and a callback flag in its arguments Bundle and applies them in
 * onCreateDialog. It forwards dialog events and cancels to the hosting activity when that activity
 * implements DialogFragmentEventListener and the callback flag allows it.
 */
package nz.co.meldavia.android.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import java.io.Serializable;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAICompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAEvent;

/**
 * Concrete dialogs extend this class and supply content; button setup is delegated to a
 * DialogConfigurator, and the listener registry methods of the interface are all passed straight
 * to one composite listener.
 */
public abstract class JSADialog extends AlertDialog implements JSAICompositeEventListener<JSADialog.DialogEvent> {

    private static final boolean DEBUG = false;

    /**
     * Null unless set by the four-argument constructor or setDialogConfigurator; onCreate then
     * falls back to a fresh DefaultDialogConfigurator.
     */
    private DialogConfigurator mDialogConfigurator;
    /**
     * Created per dialog instance; configurators reach it directly through dialog.mListener to
     * emit button events, and the fragment registers its forwarding listener here.
     */
    private JSACompositeEventListener<DialogEvent> mListener = new JSACompositeEventListener<DialogEvent>();

    protected JSADialog(Context context) {
        super(context);
    }

    protected JSADialog(Context context, int theme) {
        super(context, theme);
    }

    protected JSADialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * The only constructor that takes a configurator; the others leave it null so a DialogFragment
     * or subclass can set it before the dialog is created.
     */
    protected JSADialog(Context context, boolean cancelable, OnCancelListener cancelListener, DialogConfigurator dialogConfigurator){
        super(context, cancelable, cancelListener);

        mDialogConfigurator = dialogConfigurator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Buttons added with setButton have to exist before AlertDialog's onCreate lays out its
        // content, which is why configuring runs ahead of super.onCreate rather than after it.
        if (mDialogConfigurator != null) {
            mDialogConfigurator.configure(this);
        } else {
            new DefaultDialogConfigurator().configure(this);
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Same registration as registerListener but returns this, so a caller can chain it onto
     * construction.
     */
    public JSADialog addButtonClickHandler(JSAOnEventListener<DialogEvent> listener) {
        mListener.registerListener(listener);
        return this;
    }

    @Override
    public boolean isListenerRegistered(JSAOnEventListener<DialogEvent> listener) {
        return mListener.isListenerRegistered(listener);
    }

    @Override
    public boolean registerListener(JSAOnEventListener<DialogEvent> listener) {
        return mListener.registerListener(listener);
    }

    @Override
    public boolean registerListener(JSAOnEventListener<DialogEvent> listener, boolean weakReference) {
        return mListener.registerListener(listener, weakReference);
    }

    @Override
    public boolean unregisterListener(JSAOnEventListener<DialogEvent> listener) {
        return mListener.unregisterListener(listener);
    }

    /**
     * Exposes the composite so subclasses can emit their own DialogEvents through the same
     * listeners the configurators use.
     */
    protected JSACompositeEventListener<DialogEvent> getListener() {
        return mListener;
    }

    protected DialogConfigurator getDialogConfigurator() {
        return mDialogConfigurator;
    }

    /**
     * Has an effect only if called before onCreate runs, since the configurator is read only
     * there.
     */
    protected void setDialogConfigurator(DialogConfigurator dialogConfigurator) {
        mDialogConfigurator = dialogConfigurator;
    }

    /**
     * Event passed to listeners; the int type is the current way to tell buttons apart, and the
     * string type is kept alongside it for older listeners.
     */
    public static class DialogEvent extends JSAEvent {

        public static final int EVENT_TYPE_POSITIVE = 0;
        public static final int EVENT_TYPE_NEGATIVE = 1;
        public static final int EVENT_TYPE_NEUTRAL  = 2;
        /**
         * A cancel event comes only from DialogFragment.onCancel, with a null dialog, not from any
         * button handler here.
         */
        public static final int EVENT_TYPE_CANCEL   = 3;

        @Deprecated
        public static final String EVENT_OK = "ok";
        @Deprecated
        public static final String EVENT_CANCEL = "cancel";
        @Deprecated
        public static final String EVENT_NEUTRAL = "neutral";

        @Deprecated
        private final JSADialog mDialog;
        /**
         * One of the four EVENT_TYPE_ constants; the is* methods below each compare against
         * exactly one of them.
         */
        private final int mEventType;
        @Deprecated
        private final String mLegacyType;

        /**
         * Both negative-button and cancel events pass EVENT_CANCEL as the legacy string, so
         * getType() returns "cancel" for either while getEventType() returns 1 or 3.
         */
        protected DialogEvent(@Nullable JSADialog dialog, int eventType, @NonNull String legacyEventType) {
            mDialog = dialog;
            mEventType = eventType;
            mLegacyType = legacyEventType;
        }

        /**
         * Null for events built by the fragment's onCancel.
         */
        @Deprecated
        @Nullable
        public JSADialog getDialog() {
            return mDialog;
        }

        @Deprecated
        @NonNull
        public String getType() {
            return mLegacyType;
        }

        public int getEventType() {
            return mEventType;
        }

        public boolean isPositive() {
            return mEventType == EVENT_TYPE_POSITIVE;
        }

        public boolean isNegative() {
            return mEventType == EVENT_TYPE_NEGATIVE;
        }

        public boolean isNeutral() {
            return mEventType == EVENT_TYPE_NEUTRAL;
        }

        public boolean isCancel() {
            return mEventType == EVENT_TYPE_CANCEL;
        }
    }

    /**
     * Gives a dialog one acknowledge button; it is also what JSADialog.onCreate uses when no
     * configurator was supplied.
     */
    public static class DefaultDialogConfigurator implements DialogConfigurator {

        private static final long serialVersionUID = -7719445770044434561L;

        /**
         * Null means the platform "OK" string is resolved from the dialog's context on the first
         * configure.
         */
        private String mButtonText;

        public DefaultDialogConfigurator() {}

        public DefaultDialogConfigurator(String buttonText) {
            mButtonText = buttonText;
        }

        @Override
        public void configure(final JSADialog dialog) {

            // The resolved text is written back into the field, so later configure calls on the
            // same instance reuse it instead of looking it up again.
            if (mButtonText == null) {
                mButtonText = dialog.getContext().getString(android.R.string.ok);
            }

            // single button sits in the neutral slot but reports a positive event
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, mButtonText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onPositiveButtonClick(dialog);
                }
            });

        }

        /**
         * Dismisses first, then notifies, so listeners run after dismiss() has already been
         * requested; subclasses can override to change either step.
         */
        protected void onPositiveButtonClick(JSADialog dialog) {
            dialog.dismiss();

            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_POSITIVE, DialogEvent.EVENT_OK));
        }

    }

    /**
     * Installs a positive and a negative button, each of which dismisses the dialog and then emits
     * the matching event.
     */
    public static class DecisionDialogConfigurator implements DialogConfigurator {

        private static final long serialVersionUID = 5901699836023802819L;

        private String mPositiveButtonText;
        private String mNegativeButtonText;

        /**
         * With no texts, configure fills in the platform "OK" and "Cancel" strings.
         */
        public DecisionDialogConfigurator() {}

        /**
         * Resolves both resource ids immediately with the given context, so the configurator holds
         * plain strings and stays serializable.
         */
        public DecisionDialogConfigurator(Context context, int positiveButtonTextId, int negativeButtonTextId) {
            this(context.getString(positiveButtonTextId), context.getString(negativeButtonTextId));
        }

        public DecisionDialogConfigurator(String positiveButtonText, String negativeButtonText) {
            mPositiveButtonText = positiveButtonText;
            mNegativeButtonText = negativeButtonText;
        }

        @Override
        public void configure(final JSADialog dialog) {

            // Each missing text is filled once and kept in the field, as in the default
            // configurator.
            if (mPositiveButtonText == null) {
                mPositiveButtonText = dialog.getContext().getString(android.R.string.ok);
            }

            dialog.setButton(AlertDialog.BUTTON_POSITIVE, mPositiveButtonText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onPositiveButtonClick(dialog);
                }
            });

            if (mNegativeButtonText == null) {
                mNegativeButtonText = dialog.getContext().getString(android.R.string.cancel);
            }

            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mNegativeButtonText, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    onNegativeButtonClick(dialog);
                }
            });
        }

        /**
         * Emits a positive event carrying the legacy "ok" string, after dismissing the dialog.
         */
        protected void onPositiveButtonClick(JSADialog dialog) {
            dialog.dismiss();

            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_POSITIVE, DialogEvent.EVENT_OK));
        }

        /**
         * Emits a negative event whose legacy string is "cancel", the same string a fragment
         * cancel event carries.
         */
        protected void onNegativeButtonClick(JSADialog dialog) {
            dialog.dismiss();

            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_NEGATIVE, DialogEvent.EVENT_CANCEL));
        }

        /**
         * Same pattern as the other handlers but for the neutral event type; configure here only
         * installs positive and negative buttons.
         */
        protected void onNeutralButtonClick(JSADialog dialog) {
            dialog.dismiss();

            dialog.mListener.onEvent(new DialogEvent(dialog, DialogEvent.EVENT_TYPE_NEUTRAL, DialogEvent.EVENT_NEUTRAL));
        }
    }

    /**
     * Serializable so an instance can travel in a fragment's arguments Bundle and be restored with
     * it.
     */
    public interface DialogConfigurator extends Serializable {
        void configure(JSADialog dialog);
    }

    /**
     * Implemented by the hosting activity; dialogId and dialogData are the values set with setId
     * and setData, 0 and null when unset.
     */
    public interface DialogFragmentEventListener {
        void onDialogEvent(int dialogId, @Nullable Serializable dialogData, DialogEvent event);
    }

    /**
     * Fragment wrapper that keeps every setting in its arguments, so the setup is kept with the
     * fragment's arguments rather than only in fields; subclasses create the actual JSADialog.
     */
    public static abstract class DialogFragment<C extends DialogConfigurator> extends android.support.v4.app.DialogFragment {

        protected static final String ARGUMENT_TITLE = "title";
        protected static final String ARGUMENT_DIALOG_CONFIGURATOR = "dialog_configurator";
        protected static final String ARGUMENT_THEME = "theme";
        protected static final String ARGUMENT_CANCELABLE = "cancelable";
        protected static final String DIALOG_DATA = "dialog_data";
        protected static final String DIALOG_ID = "dialog_id";
        /**
         * Stored by showInternal; dispatchDialogEvent reads it with a default of true when the key
         * is absent.
         */
        protected static final String DIALOG_PERFORM_CALLBACK = "dialog_perform_callback";
        protected static final String ARGUMENT_INVERSE_BACKGROUND_FORCED = "inverse_background_forced";

        /**
         * Used when no tag is given, so showing another dialog without a tag replaces the current
         * one.
         */
        public static final String DEFAULT_FRAGMENT_TAG = "dialog";

        public DialogFragment<C> setId(int id) {
            putArgumentInt(DIALOG_ID, id);
            return this;
        }

        public DialogFragment<C> setData(Serializable serializable) {
            putArgumentSerializable(DIALOG_DATA, serializable);
            return this;
        }

        /**
         * The intersection bound makes the compiler require an activity that also implements
         * DialogFragmentEventListener whenever callbacks are enabled.
         */
        public <F extends FragmentActivity & DialogFragmentEventListener> void showAllowingStateLoss(F activity) {
            showInternal(activity, DEFAULT_FRAGMENT_TAG, true, true);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void showAllowingStateLoss(F activity, String tag) {
            if (tag == null) throw new IllegalArgumentException();

            showInternal(activity, tag, true, true);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void show(F activity) {
            showInternal(activity, DEFAULT_FRAGMENT_TAG, false, true);
        }

        public <F extends FragmentActivity & DialogFragmentEventListener> void show(F activity, String tag) {
            if (tag == null) throw new IllegalArgumentException();

            showInternal(activity, tag, false, true);
        }

        /**
         * The NoCallback variants accept any activity and store the callback flag as false, so no
         * events are forwarded even if the activity is a listener.
         */
        public void showAllowingStateLossNoCallback(FragmentActivity activity) {
            showInternal(activity, DEFAULT_FRAGMENT_TAG, true, false);
        }

        public void showAllowingStateLossNoCallback(FragmentActivity activity, String tag) {
            if (tag == null) throw new IllegalArgumentException();

            showInternal(activity, tag, true, false);
        }

        public void showNoCallback(FragmentActivity activity) {
            showInternal(activity, DEFAULT_FRAGMENT_TAG, false, false);
        }

        public void showNoCallback(FragmentActivity activity, String tag) {
            if (tag == null) throw new IllegalArgumentException();

            showInternal(activity, tag, false, false);
        }

        /**
         * Writes the callback flag before the fragment is added, since each argument setter calls
         * setArguments.
         */
        protected void showInternal(FragmentActivity activity, String tag, boolean allowStateLoss, boolean performCallback) {
            if (tag == null) throw new IllegalArgumentException();

            putArgumentBoolean(DIALOG_PERFORM_CALLBACK, performCallback);

            FragmentManager fm = activity.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            // An existing fragment under the same tag is removed in this same transaction, so the
            // new dialog replaces it in one commit.
            Fragment previousDialog = fm.findFragmentByTag(tag);
            if(previousDialog != null) {
                ft.remove(previousDialog);
            }

            // DialogFragment.show(ft, tag) adds this fragment and commits the transaction
            // normally; the other branch adds and commits with commitAllowingStateLoss instead.
            if (!allowStateLoss) {
                show(ft, tag);
            } else {
                ft.add(this, tag);
                ft.commitAllowingStateLoss();
            }
        }

        public static boolean removeDialog(FragmentActivity activity) {
            return removeDialog(activity, DEFAULT_FRAGMENT_TAG);
        }

        public static boolean removeDialog(FragmentActivity activity, String tag) {
            return removeDialog(activity.getSupportFragmentManager(), tag);
        }

        public static boolean removeDialog(FragmentManager supportFragmentManager) {
            return removeDialog(supportFragmentManager, DEFAULT_FRAGMENT_TAG);
        }

        public static boolean removeDialog(FragmentManager supportFragmentManager, String tag) {
            return removeDialogInternal(supportFragmentManager, tag, false);
        }

        public static boolean removeDialogAllowingStateLoss(FragmentActivity activity) {
            return removeDialogAllowingStateLoss(activity, DEFAULT_FRAGMENT_TAG);
        }

        public static boolean removeDialogAllowingStateLoss(FragmentActivity activity, String tag) {
            return removeDialogAllowingStateLoss(activity.getSupportFragmentManager(), tag);
        }

        public static boolean removeDialogAllowingStateLoss(FragmentManager supportFragmentManager) {
            return removeDialogAllowingStateLoss(supportFragmentManager, DEFAULT_FRAGMENT_TAG);
        }

        public static boolean removeDialogAllowingStateLoss(FragmentManager supportFragmentManager, String tag) {
            return removeDialogInternal(supportFragmentManager, tag, true);
        }

        /**
         * Returns true only when the tag names a DialogFragment; with no fragment, or a fragment
         * of another type under the tag, nothing is changed and false is returned.
         */
        protected static boolean removeDialogInternal(FragmentManager supportFragmentManager, String tag, boolean allowStateLoss) {
            boolean result = false;

            Fragment fragment = supportFragmentManager.findFragmentByTag(tag);
            if (fragment != null && fragment instanceof android.support.v4.app.DialogFragment) {
                android.support.v4.app.DialogFragment dialogFragment = (android.support.v4.app.DialogFragment) fragment;
                if (allowStateLoss) {
                    // support-v4 r7 has no dismissAllowingStateLoss; removing the fragment dismisses its dialog
                    supportFragmentManager.beginTransaction().remove(dialogFragment).commitAllowingStateLoss();
                } else {
                    dialogFragment.dismiss();
                }
                result = true;
            }

            return result;
        }

        /**
         * Subclasses build the dialog here; onCreateDialog then applies the stored arguments on
         * top of what they return.
         */
        protected abstract JSADialog onCreateDialogInternal(Bundle savedInstanceState);

        /**
         * Final so the argument handling and event forwarding always run; subclasses customise
         * through onCreateDialogInternal instead.
         */
        @Override
        public final JSADialog onCreateDialog(Bundle savedInstanceState) {
            JSADialog dialog = onCreateDialogInternal(savedInstanceState);

            dialog.setInverseBackgroundForced(getArgumentInverseBackgroundForced());

            String title = getArgumentTitle();
            if (title != null) dialog.setTitle(title);

            DialogConfigurator dialogConfigurator = getArgumentDialogConfigurator();
            // A stored configurator replaces any the subclass set; this happens before the dialog
            // is shown, so JSADialog.onCreate picks it up.
            if (dialogConfigurator != null) dialog.setDialogConfigurator(dialogConfigurator);

            // The anonymous listener is referenced by nothing but the dialog, and it is registered
            // with the weakReference flag false.
            dialog.registerListener(new JSAOnEventListener<DialogEvent>() {
                @Override
                public void onEvent(DialogEvent event) {
                    dispatchDialogEvent(event);
                }
            }, false);

            return dialog;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancel reaches the fragment rather than the dialog's listener, so the event is built
            // here with no dialog reference.
            dispatchDialogEvent(new DialogEvent(null, DialogEvent.EVENT_TYPE_CANCEL, DialogEvent.EVENT_CANCEL));
        }

        /**
         * Forwards only when the activity implements the listener interface and the callback flag
         * is not false; for example after showNoCallback(activity) the flag is false and events
         * stop here.
         */
        final void dispatchDialogEvent(DialogEvent event) {

            if (getActivity() instanceof DialogFragmentEventListener &&
                    getArguments().getBoolean(DIALOG_PERFORM_CALLBACK, true)) {

                DialogFragmentEventListener fragmentListener = (DialogFragmentEventListener) getActivity();
                // Missing id or data give 0 and null, matching an unset setId or setData.
                int id = getArguments().getInt(DIALOG_ID, 0);
                Serializable data = getArguments().getSerializable(DIALOG_DATA);
                fragmentListener.onDialogEvent(id, data, event);
            }

        }

        @Override
        public JSADialog getDialog() {
            // Cast holds because onCreateDialog only ever returns a JSADialog.
            return (JSADialog) super.getDialog();
        }

        protected Bundle putArgumentTitle(String title) {
            return putArgumentString(ARGUMENT_TITLE, title);
        }

        protected Bundle putArgumentTitle(Context context, int resId) {
            return putArgumentString(ARGUMENT_TITLE, context.getString(resId));
        }

        protected Bundle putArgumentDialogConfigurator(C configurator) {
            return putArgumentSerializable(ARGUMENT_DIALOG_CONFIGURATOR, configurator);
        }

        protected Bundle putArgumentTheme(int resId) {
            return putArgumentInt(ARGUMENT_THEME, resId);
        }

        protected Bundle putArgumentInverseBackgroundForced(boolean inverseBackgroundForced) {
            return putArgumentBoolean(ARGUMENT_INVERSE_BACKGROUND_FORCED, inverseBackgroundForced);
        }

        /**
         * Each put helper reuses the existing arguments Bundle or creates one, writes the key, and
         * sets the Bundle back, returning it for further edits.
         */
        protected Bundle putArgumentString(String key, String value) {
            Bundle arguments;

            if (getArguments() != null) {
                arguments = getArguments();
            } else {
                arguments = new Bundle();
            }

            arguments.putString(key, value);
            setArguments(arguments);

            return arguments;
        }

        protected Bundle putArgumentInt(String key, int value) {
            Bundle arguments;

            if (getArguments() != null) {
                arguments = getArguments();
            } else {
                arguments = new Bundle();
            }

            arguments.putInt(key, value);
            setArguments(arguments);

            return arguments;
        }

        protected Bundle putArgumentBoolean(String key, boolean value) {
            Bundle arguments;

            if (getArguments() != null) {
                arguments = getArguments();
            } else {
                arguments = new Bundle();
            }

            arguments.putBoolean(key, value);
            setArguments(arguments);

            return arguments;
        }

        protected Bundle putArgumentSerializable(String key, Serializable value) {
            Bundle arguments;

            if (getArguments() != null) {
                arguments = getArguments();
            } else {
                arguments = new Bundle();
            }

            arguments.putSerializable(key, value);
            setArguments(arguments);

            return arguments;
        }

        protected Bundle putArgumentCharSequence(String key, CharSequence charSequence) {
            Bundle arguments;

            if (getArguments() != null) {
                arguments = getArguments();
            } else {
                arguments = new Bundle();
            }

            arguments.putCharSequence(key, charSequence);
            setArguments(arguments);

            return arguments;
        }

        @Nullable
        protected String getArgumentTitle() {
            return getArgumentString(ARGUMENT_TITLE, null);
        }

        @Nullable
        protected DialogConfigurator getArgumentDialogConfigurator() {
            return (DialogConfigurator) getArgumentSerializable(ARGUMENT_DIALOG_CONFIGURATOR);
        }

        protected int getArgumentTheme() {
            return getArgumentInt(ARGUMENT_THEME, 0);
        }

        protected boolean getArgumentInverseBackgroundForced() {
            return getArgumentBoolean(ARGUMENT_INVERSE_BACKGROUND_FORCED, false);
        }

        /**
         * Uses containsKey, so a key stored with a null value returns null rather than
         * defaultValue; only an absent key or absent Bundle yields the default.
         */
        protected String getArgumentString(String key, String defaultValue) {
            String result = defaultValue;

            Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey(key)) {
                result = arguments.getString(key);
            }

            return result;
        }

        /**
         * Bundle.getInt already falls back to defaultValue for a missing key, so no containsKey
         * check is needed; getArgumentTheme thus gives 0 when no theme was set.
         */
        protected int getArgumentInt(String key, int defaultValue) {
            int result = defaultValue;

            Bundle arguments = getArguments();
            if (arguments != null) {
                result = arguments.getInt(key, defaultValue);
            }

            return result;
        }

        protected boolean getArgumentBoolean(String key, boolean defaultValue) {
            boolean result = defaultValue;

            Bundle arguments = getArguments();
            if (arguments != null) {
                result = arguments.getBoolean(key, defaultValue);
            }

            return result;
        }

        /**
         * Null when there are no arguments or the key is absent; callers such as
         * getArgumentDialogConfigurator cast the result.
         */
        @Nullable
        protected Serializable getArgumentSerializable(String key) {
            Serializable result = null;

            Bundle arguments = getArguments();
            if (arguments != null) {
                result = arguments.getSerializable(key);
            }

            return result;
        }

        /**
         * Same null rule as getArgumentString: a key present with a null value returns null, not
         * defaultValue.
         */
        @Nullable
        protected CharSequence getArgumentCharSequence(String key, CharSequence defaultValue) {
            CharSequence result = defaultValue;

            Bundle arguments = getArguments();
            if (arguments != null && arguments.containsKey(key)) {
                result = arguments.getCharSequence(key);
            }

            return result;
        }

        /**
         * Fluent setters below store their values in the arguments, so they belong before show;
         * the stored values are applied when onCreateDialog runs.
         */
        public DialogFragment<C> setTitle(String title) {
            putArgumentTitle(title);

            return this;
        }

        public DialogFragment<C> setDialogConfigurator(C dialogConfigurator) {
            putArgumentDialogConfigurator(dialogConfigurator);

            return this;
        }

        public DialogFragment<C> setTheme(int resId) {
            putArgumentTheme(resId);

            return this;
        }

        public DialogFragment<C> setInverseBackgroundForced(boolean inverseBackgroundForced) {
            putArgumentInverseBackgroundForced(inverseBackgroundForced);

            return this;
        }
    }

}
