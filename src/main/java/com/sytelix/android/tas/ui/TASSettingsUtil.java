/*
 * Opens the settings screen and builds the dialogs that rename the four task impacts. From
 * Honeycomb on, a fragment-based activity is used, whose preference fragment asks it through
 * promptRenameImpacts to show the impact list. Earlier versions use a PreferenceActivity that
 * shows the same dialogs directly from a preference click. Either path goes through the same two
 * steps: a list of the four current impact names, then a text dialog that saves a new name to the
 * default shared preferences under that impact's key.
 */
package com.sytelix.android.tas.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;

import com.sytelix.android.tas.eo.model.TASTask;
import com.sytelix.android.tas.free.R;
import com.sytelix.android.tas.ui.settings.TASPreferenceFragment;

public class TASSettingsUtil {

    /**
     * API level picks the activity class; the intent used is returned.
     */
    public static Intent startActivity(Activity context) {
        Intent i = new Intent(context, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ? SettingsFragmentActivity.class : SettingsPreferenceActivity.class);

        context.startActivity(i);

        return i;
    }

    /**
     * Lists impacts 0 to 3 by their current names; the tapped position reaches the listener as
     * which, and the screens pass it on as the index to rename.
     */
    static Dialog createRenameImpactsDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        final String[] impacts = new String[] { TASTask.getImpactStringForIndex(0), TASTask.getImpactStringForIndex(1), TASTask.getImpactStringForIndex(2), TASTask.getImpactStringForIndex(3) };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.select_impact);
        builder.setItems(impacts, onClickListener);

        return builder.create();
    }

    /**
     * The index must lie in 0 to 3, or impacts[index] throws ArrayIndexOutOfBoundsException while
     * the title is built.
     */
    static Dialog createRenameImpactDialog(final Context context, final int index) {
        final String[] impacts = new String[] { TASTask.getImpactStringForIndex(0), TASTask.getImpactStringForIndex(1), TASTask.getImpactStringForIndex(2), TASTask.getImpactStringForIndex(3) };

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The title shows the impact's current name, for example the change_impact text followed
        // by that name in parentheses.
        builder.setTitle(context.getString(R.string.change_impact) + " (" + impacts[index] + ")");

        final EditText newTitleEditText = new EditText(context);
        newTitleEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        newTitleEditText.setHint(R.string.enter_new_impact);
        newTitleEditText.setId(11);
        newTitleEditText.setTag("impact");
        builder.setView(newTitleEditText);

        // Only Save writes; closing the dialog any other way leaves the stored name unchanged.
        builder.setPositiveButton(context.getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sharedPrefs.edit();

                final String key = TASTask.getImpactPreferenceStringForIndex(index);
                // The text is stored exactly as typed, so an empty field saves an empty string
                // under the key.
                editor.putString(key, newTitleEditText.getText().toString());
                // commit writes synchronously, so the new name is stored before the dialog closes.
                editor.commit();

                dialog.dismiss();
            }
        });

        return builder.create();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class RenameImpactsDialogFragment extends DialogFragment {

        public static RenameImpactsDialogFragment newInstance() {
            return new RenameImpactsDialogFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A tap opens the text dialog for that impact as a separate framework fragment, then
            // closes the list.
            return TASSettingsUtil.createRenameImpactsDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RenameImpactDialogFragment renameDialog = RenameImpactDialogFragment.newInstance(which);
                    renameDialog.show(getActivity().getFragmentManager(), "dialog");
                    dialog.dismiss();
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class RenameImpactDialogFragment extends DialogFragment {

        public static RenameImpactDialogFragment newInstance(int index) {
            RenameImpactDialogFragment f = new RenameImpactDialogFragment();

            Bundle args = new Bundle();
            args.putInt("index", index);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Reads the index from the arguments, so it survives the fragment being recreated.
            final int index = getArguments().getInt("index");

            return TASSettingsUtil.createRenameImpactDialog(getActivity(), index);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SettingsFragmentActivity extends Activity implements TASPreferenceFragment.FragmentListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The layout is assumed to host the preference fragment that calls
            // promptRenameImpacts.
            setContentView(R.layout.settings_layout);
        }

        @Override
        public void promptRenameImpacts() {
            RenameImpactsDialogFragment dialog = RenameImpactsDialogFragment.newInstance();
            dialog.show(getFragmentManager(), "dialog");
        }
    }

    public static class SettingsPreferenceActivity extends PreferenceActivity {
        @SuppressWarnings("deprecation")
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.user_preferences);

            try {
                final PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                // Appends the installed version name to the version entry's title; if the package
                // lookup fails, the title keeps its resource text.
                findPreference("pref_version").setTitle(this.getString(R.string.version) + " " + packageInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing
            }

            findPreference("pref_impacts").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Shows the text dialog directly, without a fragment, for the tapped
                            // impact.
                            TASSettingsUtil.createRenameImpactDialog(SettingsPreferenceActivity.this, which).show();
                        }
                    };
                    TASSettingsUtil.createRenameImpactsDialog(SettingsPreferenceActivity.this, onClickListener).show();
                    // Returning true marks the click as handled.
                    return true;
                }
            });
        }
    }
}
