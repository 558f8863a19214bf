/*
 * Builds the about dialog each time the fragment asks for one. It reads the version name from the
 * package manager and adds an OK button that only closes the dialog.
 */
package com.selmetor.management;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.selmetor.management.library.R;

/**
 * The about box: the app's name and version and what it is for.
 */
public class AboutDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Stays empty if the package lookup throws, and a null versionName is also shown as empty,
		// so the title never shows "null" for it.
		String version = "";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// no version to show
		}
		return new AlertDialog.Builder(getActivity())
				.setTitle(getString(R.string.about_title, getString(R.string.app_name), version == null ? "" : version))
				.setMessage(R.string.about_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
