/*
 * Launches the album screen through AppHost, then reads back what it shows: the action bar title,
 * the text of each row the list has laid out and the now-playing title go to standard output, and
 * the whole window is drawn into a bitmap that is saved as a PNG.
 */
package com.velsaza.newalbum;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): opens the launcher activity with AppHost playing the device, prints
 * what the screen shows and writes it to target/screen.png. Its name keeps it out of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class AppStart {
	@Test
	public void start() throws Exception {
		// AppHost.start returns only once the list's adapter reports at least four rows, so the
		// rows are in place before they are read.
		AppHost host = AppHost.start();
		Audio549799 activity = host.activity;
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// getChildCount counts only the rows laid out on screen, not every adapter item, so a row
		// scrolled out of view is not printed.
		for (int n = 0; n < recycler.getChildCount(); ++n) {
			System.out.println("Row " + (n + 1) + ": " + texts(recycler.getChildAt(n)));
		}
		TextView nowPlaying = activity.findViewById(R.id.track_title);
		System.out.println("Now playing: " + nowPlaying.getText());

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream does not create folders, so this throws FileNotFoundException when the
		// target folder is missing.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	/**
	 * Walks the view tree depth first: a TextView gives its own text, and a group joins its
	 * children's non-empty texts with " | ", so a row holding "Intro" and an empty description
	 * gives "Intro"; any other view gives "".
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int n = 0; n < group.getChildCount(); ++n) {
				String child = texts(group.getChildAt(n));
				if (child.length() > 0) {
					text.append(text.length() > 0 ? " | " : "").append(child);
				}
			}
		}
		return text.toString();
	}
}
