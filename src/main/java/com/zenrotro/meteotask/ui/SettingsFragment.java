/*
 * Shows the app's settings screen and keeps each preference summary in step with its stored value.
 * Change listeners validate the position text and flag switch changes through settingsChanged. A
 * shared-preferences listener, registered in onCreate and removed in onDestroy, refreshes
 * summaries and reschedules automatic updates through BootReceiver. Click listeners on the
 * informational entries open a share chooser, a mail chooser, a store search, a browser or another
 * app's launcher, or show the license dialog, and a toast reports when no handler is found.
 */
package com.zenrotro.meteotask.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.zenrotro.meteotask.R;
import com.zenrotro.meteotask.receivers.BootReceiver;

import base.InfoDialogFragment;

import java.util.regex.Pattern;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

	public static final Uri PRIVACY_POLICY_URI = Uri.parse("http://apps.example/meteotaskpolicy.html");
	/**
	 * Set by onPreferenceChange and consumed by the update_enabled branch of
	 * onSharedPreferenceChanged, which uses it to tell a change made through the switch from any
	 * other write of that key.
	 */
	private boolean settingsChanged = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

		EditTextPreference pos = (EditTextPreference)findPreference("position");
		pos.setOnPreferenceChangeListener(this);
		// An empty position shows the automatic text as its summary; otherwise the entered text is
		// shown.
		if (pos.getText().equals(""))
			pos.setSummary(getString(R.string.automatic));
		else
			pos.setSummary(pos.getText());
		((SwitchPreference) findPreference("update_enabled")).setOnPreferenceChangeListener(this);
		ListPreference unit = (ListPreference)findPreference("unit");
		unit.setSummary(unit.getEntry());
		ListPreference provider = (ListPreference)findPreference("provider");
		provider.setSummary(provider.getEntry());
		// Provider "1" disables position entry, and any other provider value enables it.
		if (provider.getValue().equals("1"))
			pos.setEnabled(false);
		else
			pos.setEnabled(true);

		NumberPickerDialogPreference autoupdate = (NumberPickerDialogPreference)findPreference("auto_update");
		autoupdate.setSummary(autoupdate.getValue() + " " + getString(R.string.hours));
		Preference pref = findPreference("share");
		pref.setOnPreferenceClickListener(this);
		pref = findPreference("contact");
		pref.setOnPreferenceClickListener(this);
		pref = findPreference("other_apps");
		pref.setOnPreferenceClickListener(this);
		pref = findPreference("license");
		pref.setOnPreferenceClickListener(this);
		pref = findPreference("tasker");
		pref.setOnPreferenceClickListener(this);
		pref = findPreference("privacy");
		pref.setOnPreferenceClickListener(this);

		// Registered here and removed in onDestroy, so summaries follow stored values for the
		// fragment's whole lifetime.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
	    // A null value is accepted without validation and without setting settingsChanged.
	    if (value == null)
		    return true;
	    if (preference instanceof EditTextPreference) {
		    String pval = (String) value;
		    // The position must be letters, apostrophes or spaces, then a comma with a letter
		    // directly on each side. Example: "Rome,IT" matches; "Rome, IT" fails because a space
		    // follows the comma, and "Rome,I" fails because at least one character must follow the
		    // letter after the comma. Empty text is also accepted.
		    Pattern pat = Pattern.compile("^[\\p{L}' ]+\\p{L}{1},\\p{L}{1}[\\p{L}' ]+$");
		    if (pval.equals("") || pat.matcher(pval).matches())
			    return true;
		    Toast.makeText(getActivity(), R.string.position_name_error, Toast.LENGTH_LONG).show();
		    return false;
	    }
	    // Only position and update_enabled have this listener, so this line is reached only for a
	    // switch change.
	    settingsChanged = true;

	    return true;
    }

    @TargetApi(Build.VERSION_CODES.M)
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		// share, contact and other_apps return true to report the click as handled; tasker,
		// privacy and license break out and return false.
		switch (key) {
			case "share": {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				String title = getActivity().getResources().getString(R.string.share_pref_title);
				intent.putExtra(Intent.EXTRA_SUBJECT,
						title + " " + getActivity().getResources().getString(R.string.app_name));
				intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zenrotro.meteotask");
				intent.setFlags(1090519040);
				try {
					startActivity(Intent.createChooser(intent, title));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			case "tasker": {
				PackageManager pm = getActivity().getPackageManager();
				try {
					// Two package names are tried in order, the second only when the first has no
					// launch intent; the new-task flag is added before starting it from this
					// fragment.
					Intent i = pm.getLaunchIntentForPackage("net.dinglisch.android.taskerm");
					if (i == null)
						i = pm.getLaunchIntentForPackage("net.dinglisch.android.tasker");
					if (i != null) {
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} else
						Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case "contact": {
				Intent intent = new Intent(Intent.ACTION_SENDTO,
						Uri.fromParts("mailto", "support@mail.example", null));
				intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.app_name));
				intent.setFlags(1090519040);
				try {
					startActivity(Intent.createChooser(intent, getActivity().getResources().getString(R.string.send_with)));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			case "other_apps": {
				Intent market = new Intent(Intent.ACTION_VIEW);
				market.setData(Uri.parse("market://search?q=pub:Example Developer"));
				market.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				// Rather than catching ActivityNotFoundException, this checks that some activity
				// resolves the market intent before starting it.
				if ((getActivity().getPackageManager().queryIntentActivities(market, 0).size()) > 0)
					startActivity(market);
				else
					Toast.makeText(getActivity(), R.string.no_app_found, Toast.LENGTH_SHORT).show();
				return true;
			}
			case "privacy":
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(PRIVACY_POLICY_URI);
				try {
					// A failure to open the policy page is ignored, with no toast.
					startActivity(intent);
				} catch (Exception e) {
				}
				break;
			case "license":
				InfoDialogFragment dialogFragment = InfoDialogFragment.newInstance(R.string.license_title,
						R.string.license_msg);

				// The preference key doubles as the fragment tag.
				getFragmentManager().beginTransaction().add(dialogFragment, key).commit();
				break;
		}

		return false;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sPrefs, String key) {
		switch (key) {
			case "unit": {
				ListPreference unit = (ListPreference) findPreference(key);
				unit.setSummary(unit.getEntry());
				break;
			}
			case "auto_update": {
				NumberPickerDialogPreference autoupdate = (NumberPickerDialogPreference) findPreference(key);
				autoupdate.setSummary(autoupdate.getValue() + " " + getString(R.string.hours));
				// The new hour count is both shown in the summary and passed on to reschedule
				// updates.
				BootReceiver.scheduleAutoUpdate(getActivity(), autoupdate.getValue());
				break;
			}
			case "provider": {
				ListPreference provider = (ListPreference) findPreference(key);
				// A stored provider of "1" is written back as "0" in both the preferences and the
				// widget, and position entry, which onCreate disables for that provider, is
				// re-enabled. The write raises another change for this key that finds "0" and only
				// refreshes the summary.
				if (provider.getValue().equals("1")) {
					sPrefs.edit().putString(key, "0").apply();
					provider.setValue("0");
				}
				provider.setSummary(provider.getEntry());
				EditTextPreference pos = (EditTextPreference) findPreference("position");
				pos.setEnabled(true);
				break;
			}
			case "position": {
				EditTextPreference pos = (EditTextPreference) findPreference(key);
				if (pos.getText().equals(""))
					pos.setSummary(getString(R.string.automatic));
				else
					pos.setSummary(pos.getText());
				break;
			}
			case "update_enabled": {
				SwitchPreference sp = (SwitchPreference) findPreference(key);
				// change not made through the preference: restore the stored value
				if (!settingsChanged) {
					sp.setChecked(sPrefs.getBoolean("update_enabled", true));
					return;
				}
				settingsChanged = false;
				// Enabling reschedules from the stored last update time, with defaults of 3 hours
				// and -1 when no time is stored; disabling passes -1 as the interval.
				if (sp.isChecked())
					BootReceiver.scheduleAutoUpdateFromLast(getActivity(), sPrefs.getInt("auto_update", 3),
							sPrefs.getLong("lastupdatetime", -1));
				else
					BootReceiver.scheduleAutoUpdate(getActivity(), -1);
				break;
			}
		}
	}
}
