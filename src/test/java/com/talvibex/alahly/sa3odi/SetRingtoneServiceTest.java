/*
 * Checks that SetRingtoneService, started with an audio item, its folder and a ringtone type,
 * answers with exactly one broadcast. For an asset track, it must copy the asset bytes into the
 * public folder for that sound type, add a published MediaStore row flagged only for that type,
 * and make that row the default for the type. setUp builds the playlist from the Audio70199
 * resource arrays and registers a receiver that collects every RINGTONE_SET or ERROR broadcast
 * into received. setAsSound clears that list, starts the service and settles the host until a
 * broadcast arrives. The second test checks the error texts for a live stream and for removed
 * storage.
 */
package com.talvibex.alahly.sa3odi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Field initializers run in textual order, so host must be declared before app, which reads
	 * host.app.
	 */
	private final AppHost host = new AppHost();
	private final Application app = host.app;
	/**
	 * Only the receiver from setUp adds to this list, and setAsSound clears it before each start,
	 * so every call sees only its own broadcast.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		Resources res = app.getResources();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// The four arrays are passed in the same order as the resource names, so entry i of each
		// describes track i; the tests rely on item 0 being an asset and item 3 a live stream.
		expander.setTracks(res.getStringArray(R.array.Audio70199_track_files),
				res.getStringArray(R.array.Audio70199_track_titles),
				res.getStringArray(R.array.Audio70199_track_descriptions),
				res.getStringArray(R.array.Audio70199_track_types));
		playlist = expander.build();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// A filter matches only when every category of the intent is listed in it, so this lets
		// broadcasts that carry CATEGORY_DEFAULT still reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	/** Starts the service as Audio70199.setAsSound does and waits for its one broadcast. */
	private Intent setAsSound(int index, int type) {
		received.clear();
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.AUDIO_ITEM, playlist.getItem(index));
		intent.putExtra(SetRingtoneService.AUDIO_FOLDER, playlist.folder);
		intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
		app.startService(intent);
		// Settles up to 20 times and stops early once anything arrives; the assertion below then
		// fails if nothing came or more than one broadcast did.
		for (int i = 0; i < 20 && received.isEmpty(); i++) {
			host.settle();
		}
		assertEquals("one broadcast for type " + type, 1, received.size());
		return received.get(0);
	}

	@Test
	public void setsAssetTrackAsEachKindOfSound() throws Exception {
		AudioItem item = playlist.getItem(0);
		assertEquals(AudioItem.TrackType.ASSET, item.type);
		byte[] asset;
		// Reads the asset by folder plus item uri, the same pair sent to the service, so its bytes
		// can be compared with the saved file further down.
		try (InputStream in = app.getAssets().open(playlist.folder + "/" + item.uri)) {
			asset = in.readAllBytes();
		}
		assertTrue(asset.length > 0);
		// Index t pairs a RingtoneManager type with its public directory and its MediaStore flag
		// column.
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		Uri media = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		for (int t = 0; t < 3; t++) {
			Intent result = setAsSound(0, types[t]);
			assertEquals(SetRingtoneService.RINGTONE_SET, result.getAction());

			File dir = Environment.getExternalStoragePublicDirectory(dirs[t]);
			Uri rowUri = null;
			// Exactly one row may carry this type's flag after each call; for example, after t = 1
			// only the notification row has IS_NOTIFICATION = 1, even though three files have been
			// saved by then.
			try (Cursor c = app.getContentResolver().query(media, null, flags[t] + "=1", null, null)) {
				assertNotNull(c);
				assertEquals(1, c.getCount());
				c.moveToFirst();
				for (int f = 0; f < 3; f++) {
					// Only the row's own flag is 1; for t = 2 (alarm), IS_RINGTONE and
					// IS_NOTIFICATION must both read 0.
					assertEquals(flags[f], f == t ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(flags[f])));
				}
				assertEquals(0, c.getInt(c.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_PENDING)));
				File file = new File(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)));
				// Canonical paths are compared, so two spellings of the same directory still count
				// as equal.
				assertEquals(dir.getCanonicalFile(), file.getParentFile().getCanonicalFile());
				assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
				// The row's content URI is built from the media URI and _ID; it must equal the
				// default that RingtoneManager now reports for this type.
				rowUri = ContentUris.withAppendedId(media, c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
			}
			assertEquals(rowUri, RingtoneManager.getActualDefaultRingtoneUri(app, types[t]));
		}
	}

	@Test
	public void liveStreamAndMissingStorageGiveError() throws Exception {
		assertTrue(playlist.getItem(3).type.isLiveStream());
		Intent result = setAsSound(3, RingtoneManager.TYPE_RINGTONE);
		assertEquals(SetRingtoneService.ERROR, result.getAction());
		assertEquals("A live stream can't be set as the ringtone",
				result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));

		// Storage is removed only after the stream case. The alarm default must still be null
		// afterwards, so the failed call set nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		result = setAsSound(0, RingtoneManager.TYPE_ALARM);
		assertEquals(SetRingtoneService.ERROR, result.getAction());
		assertEquals("No external storage to save the " + app.getString(R.string.alarm_sound),
				result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
