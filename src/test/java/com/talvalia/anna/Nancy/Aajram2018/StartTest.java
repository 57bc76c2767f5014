/*
 * Robolectric tests for the launcher dashboard and for AspectRatioImageView sizing. The first test
 * finds the dashboard's ListView, compares it with the title array, then clicks the last entry and
 * checks the market intent it starts. The second test builds the view from attributes in code,
 * puts it under a parent with the id the attributes name, and measures it.
 */
package com.talvalia.anna.Nancy.Aajram2018;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Follows the first child at each level until it reaches a ListView; a leaf that is not a
	 * ListView fails the cast, and an empty group ends in a NullPointerException.
	 */
	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		return findList(((android.view.ViewGroup) view).getChildAt(0));
	}

	@Test
	public void launcherListsItsEntriesAndTheStoreEntryOpensTheMarket() {
		MainDashboardActivity activity = Robolectric.setupActivity(MainDashboardActivity.class);
		ListView list = findList(activity.findViewById(android.R.id.content));
		String[] titles = activity.getResources().getStringArray(R.array.dashboard_titles);
		assertEquals(titles.length, list.getAdapter().getCount());
		// The store entry is expected to be the last title.
		int store = titles.length - 1;
		assertEquals(activity.getString(R.string.Market91896_activity_title), list.getAdapter().getItem(store));

		// No row view is passed; the position and the id are both the store index.
		list.performItemClick(null, store, store);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.talvalia.anna.Nancy.Aajram2018", intent.getDataString());
	}

	@Test
	public void aspectRatioImageViewFitsTheDrawableInsideItsParentsShare() {
		org.robolectric.android.controller.ActivityController<android.app.Activity> c = Robolectric.buildActivity(android.app.Activity.class).setup();
		android.util.AttributeSet attrs = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.adjust, "width|height")
			.addAttribute(R.attr.parent_id, "@android:id/content")
			.addAttribute(R.attr.width_ratio, "0.5")
			.addAttribute(R.attr.height_ratio, "0.5")
			.build();
		AspectRatioImageView view = new AspectRatioImageView(c.get(), attrs);
		view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
		FrameLayout parent = new FrameLayout(c.get());
		// This id matches the parent_id attribute, so the view sizes itself from this
		// FrameLayout's 400 x 400.
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		parent.addView(view);
		// AT_MOST 1000 leaves the view free to choose any size up to the limit, so the result
		// comes only from the ratios and the drawable.
		view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
			View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		// the parent's half is 200 x 200; a 2:1 drawable fills its width
		assertEquals(200, view.getMeasuredWidth());
		// The height follows the drawable's 2:1 shape: 200 / 2 = 100.
		assertEquals(100, view.getMeasuredHeight());
	}
}
