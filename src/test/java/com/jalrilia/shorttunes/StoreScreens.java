package com.jalrilia.shorttunes;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.ItunesStore;

/** Runs each test against the iTunes stand-in, with helpers that wait for and read the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreScreens {
	ItunesStore store;

	@Before
	public void startStore() throws Exception {
		store = ItunesStore.start();
		prefs("shorttunes").edit().putInt("countryindex", 22).commit();
	}

	@After
	public void stopStore() throws Exception {
		if (store != null) {
			store.stop();
			store = null;
		}
	}

	/** Runs the main looper until no search spinner shows. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			if (!(d instanceof ProgressDialog && d.isShowing())) {
				return;
			}
			Thread.sleep(10);
		}
		fail("the search never ended");
	}

	static Object field(Object o, String name) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Points plain http at a server of the test's own that answers every request through h. */
	static HttpServer serve(HttpHandler h) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", h);
		server.start();
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	static void reply(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static <T extends Activity> T open(Class<T> screen) throws InterruptedException {
		return open(screen, null);
	}

	/** Starts the screen with the intent, or the default one for null, and waits for its search. */
	static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
		T a = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return a;
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** The message of the alert on screen, or null. */
	static String alert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? String.valueOf(shadowOf(d).getMessage()) : null;
	}

	/** The texts of each row of a list: for song rows the track name, for plain rows their text. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView track = row.findViewById(R.id.tvTrackName);
			out.add(String.valueOf((track != null ? track : (TextView) row).getText()));
		}
		return out;
	}

	static String text(Activity a, int id) {
		return String.valueOf(((TextView) a.findViewById(id)).getText());
	}

	static String title(Activity a) {
		return String.valueOf(((TextView) a.getActionBar().getCustomView()).getText());
	}

	static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
	}

	/** Taps row i of the single-choice dialog on screen and waits for the search it starts. */
	static void choose(int i) throws InterruptedException {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		settle();
	}

	/** Submits a term in the action bar's search field, focused as a real window would have it. */
	static void startSearch(Activity a, String term) {
		SearchView search = find(a.getWindow().getDecorView(), SearchView.class);
		shadowOf(a).setCurrentFocus(search);
		search.setQuery(term, true);
	}

	/** Submits a term as startSearch does and waits for the search it starts. */
	static void submit(Activity a, String term) throws InterruptedException {
		startSearch(a, term);
		settle();
	}

	static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static Intent artistPlay(String id, String name, int kind, int level) {
		return new Intent(RuntimeEnvironment.getApplication(), ArtistPlay.class)
			.putExtra("searchId", id).putExtra("name", name).putExtra("country", "us").putExtra("kind", kind).putExtra("level", level);
	}
}
