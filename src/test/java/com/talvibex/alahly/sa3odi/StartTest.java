package com.talvibex.alahly.sa3odi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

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
		assertSame(((PlaylistAdapter) rows.getAdapter()).playlist, service.getPlaylist());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals("Tone A", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void freshScreenKeepsTheTrackTheServiceIsPlaying() {
		AppHost host = new AppHost();
		ActivityController<Audio70199> first = host.launch();
		((RecyclerView) first.get().findViewById(R.id.recycler)).getChildAt(1).performClick();
		host.settle();
		first.pause().stop().destroy();

		host.launch();
		AudioService service = host.service(AudioService.class);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
	}

	@Test
	public void stopAfterTheServiceDroppedUnbindsAndTheNextStartBindsAgain() {
		AppHost host = new AppHost();
		ActivityController<Audio70199> controller = host.launch();
		ServiceConnection connection = ReflectionHelpers.getField(controller.get(), "audioServiceConnection");
		// What Android reports when the service's process goes.
		connection.onServiceDisconnected(new ComponentName(host.app, AudioService.class));
		controller.pause().stop();
		assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(connection));

		controller.restart().resume();
		host.settle();
		assertTrue(shadowOf(host.app).getBoundServiceConnections().contains(connection));
	}
}
