/*
 * Launches Audio70199 once through AppHost and checks the first start. The title and a four-row
 * playlist whose first row is "Tone A" must show. The adapter must hold the very Playlist object
 * the bound AudioService uses. Playback must already run at index 0, with pause visible and play
 * gone.
 */
package com.talvibex.alahly.sa3odi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void firstStartShowsPlaylistBindsServiceAndPlaysFirstTrack() {
		AppHost host = new AppHost();
		Audio70199 activity = host.launch().get();
		AudioService service = host.service(AudioService.class);

		assertEquals("Al Ahly Audio", activity.getTitle().toString());
		RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(4, rows.getAdapter().getItemCount());
		assertEquals("Tone A", ((TextView) rows.getChildAt(0).findViewById(R.id.track_name)).getText().toString());
		// assertSame requires one shared instance, not equal copies, so any change the service
		// makes to the playlist is the one the adapter shows.
		assertSame(((PlaylistAdapter) rows.getAdapter()).playlist, service.getPlaylist());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals("Tone A", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}
}
