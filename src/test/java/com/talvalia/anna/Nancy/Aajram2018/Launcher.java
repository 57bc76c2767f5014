/*
 * A manual JUnit entry point that starts the app as a user would and reports what the screen
 * shows. It resolves the manifest's launcher activity and optionally clicks the list entry named
 * by -Dentry, then builds whichever activity that click started and optionally clicks row -Drow.
 * After a Device run it prints the visible, non-empty texts and renders the decor view at 480x800
 * into a PNG under user.dir/target. The Device is closed when the run ends, even after a failure.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as a person would: the manifest's launcher activity, then the entry named by
 * -Dentry=TITLE if given, and its row -Drow=N if given (a tap on a track plays it). Prints the screen's visible texts and writes it to ${buildDir}/screen.png.
 * Run: mvn test -Dtest=Launcher [-Dentry=TITLE [-Drow=N]]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		try (Device device = new Device()) {
			start(device);
		}
	}

	private void start(Device device) throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first activity that matches MAIN and LAUNCHER in the app's own package is taken as
		// the start screen.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class),
			main).setup().get();
		String entry = System.getProperty("entry");
		if (entry != null && entry.length() > 0) {
			ListView list = (ListView) find(activity.getWindow().getDecorView(), ListView.class);
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				// Adapter items are compared to the entry string with equals, so only items that
				// equal that string are clicked.
				if (entry.equals(list.getAdapter().getItem(i))) {
					list.performItemClick(null, i, i);
				}
			}
			// Only the first activity started by the click is followed. An intent without a
			// component is printed, not built.
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null && next.getComponent() != null) {
				activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
					next).setup().get();
				// This runs the services that the new screen started, such as a playlist download,
				// before a row is tapped.
				device.run();
				String row = System.getProperty("row");
				if (row != null) {
					((ListView) find(activity.getWindow().getDecorView(), ListView.class)).getChildAt(Integer.parseInt(row)).performClick();
				}
			} else if (next != null) {
				System.out.println("started: " + next);
			}
		}
		device.run();
		View root = activity.getWindow().getDecorView();
		System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		print(root);
		// The decor view is measured and laid out at an exact 480x800 so that it draws with a size
		// even without a real window.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The output path is user.dir plus /target/screen.png.
		try (FileOutputStream out = new FileOutputStream(System.getProperty("user.dir") + "/target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * This is a depth-first search in child order; it returns the first view of the type, or null.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void print(View view) {
		// A hidden or gone view ends the walk for its whole subtree, so children of hidden groups
		// are never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
