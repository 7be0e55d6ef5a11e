package com.cylatra.android.basenotifierapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the app as Android does, from its MAIN/LAUNCHER activity, against the stub
 * server on the sample data, follows each screen the app opens, prints it and saves a PNG of it in target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// get(0) takes the first launcher activity; with none declared it throws
		// IndexOutOfBoundsException.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		// buildActivity below loads the class named in the component, so the resolved activity is
		// set on the intent.
		main.setClassName(app, launcher.activityInfo.name);
		while (main != null) {
			final Activity activity = Robolectric.buildActivity(
					Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup().get();
			final Intent[] next = new Intent[1];
			try {
				// Keeps the first activity this screen starts; an AssertionError means it started
				// none, so the loop ends after this screen is saved.
				waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
			} catch (AssertionError noNextScreen) {
				// the screen waits for the user
			}
			System.out.println("Reached screen: " + activity.getClass().getSimpleName());
			save(activity);
			// An intent with no component also ends the loop, as no class name can be read from
			// it.
			main = next[0] != null && next[0].getComponent() != null ? next[0] : null;
		}
	}

	private void save(Activity activity) throws Exception {
		View root = activity.getWindow().getDecorView();
		// At least 1 px a side, since createBitmap throws on a zero width or height, as a view
		// that was never laid out has.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		// Named by class only, so a screen reached twice overwrites its earlier PNG.
		File file = new File(dir, activity.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Saved " + file);
	}
}
