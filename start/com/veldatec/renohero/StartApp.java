package com.veldatec.renohero;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stub.server.StubServer;

/**
 * The start: runs the server stand-in, points the app at it (app.server), launches MainActivity
 * as the launcher does, follows the screens it opens, then prints the texts of the screen in
 * front and saves a picture of it to target/start.png. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start(0);
		System.setProperty("app.server", "http://127.0.0.1:" + server.port());
		try {
			Intent launch = new Intent(Intent.ACTION_MAIN);
			launch.addCategory(Intent.CATEGORY_LAUNCHER);
			launch.setClassName("com.veldatec.renohero", MainActivity.class.getName());
			Activity front = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
			long end = System.currentTimeMillis() + 12000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idle();
				// Only the current front activity is asked, so a screen started by an earlier
				// activity after it was replaced is not followed.
				Intent next = shadowOf(front).getNextStartedActivity();
				if (next != null) {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
					System.out.println("started " + c.getSimpleName());
					front = Robolectric.buildActivity(c, next).setup().get();
				}
				Thread.sleep(100);
			}
			// A last idle runs whatever was posted during the final sleep before the texts are
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("front screen: " + front.getClass().getSimpleName());
			View root = front.getWindow().getDecorView();
			printTexts(root);
			// Measures and lays out at exactly the bitmap's 480×800 size so the drawing fills the
			// picture.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(b));
			File png = new File("target/start.png");
			FileOutputStream out = new FileOutputStream(png);
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("picture: " + png.getAbsolutePath());
		} finally {
			server.stop();
		}
	}

	/**
	 * Walks the tree depth first. A view that is not VISIBLE is skipped together with its whole
	 * subtree, and every non-empty TextView, buttons included, prints one indented line.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
