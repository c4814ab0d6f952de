package com.talvibex.alahly.sa3odi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the shared folder for its kind of sound, adds it to the media store and
 * makes it the default ringtone, notification sound or alarm sound. Reports RINGTONE_SET or
 * ERROR (with EXTRA_ERROR_MESSAGE) by broadcast.
 */
public class SetRingtoneService extends IntentService {

	public static final String AUDIO_ITEM = "com.talvibex.alahly.sa3odi.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.talvibex.alahly.sa3odi.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.talvibex.alahly.sa3odi.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.talvibex.alahly.sa3odi.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.talvibex.alahly.sa3odi.SetRingtoneService.ERROR";
	public static final String EXTRA_ERROR_MESSAGE = "com.talvibex.alahly.sa3odi.extra.ERROR_MESSAGE";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		// The -1 default matches no RingtoneManager type, so a missing extra is reported as an
		// invalid type.
		int type = intent.getIntExtra(RINGTONE_TYPE, -1);

		// Checked first because the type's name goes into the later error messages.
		String typeName = getSoundTypeName(type);
		if (typeName == null) {
			broadcastError("Invalid type: " + type);
			return;
		}
		if (item == null) {
			broadcastError(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		// A null type is refused the same way as a live stream.
		if (item.type == null || item.type.isLiveStream()) {
			broadcastError(getString(R.string.unable_to_set_live_stream, typeName));
			return;
		}
		// Required on every Android version, including when writing through the media store.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			broadcastError(getString(R.string.unable_to_set_no_external_storage, typeName));
			return;
		}

		try {
			Uri soundUri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// openAudio runs before either method is called, so when it throws, no file or
				// media store entry is made.
				soundUri = addToMediaStore(item, openAudio(item, folder), type);
			}
			else {
				soundUri = copyToPublicDirectory(item, openAudio(item, folder), type);
			}
			// Set only after the audio is fully written and registered.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

			Intent result = new Intent(RINGTONE_SET);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(result);
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			// The media store and the settings provider refuse with runtime exceptions.
			e.printStackTrace();
			broadcastError(e.getMessage());
		}
	}

	/**
	 * Opens an asset (relative to the folder when one is set) or a local file. Remote tracks are
	 * not copied.
	 */
	private InputStream openAudio(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// An empty folder counts as none; e.g. "tone.mp3" in folder "audio" opens
			// "audio/tone.mp3".
			String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
			return getAssets().open(path);
		}
		if (item.type == AudioItem.TrackType.LOCAL_FILE) {
			return new FileInputStream(item.uri);
		}
		// Remote tracks and any other type end here and are broadcast as an error.
		throw new FileNotFoundException("Not an asset or a local file: " + item.uri);
	}

	/**
	 * Closes both streams even when a read or write fails; in is closed before out.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/**
	 * Android 10 and later: the media store makes the file in the shared folder for the kind (the
	 * same folder as Environment.getExternalStoragePublicDirectory) and hands back its entry, which
	 * stays pending while the audio is written. It refuses a DATA path from the app.
	 */
	private Uri addToMediaStore(AudioItem item, InputStream in, int type) throws IOException {
		// Only the last path segment names the copy.
		String fileName = new File(item.uri).getName();
		ContentValues values = getSoundValues(item, fileName, type);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, getSoundDirectory(type));
		// A pending entry is hidden from other apps until IS_PENDING is set back to 0 below.
		values.put(MediaStore.MediaColumns.IS_PENDING, 1);

		// A null result means the provider refused the row, and nothing was written.
		Uri soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
		if (soundUri == null) {
			in.close();
			throw new IOException("Unable to add " + fileName + " to the media store");
		}
		try {
			OutputStream out = getContentResolver().openOutputStream(soundUri);
			if (out == null) {
				throw new FileNotFoundException(soundUri.toString());
			}
			copy(in, out);
		} catch (IOException e) {
			// copy may already have closed in; this also covers openOutputStream failing before
			// copy ran.
			in.close();
			// Removes the unfinished entry, so no pending row stays behind.
			getContentResolver().delete(soundUri, null, null);
			throw e;
		}
		// Clearing pending publishes the entry before the caller makes it the default.
		ContentValues done = new ContentValues();
		done.put(MediaStore.MediaColumns.IS_PENDING, 0);
		getContentResolver().update(soundUri, done, null, null);
		return soundUri;
	}

	/**
	 * Before Android 10: copies the file into the public folder for the kind and adds it by path,
	 * replacing any earlier entry for the same path.
	 */
	private Uri copyToPublicDirectory(AudioItem item, InputStream in, int type) throws IOException {
		File destDir = Environment.getExternalStoragePublicDirectory(getSoundDirectory(type));
		// An existing directory is kept, and mkdirs also creates missing parents.
		if (!destDir.isDirectory() && !destDir.mkdirs()) {
			in.close();
			throw new IOException("Unable to create " + destDir.getAbsolutePath());
		}
		// A file with the same name in that folder is overwritten, since FileOutputStream
		// truncates it.
		File destFile = new File(destDir, new File(item.uri).getName());
		try {
			copy(in, new FileOutputStream(destFile));
		} catch (IOException e) {
			in.close();
			throw e;
		}

		String path = destFile.getAbsolutePath();
		ContentValues values = getSoundValues(item, destFile.getName(), type);
		values.put(MediaStore.MediaColumns.DATA, path);
		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		// Removes any earlier row for this path first, so the insert never leaves two rows for one
		// file.
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		Uri soundUri = getContentResolver().insert(contentUri, values);
		if (soundUri == null) {
			throw new IOException("Unable to add " + path + " to the media store");
		}
		return soundUri;
	}

	private static ContentValues getSoundValues(AudioItem item, String fileName, int type) {
		ContentValues values = new ContentValues();
		// Falls back to the file name when the item has no title.
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : fileName);
		String mimeType = getMimeType(fileName);
		if (mimeType != null) {
			// Left out, the media store takes it from the file name.
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		}
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		// For a valid type, exactly one of these three flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// Keeps the copy out of music listings.
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		return values;
	}

	private static String getMimeType(String fileName) {
		int dot = fileName.lastIndexOf('.');
		if (dot < 0) {
			return null;
		}
		// A name with no dot or an unknown extension gives null. The extension is lowercased
		// first, so "TONE.MP3" looks up "mp3".
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
	}

	/**
	 * Unknown types fall back to ringtones; onHandleIntent has already rejected them.
	 */
	private static String getSoundDirectory(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * Null for anything but the three RingtoneManager types.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			return null;
		}
	}

	private void broadcastError(String message) {
		Intent intent = new Intent(ERROR);
		// Every category on a broadcast must be in the receiver's filter, so receivers have to
		// list CATEGORY_DEFAULT.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}
}
