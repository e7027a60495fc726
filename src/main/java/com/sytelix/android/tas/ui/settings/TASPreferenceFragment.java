/*
 * Loads the settings screen from an XML resource, puts the installed app's version name into the
 * version entry's title, and hands clicks on the impacts entry to the hosting activity. The
 * activity is captured as a FragmentListener in onActivityCreated, after onCreate has set up the
 * click handler, so the handler checks for it at click time rather than at setup.
 */
package com.sytelix.android.tas.ui.settings;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.sytelix.android.tas.free.R;

public class TASPreferenceFragment extends PreferenceFragment {
    
    private FragmentListener mFragmentListener;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.user_preferences);
        
        // Set up the version name
        try {
            // Flag 0 asks for no extra package details, as only versionName is read; if the lookup
            // fails, the title keeps whatever the XML gives it.
            PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            findPreference("pref_version").setTitle(getString(R.string.version) + " " + pi.versionName);
        }
        catch (PackageManager.NameNotFoundException e) {
            /* ignore */
        }
        
        // Listener for when user clicks on change impacts
        findPreference("pref_impacts").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            
            @Override
            public boolean onPreferenceClick(Preference preference) {
                
                if (mFragmentListener != null) {
                    mFragmentListener.promptRenameImpacts();
                }
                
                return true;
            }
        });
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (getActivity() instanceof FragmentListener) {
            mFragmentListener = (FragmentListener) getActivity();
        }
    }

    public interface FragmentListener {
        
        public void promptRenameImpacts();
    }
}
