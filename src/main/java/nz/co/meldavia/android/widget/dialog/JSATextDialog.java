package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.os.Bundle;

/**
 * A dialog that shows a message under its title, with the buttons of its configurator.
 */
public class JSATextDialog extends JSADialog {

    public JSATextDialog(Context context, String message) {
        super(context);

        setMessage(message);
    }

    /**
     * Keeps the message in the argument Bundle beside the title and configurator, so the dialog
     * can be rebuilt when the fragment is recreated.
     */
    public static class DialogFragment extends JSADialog.DialogFragment<DialogConfigurator> {

        protected static final String ARGUMENT_MESSAGE = "message";

        public static DialogFragment create(String title, String message, DialogConfigurator dialogConfigurator) {
            DialogFragment fragment = new DialogFragment();
            fragment.putArgumentTitle(title);
            // The message is kept in the arguments, which survive a recreate, rather than in a
            // field.
            fragment.putArgumentString(ARGUMENT_MESSAGE, message);
            fragment.putArgumentDialogConfigurator(dialogConfigurator);
            return fragment;
        }

        @Override
        protected JSADialog onCreateDialogInternal(Bundle savedInstanceState) {
            // A missing message argument is passed on as null.
            return new JSATextDialog(getActivity(), getArgumentString(ARGUMENT_MESSAGE, null));
        }
    }

}
