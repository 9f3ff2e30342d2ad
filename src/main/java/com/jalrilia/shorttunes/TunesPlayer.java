/*
 * Plays preview URLs from a shared PlayInfo list one track at a time, keeping the current index,
 * artist, track name and artwork for the screen. play() builds a MediaPlayer and prepares it
 * asynchronously; onPrepared() starts it muted and fades the volume in, and onCompletion() hands
 * off to the listener, which in SearchPlay calls next(). As a Handler on the thread that creates
 * it, it sends itself a message once a second while sound plays, fading out past 29 s. A
 * phone-state listener pauses a playing track when the phone rings and resumes it when the call
 * ends.
 */
package com.jalrilia.shorttunes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TunesPlayer extends Handler implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	private List<PlayInfo> playInfo;

	private Context context;
	private int playIndex;
	private String artistName;
	private String trackName;
	private Drawable artImage;
	private MediaPlayer mp;
	private Uri uri;
	private boolean isFadeOut;
	/**
	 * Set true as soon as play() starts preparing, before any sound plays; SearchPlay reads it
	 * directly to pick the play or pause icon.
	 */
	boolean isPlaying;
	/**
	 * Set only when a ringing call paused a playing track, so the idle state resumes only that
	 * case.
	 */
	boolean isCallingPause;

	private PlayEndedListenerInterface listener;

	private TelephonyManager tm;
	private PhoneStateListener ps;

	/**
	 * The list must hold at least one entry, because setMedia() reads index 0; SearchPlay builds a
	 * player only for a non-empty list.
	 */
	public TunesPlayer(Context context, List<PlayInfo> playInfo) {
		uri = Uri.parse("");
		isFadeOut = false;
		isPlaying = false;
		isCallingPause = false;
		// mp starts null, so the first play() always builds a player.
		listener = null;

		this.context = context;
		this.playInfo = playInfo;
		playIndex = 0;

		setMedia();

		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		ps = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String number) {
				phoneCallEvent(state, number);
			}
		};

		tm.listen(ps, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void handleMessage(Message msg) {
		// Each tick reschedules itself only while sound plays, so pausing or stopping ends the
		// loop until play() or onPrepared() restarts it.
		if (mp != null) {
			if (mp.isPlaying() && mp.getCurrentPosition() > 29000) {
				fadeOut();
			}
			if (mp.isPlaying())
				sleep(1000);
		}
	}

	public void sleep(long delay) {
		// Removing any pending tick first keeps exactly one tick queued, even when play() and
		// onPrepared() both restart the loop.
		removeMessages(0);
		sendMessageDelayed(obtainMessage(0), delay);
	}

	public void setListener(PlayEndedListenerInterface listener) {
		this.listener = listener;
	}

	public void removeListener() {
		listener = null;
	}

	private void setMedia() {
		// The artwork is downloaded in the background: artImage starts empty and shows the image,
		// wherever it is already set, once it arrives. If the download fails or returns nothing,
		// ic_delete is used instead.
		final LevelListDrawable art = new LevelListDrawable();
		AsyncHttpImageRequest task = new AsyncHttpImageRequest(context) {
			@Override
			protected void onPostExecute(Drawable d) {
				if (d == null)
					d = context.getResources().getDrawable(android.R.drawable.ic_delete);
				art.addLevel(0, 0, d);
			}
		};
		artImage = art;
		// setMedia() does not touch mp; the next play() sees the new previewUrl and rebuilds the
		// player.
		task.execute(playInfo.get(playIndex).artworkUrlLarge);

		artistName = playInfo.get(playIndex).artistName;
		trackName = playInfo.get(playIndex).trackName;

	}

	public void play() {
		// A new player is built for a different track, for a missing player, or when play() is
		// called during playback, which restarts the track. Only a paused player of the same track
		// resumes from the same position.
		if (!uri.toString().equals(playInfo.get(playIndex).previewUrl) || mp == null
			|| mp.isPlaying() == true) {
			stop();
			uri = Uri.parse(playInfo.get(playIndex).previewUrl);

			if (!isNetworkEnabled()) {
				MyUtils.alertOK(context, context.getString(R.string.msg_networkerror));
				isPlaying = false;
				return;
			}
			// stop() cancelled phone-state listening, so it is turned back on for the new player.
			tm.listen(ps, PhoneStateListener.LISTEN_CALL_STATE);

			try {
				mp = new MediaPlayer();
				mp.setOnPreparedListener(this);
				mp.setOnCompletionListener(this);
				mp.setDataSource(context, uri);
				mp.prepareAsync();
			} catch (IllegalArgumentException | IllegalStateException | IOException e) {
				// A source that cannot be set leaves no player behind, so the next play() tries anew.
				e.printStackTrace();
				stop();
				return;
			}
		} else {
			mp.start();
			sleep(0);
		}
		// Set before preparation finishes, so next() and prev() during loading also go on to play
		// their tracks.
		isPlaying = true;
	}

	public void pause() {
		if (mp != null) {
			isPlaying = false;
			mp.pause();
		}
	}

	public void stop() {
		// A stopped player ends its track's fade and no longer follows the phone; play() listens
		// again when it builds the next player.
		isPlaying = false;
		isFadeOut = false;
		tm.listen(ps, PhoneStateListener.LISTEN_NONE);
		if (mp != null) {
			if (mp.isPlaying()) {
				mp.stop();
			}
			mp.reset();
			mp.release();
			mp = null;
		}
		System.gc();
	}

	public void next() {
		playIndex++;
		// The index wraps in both directions: with 5 tracks, next() from 4 gives 0, and prev()
		// from 0 gives 4.
		if (playIndex == playInfo.size()) {
			playIndex = 0;
		}
		setMedia();
		if (isPlaying)
			play();
	}

	public void prev() {
		playIndex--;
		if (playIndex < 0) {
			playIndex = playInfo.size() - 1;
		}
		setMedia();
		if (isPlaying)
			play();
	}

	public void playByPos(int index) {
		playIndex = index;
		// Only -1 and exactly size() are wrapped; any other index is used as given.
		if (playIndex < 0) {
			playIndex = playInfo.size() - 1;
		}
		if (playIndex == playInfo.size()) {
			playIndex = 0;
		}
		setMedia();
		if (isPlaying)
			play();
	}

	private void fadeIn() {
		float vol = 0.0f;
		// Volume rises by 0.05 every 50 ms from silence, about twenty steps or roughly one second,
		// on the calling thread.
		while (true) {
			if (vol > 1.0f)
				break;
			vol += 0.05f;
			mp.setVolume(vol, vol);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	/**
	 * This runs once per track. 1.0 falls in 0.05 steps every 40 ms (about 0.8 s), then the
	 * preview continues silently until completion or stop() resets isFadeOut.
	 */
	private void fadeOut() {
		if (!isFadeOut) {
			isFadeOut = true;
			float vol = 1.0f;
			while (true) {
				if (vol < 0.01f)
					break;
				vol -= 0.05f;
				mp.setVolume(vol, vol);
				try {
					Thread.sleep(40);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starting muted lets fadeIn() raise the volume from silence.
		mp.setVolume(0.0f, 0.0f);
		mp.start();
		sleep(0);
		fadeIn();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Without a listener the track just ends.
		if (listener != null)
			listener.currentSourceEnded();
		// Clearing the flag lets the next track fade out in its turn.
		isFadeOut = false;
	}

	public boolean isNetworkEnabled() {
		boolean isNetworkEnabled = false;
		ConnectivityManager cm = (ConnectivityManager) context
			.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// True only when there is an active network and it is connected.
		if (ni == null)
			isNetworkEnabled = false;
		else {
			if (ni.isConnected())
				isNetworkEnabled = true;
			else
				isNetworkEnabled = false;
		}
		return isNetworkEnabled;
	}

	public Drawable getImage() {
		return artImage;
	}

	public String getArtistName() {
		return artistName;
	}

	public String getArtistId(int idx) {
		return playInfo.get(idx).artistId;
	}

	public String getTrackName() {
		return trackName;
	}

	public int getDuration() {
		return mp.getDuration();
	}

	public int getCurrentPosition() {
		return mp.getCurrentPosition();
	}

	public int getPlayIndex() {
		return playIndex;
	}

	/**
	 * False once SearchPlay has cleared the shared list, since the player holds that same list.
	 */
	public boolean canPlay() {
		if (playInfo.size() > 0)
			return true;
		else
			return false;
	}

	private void phoneCallEvent(int state, String number) {
		switch (state) {
			// 通常状態(電話なし、切電)
			case TelephonyManager.CALL_STATE_IDLE:
				// Resumes with play(), whose paused-player branch restarts the same track where it
				// stopped.
				if (mp != null && isCallingPause) {
					isCallingPause = false;
					play();
				}
				break;
			// オフフック(電話中)
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			// 着信中
			case TelephonyManager.CALL_STATE_RINGING:
				if (mp != null && mp.isPlaying()) {
					isCallingPause = true;
					pause();
				}
				break;
			default:
				break;
		}
	}

	public void showDetail(final String country, int kind, final int level) {
		// The index is captured now, so a track change while the dialog is open does not change
		// which entry it opens.
		final int idx = playIndex;
		List<String> items = new ArrayList<String>();
		// Kind 0 lists the artist and then the album, kind 1 only the album, and kind 2 only the
		// artist; any other kind gives an empty dialog.
		switch (kind) {
			case 0:
				items.add("[ " + playInfo.get(idx).artistName + " ]"
					+ context.getString(R.string.appendmsg_search));
				items.add("[ " + playInfo.get(idx).collectionName + " ]"
					+ context.getString(R.string.appendmsg_search));
				break;
			case 1:
				items.add("[ " + playInfo.get(idx).collectionName + " ]"
					+ context.getString(R.string.appendmsg_search));
				break;
			case 2:
				items.add("[ " + playInfo.get(idx).artistName + " ]"
					+ context.getString(R.string.appendmsg_search));
				break;
			default:
				break;
		}

		String[] dataList = items.toArray(new String[items.size()]);
		final int nextkind = kind;

		new AlertDialog.Builder(context).setTitle(context.getString(R.string.title_search_detail))
			.setCancelable(false).setSingleChoiceItems(dataList, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int tmpnextkind = 0;
					String name = null;
					String id = "0";

					// Choosing an artist passes kind 1 and choosing an album passes kind 2, the
					// kinds under which this method offers only the other choice. Level is passed
					// on unchanged.
					switch (nextkind) {
						case 0:
							if (which == 0) {
								id = playInfo.get(idx).artistId;
								name = playInfo.get(idx).artistName;
								tmpnextkind = 1;
							} else if (which == 1) {
								id = playInfo.get(idx).collectionId;
								name = playInfo.get(idx).collectionName;
								tmpnextkind = 2;
							}
							break;
						case 1:
							id = playInfo.get(idx).collectionId;
							name = playInfo.get(idx).collectionName;
							tmpnextkind = 2;
							break;
						case 2:
							id = playInfo.get(idx).artistId;
							name = playInfo.get(idx).artistName;
							tmpnextkind = 1;
							break;
						default:
							break;
					}

					// Playback stops before the next screen opens.
					stop();
					Intent intent = new Intent(context, ArtistPlay.class);
					intent.putExtra("searchId", id);
					intent.putExtra("name", name);
					intent.putExtra("country", country);
					intent.putExtra("kind", tmpnextkind);
					intent.putExtra("level", level);
					context.startActivity(intent);
					dialog.cancel();
				}
			}).setNegativeButton(context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).show();

	}

}
