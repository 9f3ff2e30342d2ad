package com.jalrilia.shorttunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private MainActivity launch(String zoneId) {
		TimeZone.setDefault(TimeZone.getTimeZone(zoneId));
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(MyConst.PREF_NAME, 0);
	}

	@Test
	public void entriesOpenTheirScreensFirstLaunchSeedsUsAndBackFinishes() {
		MainActivity main = launch("America/New_York");
		int[] entries = {R.id.llRanking, R.id.llAlbumRanking, R.id.llSearch, R.id.llArtist};
		Class<?>[] screens = {RankingPlay.class, AlbumRanking.class, SearchPlay.class, ArtistSearch.class};
		for (int i = 0; i < entries.length; i++) {
			main.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
		assertEquals(22, prefs().getInt(MyConst.PREF_COUNTRY_IDX, -1));
		assertEquals("us", prefs().getString(MyConst.PREF_COUNTRY, null));
		assertEquals("us", main.getResources().getStringArray(R.array.searchcountryvalue)[22]);
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(main.isFinishing());
	}

	@Test
	public void inTokyoFirstLaunchSeedsJapanAndBackFinishesWhenTheAdCloses() {
		MainActivity main = launch("Asia/Tokyo");
		assertEquals(10, prefs().getInt(MyConst.PREF_COUNTRY_IDX, -1));
		assertEquals("jp", prefs().getString(MyConst.PREF_COUNTRY, null));
		assertEquals("jp", main.getResources().getStringArray(R.array.searchcountryvalue)[10]);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void anUpgradeStoresTheVersionAndKeepsTheChosenCountry() {
		prefs().edit().putInt(MyConst.PREF_VERSION, 0).putInt(MyConst.PREF_COUNTRY_IDX, 5).putString(MyConst.PREF_COUNTRY, "cn").commit();
		launch("America/New_York");
		assertEquals(1, prefs().getInt(MyConst.PREF_VERSION, -1));
		assertEquals(5, prefs().getInt(MyConst.PREF_COUNTRY_IDX, -1));
		assertEquals("cn", prefs().getString(MyConst.PREF_COUNTRY, null));
	}
}
