/*
 * Launches Audio70199 through AppHost while a RadioServer from AppHost.startServer is running. It
 * lets the main looper run three seconds of simulated time, then prints the title, each laid-out
 * playlist row (marking the one whose current_marker is visible), the playing title, the time
 * labels and which of pause or play shows. Finally it draws the decor view into target/screen.png;
 * NATIVE graphics mode makes that drawing produce real pixels. The server is stopped in finally,
 * even when launching or printing throws.
 */
package com.talvibex.alahly.sa3odi;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import standin.RadioServer;

/**
 * Starts the app the way a device would (the README's start command; not part of the tests):
 * launches the launcher activity with its services and the stand-in server, lets it play for a few
 * seconds, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void run() throws Exception {
		RadioServer server = AppHost.startServer();
		try {
			AppHost host = new AppHost();
			Audio70199 activity = host.launch().get();
			// idleFor moves the paused main looper's clock forward three seconds and runs the
			// tasks due by then, so playback time has advanced before the labels are read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			host.settle();

			System.out.println("Title:       " + activity.getTitle());
			RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
			// getChildCount counts only the rows laid out on screen, which may be fewer than the
			// adapter's items.
			for (int i = 0; i < rows.getChildCount(); ++i) {
				View row = rows.getChildAt(i);
				System.out.println("Row " + i + ":       " + ((TextView) row.findViewById(R.id.track_name)).getText()
						+ (row.findViewById(R.id.current_marker).getVisibility() == View.VISIBLE ? "  (current)" : ""));
			}
			System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
			System.out.println("Time:        " + ((TextView) activity.findViewById(R.id.time_current)).getText()
					+ " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
			// A visible pause button means playback is running.
			System.out.println("Button:      " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));

			View screen = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; createBitmap throws if either side
			// is zero.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// The path is relative to the working directory, and the target folder must already
			// exist or FileOutputStream throws.
			try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot:  target/screen.png");
		} finally {
			server.stop();
		}
	}
}
