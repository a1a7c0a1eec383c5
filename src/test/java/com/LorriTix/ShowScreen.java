package com.LorriTix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: {@code mvn -B -q test -Dtest=ShowScreen -Dactivity=<screen>} (the simple
 * name of one of the four player screens) launches that screen as the program does, prints the
 * track titles it shows and writes a picture of it to target/<screen>.png. Its name is outside
 * surefire's test patterns, so it runs only when named. PlayerScreenTest launches screens with it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {
	@Test
	@SuppressWarnings("unchecked")
	public void show() throws Exception {
		String name = System.getProperty("activity");
		AudioPlayerActivity activity = launch((Class<? extends AudioPlayerActivity>) Class.forName("com.LorriTix." + name)).get();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		File picture = new File("target", name + ".png");

		for (String title : titles(activity)) {
			System.out.println(title);
		}
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(picture)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(picture.getAbsolutePath());
	}

	/** Launches a screen and runs the playlist-manager services it starts until it shows tracks. */
	@SuppressWarnings("unchecked")
	static <T extends AudioPlayerActivity> ActivityController<T> launch(Class<T> screen) throws Exception {
		ActivityController<T> controller = Robolectric.buildActivity(screen).setup();

		for (int i = 0; i < 300 && controller.get().grid.getChildCount() == 0; i++) {
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (service != null) {
				Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service)
						.create().startCommand(0, 1);
			}
			// Lets the grid lay out (a frame) and the managers' broadcasts arrive.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		return controller;
	}

	static List<String> titles(AudioPlayerActivity activity) {
		List<String> titles = new ArrayList<>();

		for (int i = 0; i < activity.grid.getChildCount(); i++) {
			titles.add(((TextView) activity.grid.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
		}
		return titles;
	}
}
