package com.dorsalin.fmdroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import fmserver.StandInServer;

/** Starts the FileMaker Server stand-in on 127.0.0.1:80 for each test and drives the screens. */
public abstract class AppTestSupport {

	StandInServer server;

	/** The address the server list gets in openDatabase. */
	String address = "127.0.0.1";

	/** Exceptions that ended one of the app's threads, as would end the app on a phone. */
	final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());

	@Before
	public void startServer() throws Exception {
		server = new StandInServer(80, new File("stubs/seed.xml")).start();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
	}

	@After
	public void stopServer() {
		server.stop();
		assertTrue("a thread crashed: " + crashes, crashes.isEmpty());
	}

	/** Lets the app's worker threads and main looper run until the condition holds. */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the app's worker threads are done, what they posted has run and no progress dialog shows. */
	static void awaitLoaded() {
		await(() -> {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().matches("Thread-\\d+") && t.isAlive()) {
					return false;
				}
			}
			idle();
			Dialog d = ShadowDialog.getLatestDialog();
			return !(d instanceof android.app.ProgressDialog) || !d.isShowing();
		});
	}

	static AlertDialog alert() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		idle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void type(Dialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** Every text the view shows, depth first. */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The first view showing the text, depth first. */
	static View withText(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = withText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static <T extends Activity> T start(Class<T> type, Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no " + type.getSimpleName() + " started", intent != null
				&& intent.getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The row of a list showing the given text, tapped. */
	static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				shadowOf(list).performItemClick(i);
				idle();
				return;
			}
		}
		throw new AssertionError(text + " not listed");
	}

	/** From the server list to the database's layout list, logging in as Admin. */
	LayoutList openDatabase(String database, String password) {
		ServerDBHelper db = new ServerDBHelper(app());
		db.addServer(db.getWritableDatabase(), address, "Office", 0, 0);
		FMDroidActivity servers = Robolectric.buildActivity(FMDroidActivity.class).setup().get();
		tapRow(servers.getListView(), "Office");
		FileList files = start(FileList.class, servers);
		awaitLoaded();
		rowOf(files, database).performClick();
		AlertDialog login = alert();
		type(login, R.id.password, password);
		press(login, AlertDialog.BUTTON_POSITIVE);
		return start(LayoutList.class, files);
	}

	/** On to the record screen of a layout, waiting for its first record. */
	ShowRecord openLayout(String database, String password, String layout) {
		LayoutList layouts = openDatabase(database, password);
		awaitLoaded();
		tapRow(layouts.getListView(), layout);
		ShowRecord record = start(ShowRecord.class, layouts);
		awaitLoaded();
		return record;
	}

	static android.content.Context app() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	/** The database row in FileList that shows the name. */
	static View rowOf(Activity files, String name) {
		for (int id : new int[] { R.id.filesLinear, R.id.hiddenFileLinear }) {
			ViewGroup list = (ViewGroup) files.findViewById(id);
			for (int i = 0; i < list.getChildCount(); i++) {
				if (texts(list.getChildAt(i)).contains(name) && list.getChildAt(i) instanceof ViewGroup) {
					return list.getChildAt(i);
				}
			}
		}
		throw new AssertionError(name + " not listed");
	}
}
