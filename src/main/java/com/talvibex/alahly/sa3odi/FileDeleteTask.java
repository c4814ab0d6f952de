package com.talvibex.alahly.sa3odi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	interface Callback {
		void onResult(boolean success);
	}

	private final Callback callback;

	FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		File file = new File(params[0]);
		// The return value of delete is not used. The existence check decides, so a file that was
		// already missing counts as success.
		file.delete();
		return !file.exists();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}
