package com.talvibex.alahly.sa3odi;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part for managed dialogs (registered in robolectric.properties): Android calls
 * onPrepareDialog on every showDialog, Robolectric's ShadowActivity only when it creates the dialog.
 */
@Implements(Activity.class)
public class ShadowHostActivity extends ShadowActivity {
	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// Only a dialog that already exists is prepared here; on the first call super creates it
		// and prepares it itself, so onPrepareDialog runs once per showDialog.
		Dialog dialog = getDialogById(id);
		if (dialog != null) {
			// Reflection is used because onPrepareDialog is protected on Activity.
			ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		}
		return super.showDialog(id, args);
	}
}
