/*
 * Checks the player screen's controls against AudioService under Robolectric. Before each test,
 * launch builds a fresh AppHost, starts the screen and takes the host's audio service. Tests act
 * through views, the options menu or context items, then assert on the service's state and the
 * views. Every helper settles the host after acting, so started intents and looper work run before
 * the asserts. Time only moves when a test advances the main looper.
 */
package com.talvibex.alahly.sa3odi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static final String REMOTE = "http://localhost:8765/files/remote_tone.wav";
	private AppHost host;
	private Audio70199 activity;
	private AudioService service;

	@Before
	public void launch() {
		host = new AppHost();
		activity = host.launch().get();
		service = host.service(AudioService.class);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		host.settle();
	}

	private void tapRow(int position) {
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).performClick();
		host.settle();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	/** Plays on until the current track ends. */
	private void endTrack() {
		// 100 ms past the host's 10,000 ms track length, so the player reaches completion and the
		// service picks the next track.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.TRACK_MILLIS + 100));
		host.settle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void controlsDrivePlayback() {
		tapRow(1);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Tone B", text(R.id.track_title));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// After 600 ms paused, the time label must be hidden at that moment.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals("the time blinks while paused", View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());

		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());

		click(R.id.next);
		assertEquals(2, service.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts as a drag to 4000 ms. The label reads 0:04
		// because 4000 / 1000 = 4 s, and under an hour the format is m:ss.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4000, service.getCurrentPosition());
		assertEquals("0:04", text(R.id.time_current));

		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatAreKeptAndFollowed() {
		// Indicator clicks and menu entries both change the modes, and each change shows a toast
		// and swaps the indicator's drawable.
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		endTrack();
		assertEquals("repeat one replays", 0, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		tapRow(3);
		endTrack();
		assertEquals("repeat all wraps", 0, service.getPlaylist().getCurrentIndex());

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("SHUFFLE", activity.getSharedPreferences("com.talvibex.alahly.sa3odi.AudioActivity", Context.MODE_PRIVATE)
				.getString("PLAYLIST_MODE", null));
		// Read before the track ends: the track at shuffled position 1 must be the one that plays
		// next.
		int expected = service.getPlaylist().shuffledItems.get(1);
		endTrack();
		assertEquals("shuffle plays in the shuffled order", expected, service.getPlaylist().getCurrentIndex());

		menu(R.id.repeat_mode_off);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		tapRow(3);
		endTrack();
		// With both modes off, ending row 3, the last track, must stop playback instead of
		// wrapping.
		assertEquals("repeat off stops after the last track", AudioService.PlaybackState.Stopped, service.getPlaybackState());
	}

	@Test
	public void previousAtTheFirstTrackStaysUnlessRepeatingAll() {
		// With repeat off, prev at index 0 stays put; with repeat all it wraps to 3, the last of
		// the four rows.
		click(R.id.prev);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		menu(R.id.repeat_mode_all);
		click(R.id.prev);
		assertEquals(3, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void playerErrorIsShownOnceTheRetriesAreSpent() {
		// Every prepare of the remote source throws. The service ends Stopped with retryCount 2,
		// and the title reports the failure by the track's name.
		ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("no decoder"));
		tapRow(2);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(2, service.retryCount);
		assertEquals("Unable to play Remote Tone", text(R.id.track_title));
	}

	private String sharedText() {
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertNotNull(share);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void shareSendsWhatIsPlayingOrTheRow() {
		menu(R.id.share);
		assertEquals("Listening to Tone A", sharedText());

		RoboMenu menu = new RoboMenu(activity);
		// The item id is the row to share. Row 2, the remote track, adds its uri; row 1 adds album
		// and year in brackets once they are set on its AudioItem.
		activity.onContextItemSelected(menu.add(4, 2, 0, "Share"));
		assertEquals("Listening to Remote Tone " + REMOTE, sharedText());

		AudioItem item = service.getPlaylist().getItem(1);
		item.album = "Album";
		item.year = "2001";
		activity.onContextItemSelected(menu.add(4, 1, 0, "Share"));
		assertEquals("Listening to Tone B (Album, 2001)", sharedText());
	}
}
