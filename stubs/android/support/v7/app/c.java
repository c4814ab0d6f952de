/*
 * Stand-in for the support library's alert dialog under the obfuscated name the app calls
 * (no registry serves it). The builder hands everything on to the framework's AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

	public static class a {
		/** The dialog's parts as set so far; callers set the negative button through it. */
		public final Params a;

		public a(Context context) {
			a = new Params(context);
		}

		/** Title from a string resource. */
		public a a(int titleId) {
			a.title = a.a.getText(titleId);
			return this;
		}

		public a b(CharSequence message) {
			a.message = message;
			return this;
		}

		public a a(View view) {
			a.view = view;
			return this;
		}

		/** The positive (OK) button's listener. */
		public a a(DialogInterface.OnClickListener listener) {
			a.positiveListener = listener;
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			a.cancelListener = listener;
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog a() {
			AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
					.setTitle(a.title)
					.setMessage(a.message)
					.setView(a.view)
					.setPositiveButton(android.R.string.ok, a.positiveListener)
					.setOnCancelListener(a.cancelListener);
			if (a.k != null) {
				builder.setNegativeButton(a.k, a.l);
			}
			return builder.create();
		}
	}

	public static class Params {
		public final Context a;
		/** Negative button text and listener. */
		public CharSequence k;
		public DialogInterface.OnClickListener l;
		CharSequence title;
		CharSequence message;
		View view;
		DialogInterface.OnClickListener positiveListener;
		DialogInterface.OnCancelListener cancelListener;

		Params(Context context) {
			a = context;
		}
	}
}
