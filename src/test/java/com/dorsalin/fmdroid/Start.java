package com.dorsalin.fmdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the app's start in its host, Robolectric. Creates the launcher activity
 * (FMDroidActivity) and prints what its first screen shows. Run it with the README's start command.
 */
@RunWith(AppTestRunner.class)
public class Start {

	@Test
	public void start() {
		FMDroidActivity activity = Robolectric.buildActivity(FMDroidActivity.class).setup().get();
		System.out.println("== " + activity.getSupportActionBar().getTitle() + ": " + activity.getSupportActionBar().getSubtitle());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			System.out.println("[dialog] " + shadowOf((AlertDialog) dialog).getTitle() + ": "
					+ String.join(" ", AppTestSupport.texts(dialog.getWindow().getDecorView()).subList(1, 2)));
		}
		ListView list = activity.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			System.out.println("[row] " + String.join(" | ", AppTestSupport.texts(list.getChildAt(i))));
		}
	}
}
