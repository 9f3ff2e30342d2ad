package com.jalrilia.shorttunes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlaybackTest extends StoreScreens {
	@Before
	public void previewsHold31SecondsOfMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(31000, 0));
	}

	/** The screen's TunesPlayer's MediaPlayer, or null. */
	private static MediaPlayer player(Activity a) throws ReflectiveOperationException {
		return (MediaPlayer) field(field(a, "tp"), "mp");
	}

	private static void tap(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int playButtonImage(Activity a) {
		return shadowOf(a.findViewById(R.id.btn_play).getBackground()).getCreatedFromResId();
	}

	private static String source(Activity a) throws ReflectiveOperationException {
		return shadowOf(player(a)).getSourceUri().getPath();
	}

	@Test
	public void playPausesAndResumesTheSameTrack() throws Exception {
		RankingPlay a = open(RankingPlay.class);
		tap(a, R.id.btn_play);
		MediaPlayer mp = player(a);
		assertTrue(mp.isPlaying());
		assertEquals("/preview/3001.wav", source(a));
		assertEquals(R.drawable.click_pause_image, playButtonImage(a));
		tap(a, R.id.btn_play);
		assertFalse(mp.isPlaying());
		assertEquals(R.drawable.click_play_image, playButtonImage(a));
		tap(a, R.id.btn_play);
		assertSame(mp, player(a));
		assertTrue(mp.isPlaying());
	}

	@Test
	public void nextAndPrevWrapAroundAndATappedRowPlays() throws Exception {
		RankingPlay a = open(RankingPlay.class);
		tap(a, R.id.btn_prev);
		assertEquals("Late Night Blue", text(a, R.id.infoTrackName));
		assertEquals(7, list(a, R.id.lvPlaylist).getCheckedItemPosition());
		tap(a, R.id.btn_next);
		assertEquals("Morning Glow", text(a, R.id.infoTrackName));
		assertEquals(0, list(a, R.id.lvPlaylist).getCheckedItemPosition());
		tap(a, R.id.btn_play);
		shadowOf(list(a, R.id.lvPlaylist)).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Tokyo Lights", text(a, R.id.infoTrackName));
		assertEquals("/preview/3007.wav", source(a));
		assertTrue(player(a).isPlaying());
	}

	@Test
	public void aTrackFadesInFadesOutAfter29SecondsAndTheNextOnePlaysWhenItEnds() throws Exception {
		RankingPlay a = open(RankingPlay.class);
		tap(a, R.id.btn_play);
		MediaPlayer first = player(a);
		assertTrue(shadowOf(first).getLeftVolume() >= 1f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(first.isPlaying());
		assertTrue(shadowOf(first).getLeftVolume() < 0.01f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("Night Drive", text(a, R.id.infoTrackName));
		assertEquals("/preview/3004.wav", source(a));
		assertTrue(player(a).isPlaying());
	}

	@Test
	public void aTrackResumedAfterAPauseStillFadesOut() throws Exception {
		RankingPlay a = open(RankingPlay.class);
		tap(a, R.id.btn_play);
		tap(a, R.id.btn_play);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		tap(a, R.id.btn_play);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertTrue(player(a).isPlaying());
		assertTrue(shadowOf(player(a)).getLeftVolume() < 0.01f);
	}

	@Test
	public void ringingPausesAnIdleLineResumesAndALeftScreenStopsListening() throws Exception {
		ActivityController<RankingPlay> screen = Robolectric.buildActivity(RankingPlay.class).setup();
		settle();
		RankingPlay a = screen.get();
		tap(a, R.id.btn_play);
		TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player(a).isPlaying());
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(player(a).isPlaying());
		screen.destroy();
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
	}

	@Test
	public void withoutANetworkPlayShowsTheErrorAndDoesNotPlay() throws Exception {
		RankingPlay a = open(RankingPlay.class);
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		tap(a, R.id.btn_play);
		assertEquals("Network error. Please check your connection and try again.", alert());
		assertNull(player(a));
	}

	/** Taps the info panel, checks what the detail dialog offers, picks item i and returns the screen it starts. */
	private static Intent detail(Activity a, int i, String... offered) throws Exception {
		tap(a, R.id.llPlayInfo);
		assertEquals(Arrays.asList(offered), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		choose(i);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ArtistPlay.class.getName(), next.getComponent().getClassName());
		assertEquals("us", next.getStringExtra("country"));
		return next;
	}

	private static void assertOpens(Intent next, String id, String name, int kind, int level) {
		assertEquals(id, next.getStringExtra("searchId"));
		assertEquals(name, next.getStringExtra("name"));
		assertEquals(kind, next.getIntExtra("kind", 0));
		assertEquals(level, next.getIntExtra("level", -1));
	}

	@Test
	public void trackDetailFromRankingAndSearchOffersArtistAndAlbum() throws Exception {
		assertOpens(detail(open(RankingPlay.class), 1, "[ Aurora Lane ] – more songs", "[ First Light ] – more songs"),
			"2001", "First Light", 2, 0);
		SearchPlay search = open(SearchPlay.class);
		submit(search, "owl");
		assertOpens(detail(search, 0, "[ The Night Owls ] – more songs", "[ Midnight Run ] – more songs"), "1002", "The Night Owls", 1, 0);
	}

	@Test
	public void trackDetailInArtistPlayOffersTheOtherOneOneLevelDeeperOnlyFromLevel0() throws Exception {
		ArtistPlay artist = open(ArtistPlay.class, artistPlay("1001", "Aurora Lane", 1, 0));
		assertOpens(detail(artist, 0, "[ First Light ] – more songs"), "2001", "First Light", 2, 1);
		ArtistPlay album = open(ArtistPlay.class, artistPlay("2003", "Midnight Run", 2, 0));
		assertOpens(detail(album, 0, "[ The Night Owls ] – more songs"), "1002", "The Night Owls", 1, 1);
		ArtistPlay deeper = open(ArtistPlay.class, artistPlay("2001", "First Light", 2, 1));
		tap(deeper, R.id.llPlayInfo);
		assertNull(shadowOf(deeper).getNextStartedActivity());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
