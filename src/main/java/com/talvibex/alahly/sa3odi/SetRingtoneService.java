package com.talvibex.alahly.sa3odi;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
		int type = intent.getIntExtra(RINGTONE_TYPE, -1);

		String typeName = getSoundTypeName(type);
		if (typeName == null) {
			broadcastError("Invalid type: " + type);
			return;
		}
		if (item == null) {
			broadcastError(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		if (item.type == null || item.type.isLiveStream()) {
			broadcastError(getString(R.string.unable_to_set_live_stream, typeName));
			return;
		}
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			broadcastError(getString(R.string.unable_to_set_no_external_storage, typeName));
			return;
		}

		try {
			File destDir = Environment.getExternalStoragePublicDirectory(getSoundDirectory(type));
			if (!destDir.isDirectory() && !destDir.mkdirs()) {
				throw new IOException("Unable to create " + destDir.getAbsolutePath());
			}
			File destFile = new File(destDir, new File(item.uri).getName());
			copy(openAudio(item, folder), destFile);

			Uri soundUri = addToMediaStore(item, destFile, type);
			if (soundUri == null) {
				throw new IOException("Unable to add " + destFile.getAbsolutePath() + " to the media store");
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);

			Intent result = new Intent(RINGTONE_SET);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			sendBroadcast(result);
		} catch (IOException e) {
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
			String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
			return getAssets().open(path);
		}
		if (item.type == AudioItem.TrackType.LOCAL_FILE) {
			return new FileInputStream(item.uri);
		}
		throw new FileNotFoundException("Not an asset or a local file: " + item.uri);
	}

	private static void copy(InputStream in, File destFile) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(destFile);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Replaces any earlier media store entry for the same file, so setting a sound twice leaves
	 * one entry.
	 */
	private Uri addToMediaStore(AudioItem item, File file, int type) {
		String path = file.getAbsolutePath();
		String title = item.title != null ? item.title : file.getName();

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
		values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
		getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
		return getContentResolver().insert(contentUri, values);
	}

	private static String getMimeType(String fileName) {
		String mimeType = null;
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
		}
		return mimeType != null ? mimeType : "audio/*";
	}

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
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(intent);
	}
}
