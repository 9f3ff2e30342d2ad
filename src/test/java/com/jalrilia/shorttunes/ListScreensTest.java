package com.jalrilia.shorttunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.socdm.d.adgeneration.ADG;
import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ListScreensTest extends StoreScreens {
	@Test
	public void songRankingListsTheChartShowsTheFirstTrackAndServesASecondOpenFromTheCache() throws Exception {
		RankingPlay a = open(RankingPlay.class);
		assertEquals(Arrays.asList("Morning Glow", "Night Drive", "Tokyo Lights", "Paper Boats", "Long Way Home", "Owl Song", "Blue Hour",
			"Late Night Blue"), rows(list(a, R.id.lvPlaylist)));
		assertEquals("Aurora Lane", text(a, R.id.infoArtistName));
		assertEquals("Morning Glow", text(a, R.id.infoTrackName));
		assertTrue(list(a, R.id.lvPlaylist).getHeight() > 0);
		assertTrue(((ViewGroup) a.findViewById(R.id.adView)).getChildAt(0) instanceof ADG);
		store.stop();
		assertEquals(8, rows(list(open(RankingPlay.class), R.id.lvPlaylist)).size());
		assertNull(alert());
	}

	@Test
	public void anExpiredCacheIsDownloadedAgain() throws Exception {
		prefs("shorttunesrankjsonus0").edit().putLong("nextUpdateTime", System.currentTimeMillis() - 1).putString("jsonData", "stale").commit();
		assertEquals(8, rows(list(open(RankingPlay.class), R.id.lvPlaylist)).size());
		assertNull(alert());
	}

	@Test
	public void rankingGenreAndCountryChoicesAreSavedAndListed() throws Exception {
		RankingPlay a = open(RankingPlay.class);
		a.getActionBar().getCustomView().performClick();
		choose(11);
		assertEquals(Arrays.asList("Night Drive", "Owl Song"), rows(list(a, R.id.lvPlaylist)));
		assertEquals("Song Ranking > Rock", title(a));
		shadowOf(a).clickMenuItem(R.id.menu_select_chanel);
		choose(10);
		assertEquals(Arrays.asList("Night Drive"), rows(list(a, R.id.lvPlaylist)));
		assertEquals(11, prefs("shorttunes").getInt("genreindex", -1));
		assertEquals(10, prefs("shorttunes").getInt("countryindex", -1));
	}

	@Test
	public void chartEntriesWhoseArtistLinkHoldsNoIdAreSkipped() throws Exception {
		open(RankingPlay.class);
		open(AlbumRanking.class);
		for (String cache : new String[] {"shorttunesrankjsonus0", "shorttunesalbumrankjsonus0"}) {
			SharedPreferences p = prefs(cache);
			p.edit().putString("jsonData", p.getString("jsonData", null).replaceFirst("id1001\\?", "id1001#")).commit();
		}
		assertEquals(Arrays.asList("Night Drive", "Tokyo Lights", "Paper Boats", "Long Way Home", "Owl Song", "Blue Hour", "Late Night Blue"),
			rows(list(open(RankingPlay.class), R.id.lvPlaylist)));
		assertEquals(Arrays.asList("Midnight Run", "Hanami", "Northern Roads", "Blue Hours"), rows(list(open(AlbumRanking.class), R.id.lvAlbumlist)));
	}

	@Test
	public void artworkOnItsWayHoldsNeitherTheListNorThePlayer() throws Exception {
		open(RankingPlay.class);
		CountDownLatch held = new CountDownLatch(1);
		byte[] png = Files.readAllBytes(Paths.get("stubs/itunes/artwork.png"));
		HttpServer art = serve(ex -> {
			try {
				held.await(2, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			reply(ex, png);
		});
		RankingPlay a = open(RankingPlay.class);
		ImageView info = a.findViewById(R.id.infoArtImage);
		ListView songs = list(a, R.id.lvPlaylist);
		assertTrue(info.getDrawable().getIntrinsicWidth() < 0);
		assertNull(firstRowArt(songs));
		held.countDown();
		for (int i = 0; i < 500 && firstRowArt(songs) == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertNotNull(firstRowArt(songs));
		assertTrue(info.getDrawable().getIntrinsicWidth() > 0);
		art.stop(0);
	}

	private static Drawable firstRowArt(ListView songs) {
		return ((ImageView) songs.getChildAt(0).findViewById(R.id.ivArtImage)).getDrawable();
	}

	@Test
	public void albumRankingListsAlbumsAndATapOpensTheAlbum() throws Exception {
		AlbumRanking a = open(AlbumRanking.class);
		assertEquals(Arrays.asList("First Light", "Midnight Run", "Hanami", "Northern Roads", "Blue Hours"), rows(list(a, R.id.lvAlbumlist)));
		shadowOf(list(a, R.id.lvAlbumlist)).performItemClick(1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ArtistPlay.class.getName(), next.getComponent().getClassName());
		assertEquals("2003", next.getStringExtra("searchId"));
		assertEquals("Midnight Run", next.getStringExtra("name"));
		assertEquals(2, next.getIntExtra("kind", 0));
	}

	@Test
	public void songSearchListsMatchesStoresTheTermRerunsItOnACountryChangeAndOnReopening() throws Exception {
		SearchPlay a = open(SearchPlay.class);
		submit(a, "NIGHT");
		assertEquals(Arrays.asList("Night Drive", "Owl Song", "Late Night Blue"), rows(list(a, R.id.lvPlaylist)));
		assertEquals("NIGHT", prefs("shorttunes").getString("lastsearchword", null));
		shadowOf(a).clickMenuItem(R.id.menu_select_chanel);
		choose(10);
		assertEquals(Arrays.asList("Night Drive"), rows(list(a, R.id.lvPlaylist)));
		ActivityController<SearchPlay> again = Robolectric.buildActivity(SearchPlay.class).create().start().postCreate(null);
		shadowOf(again.get()).setCurrentFocus(again.get().getWindow().getDecorView());
		again.resume().visible();
		settle();
		assertEquals(Arrays.asList("Night Drive"), rows(list(again.get(), R.id.lvPlaylist)));
	}

	@Test
	public void artistSearchListsArtistsAndATapOpensTheArtist() throws Exception {
		ArtistSearch a = open(ArtistSearch.class);
		submit(a, "night");
		assertEquals(Arrays.asList("The Night Owls", "Miles Quartet"), rows(list(a, R.id.lvArtistlist)));
		assertEquals("night", prefs("shorttunes").getString("lastsearchartist", null));
		shadowOf(list(a, R.id.lvArtistlist)).performItemClick(1);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("1004", next.getStringExtra("searchId"));
		assertEquals("Miles Quartet", next.getStringExtra("name"));
		assertEquals(1, next.getIntExtra("kind", 0));
	}

	@Test
	public void songSearchLeftMidSearchClosesItsSpinnerAndShowsNoAnswer() throws Exception {
		ActivityController<SearchPlay> screen = Robolectric.buildActivity(SearchPlay.class).setup();
		startSearch(screen.get(), "no such tune");
		Dialog spinner = ShadowDialog.getLatestDialog();
		Thread worker = (Thread) field(screen.get(), "thread");
		screen.destroy();
		assertFalse(spinner.isShowing());
		worker.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(alert());
	}

	@Test
	public void anArtistResultWithoutAnIdLeavesEachRowOpeningItsOwnArtist() throws Exception {
		ArtistSearch a = open(ArtistSearch.class);
		HttpServer answer = serve(ex -> reply(ex,
			"{\"results\":[{\"artistName\":\"No Id\"},{\"artistId\":1004,\"artistName\":\"Miles Quartet\"}]}".getBytes(StandardCharsets.UTF_8)));
		submit(a, "quartet");
		assertEquals(Arrays.asList("Miles Quartet"), rows(list(a, R.id.lvArtistlist)));
		shadowOf(list(a, R.id.lvArtistlist)).performItemClick(0);
		assertEquals("1004", shadowOf(a).getNextStartedActivity().getStringExtra("searchId"));
		answer.stop(0);
	}

	@Test
	public void artistPlayListsTheSongsAfterTheFirstResultTitledByKind() throws Exception {
		ArtistPlay artist = open(ArtistPlay.class, artistPlay("1001", "Aurora Lane", 1, 0));
		assertEquals(Arrays.asList("Morning Glow", "Paper Boats", "Long Way Home"), rows(list(artist, R.id.lvPlaylist)));
		assertEquals("Artist > Aurora Lane", title(artist));
		ArtistPlay album = open(ArtistPlay.class, artistPlay("2003", "Midnight Run", 2, 0));
		assertEquals(Arrays.asList("Night Drive", "Owl Song"), rows(list(album, R.id.lvPlaylist)));
		assertEquals("Album > Midnight Run", title(album));
	}

	@Test
	public void noAnswerShowsTheNetworkError() throws Exception {
		store.stop();
		open(AlbumRanking.class);
		assertEquals("Network error. Please check your connection and try again.", alert());
	}

	@Test
	public void nothingUsableShowsNotFound() throws Exception {
		submit(open(SearchPlay.class), "no such tune");
		assertEquals("Nothing was found.", alert());
		open(ArtistPlay.class, artistPlay("999", "Nobody", 1, 0));
		assertEquals("Nothing was found.", alert());
	}

	@Test
	public void answersThatAreNotTheExpectedJsonShowTheParseError() throws Exception {
		long later = System.currentTimeMillis() + 60000;
		prefs("shorttunesrankjsonus0").edit().putLong("nextUpdateTime", later).putString("jsonData", "<html>").commit();
		open(RankingPlay.class);
		assertEquals("The answer could not be read.", alert());
		prefs("shorttunesalbumrankjsonus0").edit().putLong("nextUpdateTime", later).putString("jsonData", "{\"feed\":{}}").commit();
		open(AlbumRanking.class);
		assertEquals("The answer could not be read.", alert());
	}
}
