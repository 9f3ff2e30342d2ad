package com.jalrilia.shorttunes;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.ItunesStore;

/**
 * The README's start command (not a test): starts the iTunes stand-in, points this JVM at it, tells
 * the host that a preview holds 30 s of media, launches MainActivity and prints its menu.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		ItunesStore store = ItunesStore.start();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(main.getTitle() + " (iTunes stand-in on port " + store.port() + ")");
		for (int id : new int[] {R.id.llRanking, R.id.llAlbumRanking, R.id.llSearch, R.id.llArtist}) {
			System.out.println("  " + ((TextView) ((ViewGroup) main.findViewById(id)).getChildAt(0)).getText());
		}
		store.stop();
	}
}
