/*
 * Searches the iTunes Search API for songs and plays their previews in a list. Submitting a query
 * runs search(), which shows a spinner and starts a thread on run(); execSearch() blocks that
 * thread on AsyncHttpRequest, and the handler passes the outcome back to the UI thread. On
 * success, createPlaylist() parses the JSON into the shared list, builds a new TunesPlayer on it
 * and shows the current track. The same list object is held by the adapter and the player, so
 * clearing or refilling it changes both. The search word and the country index are kept in
 * SharedPreferences, and the saved word is searched again when the menu is built.
 */
package com.jalrilia.shorttunes;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.socdm.d.adgeneration.ADG;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import jp.co.imobile.sdkads.android.ImobileSdkAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPlay extends Activity implements MyConst, View.OnClickListener, PlayEndedListenerInterface,
	SearchView.OnQueryTextListener, Runnable {
	private ImageButton btn_play = null;
	private ImageButton btn_next = null;
	private ImageButton btn_prev = null;
	private LinearLayout llPlayInfo;
	private TextView tvTitle;
	private ImageView infoArtImage;
	private TextView infoArtistName;
	private TextView infoTrackName;
	private String term = null;
	private int countryindex = 0;
	private String[] countryDispString;
	private String[] countryValueString;
	private int limit;
	private ListView lvPlaylist;
	private ListAdapter adapter = null;
	private String jsonRes;
	/**
	 * One list object shared with the adapter and the current player; createPlaylist() clears and
	 * refills it in place.
	 */
	private List<PlayInfo> list = new ArrayList<PlayInfo>();
	private TunesPlayer tp;
	/**
	 * A new request object is made by search() for every run, and execSearch() executes it once.
	 */
	private AsyncHttpRequest task;
	private Thread thread;
	/**
	 * Non-null only while a search is in flight; the handler dismisses it and sets it back to
	 * null.
	 */
	private ProgressDialog pdialog;
	private MenuItem searchItem;
	private SearchView searchView;
	private String country;
	private String lang;
	private String entity;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	private boolean isJapan;
	private String pubId;
	private String spotId;
	private String mediaId;
	private ADG.AdFrameSize adSize;
	private String locationId;
	private LinearLayout adView;
	private ADG adg;

	@Override
	// 初期化処理
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchplay);

		// Only the exact zone id Asia/Tokyo counts as Japan, and that choice decides which ad
		// library fills adView here and which teardown onDestroy() does.
		if (Time.getCurrentTimezone().toString().equals("Asia/Tokyo"))
			isJapan = true;
		else
			isJapan = false;

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Point wsize = new Point();

		disp.getSize(wsize);
		// getSize() gives pixels in the current orientation, so y is the screen's vertical extent:
		// a 720x1280 portrait screen gets the SP slot, and a 1080x1920 one gets LARGE.
		if (wsize.y <= 1280) {
			pubId = "IMOBILE_PUBLISHER_ID";
			mediaId = "IMOBILE_MEDIA_ID";
			spotId = "IMOBILE_SPOT_ID_SP";
			locationId = "ADG_LOCATION_ID_SP";
			adSize = ADG.AdFrameSize.SP;
		} else {
			pubId = "IMOBILE_PUBLISHER_ID";
			mediaId = "IMOBILE_MEDIA_ID";
			spotId = "IMOBILE_SPOT_ID_LARGE";
			locationId = "ADG_LOCATION_ID_LARGE";
			adSize = ADG.AdFrameSize.LARGE;
		}

		adView = (LinearLayout) findViewById(R.id.adView);
		if (isJapan) {
			ImobileSdkAd.registerSpotInline(this, pubId, mediaId, spotId);
			ImobileSdkAd.start(spotId);
			ImobileSdkAd.showAd(this, spotId, adView);
		} else {
			adg = new ADG(this);
			adg.setLocationId(locationId);
			adg.setAdFrameSize(adSize);
			adView.addView(adg);
		}

		// 国名Display
		// The display array and the value array must have the same length and order, because one
		// countryindex indexes both.
		countryDispString = getResources().getStringArray(R.array.searchcountry).clone();
		// 国名Value
		countryValueString = getResources().getStringArray(R.array.searchcountryvalue).clone();

		// Viewのセット
		findView();
		// Listenerのセット
		setListener();

		// Actionbar Customize
		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		// This later false overrides the true above, so the stock title is hidden and the inflated
		// custom view takes its place.
		actionBar.setDisplayShowTitleEnabled(false);

		// Actionbar Title
		// カスタムビュー
		View v = LayoutInflater.from(this).inflate(R.layout.actionbar_title, null);
		// ViewのIDを取得
		tvTitle = (TextView) v.findViewById(R.id.title);
		// Tapping the custom title reopens the search field through onClick().
		tvTitle.setOnClickListener(this);

		actionBar.setCustomView(v);

		pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		editor = pref.edit();
		// The index is only ever saved from the country dialog's choice, so it falls within the
		// value array; 0 is the default on first run.
		countryindex = pref.getInt(PREF_COUNTRY_IDX, 0);
		country = countryValueString[countryindex];
		// The saved word, null before any search, is replayed into the SearchView by
		// onCreateOptionsMenu().
		term = pref.getString(PREF_LAST_SEARCH_WORD, null);

	}

	private void findView() {
		lvPlaylist = (ListView) findViewById(R.id.lvPlaylist);
		btn_play = (ImageButton) findViewById(R.id.btn_play);
		btn_next = (ImageButton) findViewById(R.id.btn_next);
		btn_prev = (ImageButton) findViewById(R.id.btn_prev);
		llPlayInfo = (LinearLayout) findViewById(R.id.llPlayInfo);
		infoArtistName = (TextView) findViewById(R.id.infoArtistName);
		infoTrackName = (TextView) findViewById(R.id.infoTrackName);
		infoArtImage = (ImageView) findViewById(R.id.infoArtImage);
	}

	private void setListener() {
		btn_play.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_prev.setOnClickListener(this);
		llPlayInfo.setOnClickListener(this);
		lvPlaylist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lvPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows exist only after createPlaylist() has built tp for a non-empty list.
				// playByPos() just moves the selection unless a track is already playing.
				tp.playByPos(position);
				setInfo();
			}
		});
	}

	@Override
	// クリック処理
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title:
				// searchItem is set in onCreateOptionsMenu().
				searchItem.expandActionView();
				break;
			case R.id.llPlayInfo:
				if (tp != null && tp.canPlay())
					tp.showDetail(country, 0, 0);
				break;

			case R.id.btn_prev:
				if (tp != null && tp.canPlay()) {
					tp.prev();
					setInfo();
				}
				break;
			case R.id.btn_play:
				// The button toggles on the player's own flag, and the icon is switched to show
				// what the next tap will do.
				if (tp != null && tp.isPlaying) {
					btn_play.setBackgroundResource(R.drawable.click_play_image);
					tp.pause();
				} else {
					if (tp != null && tp.canPlay()) {
						btn_play.setBackgroundResource(R.drawable.click_pause_image);
						tp.play();
						setInfo();
					}
				}
				break;
			case R.id.btn_next:
				if (tp != null && tp.canPlay()) {
					tp.next();
					setInfo();
				}
				break;
			default:
				break;
		}
	}

	@Override
	// SearchView初期セット
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.searchplay_menu, menu);
		searchItem = menu.findItem(R.id.searchWord);
		searchItem.expandActionView();
		searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(this);
		// Passing true submits the restored word at once, which runs onQueryTextSubmit() and a new
		// search as the screen opens.
		searchView.setQuery(term, true);

		return true;
	}

	@Override
	// Action Bar タップ時の処理
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_select_chanel:
				selectCountry();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// キーボード隠す
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the spinner appears.
		mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
			InputMethodManager.HIDE_NOT_ALWAYS);

		term = query;
		search();

		// The word is saved only after search() has started, so the next launch repeats it.
		editor.putString(PREF_LAST_SEARCH_WORD, term);
		editor.commit();

		// Returning false leaves SearchView free to perform its default action as well.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;

	}

	private void selectCountry() {
		// The dialog cannot be dismissed by back or an outside tap; only a choice or Cancel closes
		// it.
		new AlertDialog.Builder(this).setTitle(getString(R.string.tvSetCountry)).setCancelable(false)
			.setSingleChoiceItems(countryDispString, countryindex, new DialogInterface.OnClickListener() {
				// 国を選択した場合の処理
				public void onClick(DialogInterface dialog, int which) {
					countryindex = which;
					country = countryValueString[countryindex];
					editor.putInt(PREF_COUNTRY_IDX, countryindex);
					editor.commit();
					// A new country re-runs the current search only if a word has been entered;
					// otherwise it only takes effect on the next search.
					if (term != null && !term.equals(""))
						search();
					dialog.cancel();
				}
			}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				// キャンセルを選択した場合の処理
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			}).show();
	}

	/**
	 * Runs on the worker thread started by search(), so the blocking get() does not hold the UI
	 * thread.
	 */
	private boolean execSearch() {

		String scheme = "https";
		String authority = "itunes.apple.com";
		String path = "/search";

		lang = getString(R.string.search_lang);
		entity = "song";
		limit = 200;

		Uri.Builder ub = new Uri.Builder();

		ub.scheme(scheme);
		ub.encodedAuthority(authority);
		ub.path(path);
		// appendQueryParameter encodes each value, so for example term "a b" goes out as
		// term=a%20b.
		ub.appendQueryParameter("country", country);
		ub.appendQueryParameter("lang", lang);
		ub.appendQueryParameter("entity", entity);
		ub.appendQueryParameter("limit", String.valueOf(limit));
		ub.appendQueryParameter("term", term);

		try {
			task.execute(ub);
			// Blocks until the request finishes; a null body is treated like a failed request.
			jsonRes = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return false;
		}
		if (jsonRes == null)
			return false;
		return true;
	}

	/**
	 * Must run on the UI thread, since it replaces the ListView adapter; the handler calls it
	 * through createPlaylist().
	 */
	private boolean parseJson() {
		boolean result = true;
		try {
			JSONArray resArray;
			// A body without a top-level "results" array throws here, and the method returns
			// false.
			resArray = new JSONObject(jsonRes).getJSONArray("results");

			for (int i = 0; i < resArray.length(); ++i) {
				try {
					JSONObject jsonObject = resArray.getJSONObject(i);
					// A result is kept only if all seven fields are present and non-null: of three
					// results where one lacks previewUrl, two rows are shown.
					if (!jsonObject.isNull("artistId") && !jsonObject.isNull("artistName")
						&& !jsonObject.isNull("trackName") && !jsonObject.isNull("collectionId")
						&& !jsonObject.isNull("collectionName") && !jsonObject.isNull("previewUrl")
						&& !jsonObject.isNull("artworkUrl100")) {
						PlayInfo pInfo = new PlayInfo();
						pInfo.artistId = jsonObject.getString("artistId");
						pInfo.artistName = jsonObject.getString("artistName");
						pInfo.trackName = jsonObject.getString("trackName");
						pInfo.collectionId = jsonObject.getString("collectionId");
						pInfo.collectionName = jsonObject.getString("collectionName");
						pInfo.previewUrl = jsonObject.getString("previewUrl");
						pInfo.artworkUrlLarge = jsonObject.getString("artworkUrl100");
						list.add(pInfo);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			result = false;
		} finally {
			// Runs even after a parse failure, so the list shows whatever was added, possibly
			// nothing.
			adapter = new ListAdapter(getApplicationContext(), list, lvPlaylist);
			lvPlaylist.setAdapter(adapter);
			lvPlaylist.setItemChecked(0, true);
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}

		return result;
	}

	@Override
	public void onDestroy() {
		if (isJapan)
			ImobileSdkAd.activityDestory();
		super.onDestroy();
		// stop() also stops the player's phone-state listening.
		if (tp != null)
			tp.stop();
		// A search still running loses its spinner with the screen; the handler drops its answer.
		if (pdialog != null)
			pdialog.dismiss();
	}

	@Override
	public void run() {
		// 0 means the request returned a body and 1 means it failed; the handler maps 1 to the
		// network-error alert.
		int rc = 1;
		if (execSearch())
			rc = 0;
		handler.sendEmptyMessage(rc);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message that arrives after the screen is gone is dropped.
			if (isDestroyed())
				return;
			if (msg.what == 0)
				createPlaylist();
			else
				MyUtils.alertOK(SearchPlay.this, getString(R.string.msg_networkerror));
			// The spinner is closed on both success and failure.
			if (pdialog != null) {
				pdialog.dismiss();
				pdialog = null;
			}
		}
	};

	private void search() {
		clearInfo();
		// For example, the title becomes the app's search label, then " > ", then the word.
		tvTitle.setText(getString(R.string.app_name_search) + " > " + term);
		pdialog = new ProgressDialog(this);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setMessage(getString(R.string.msg_search));
		pdialog.setCancelable(false);
		pdialog.show();
		task = new AsyncHttpRequest(getApplicationContext());

		thread = new Thread(this);
		thread.start();
	}

	private void createPlaylist() {
		// The old rows are cleared before parsing, so a failed or empty search leaves the list
		// empty.
		list.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();

		if (parseJson()) {
			if (list.size() > 0) {
				// The player is replaced only when the new search found tracks; the new one starts
				// paused, so the button is reset to the play icon.
				if (tp != null) {
					tp.stop();
					btn_play.setBackgroundResource(R.drawable.click_play_image);
				}
				tp = null;
				tp = new TunesPlayer(this, list);
				tp.setListener(this);
				setInfo();
			} else {
				MyUtils.alertOK(this, getString(R.string.msg_notfound));
			}
		} else {
			MyUtils.alertOK(this, getString(R.string.msg_parseerror));
		}
		if (term != null) {
			// The search field closes after every completed search, whatever the result.
			searchView.clearFocus();
			searchItem.collapseActionView();
		}
	}

	private void clearInfo() {
		infoArtistName.setText("");
		infoTrackName.setText("");
		infoArtImage.setImageDrawable(null);
	}

	private void setInfo() {
		infoArtistName.setText(tp.getArtistName());
		infoTrackName.setText(tp.getTrackName());
		infoArtImage.setImageDrawable(tp.getImage());
		int playIndex = tp.getPlayIndex();
		lvPlaylist.setItemChecked(playIndex, true);
		// The list scrolls only when the track lies within one row of the visible range: with rows
		// 10 to 15 shown, index 16 scrolls and 17 does not.
		if (lvPlaylist.getFirstVisiblePosition() - 1 <= playIndex
			&& lvPlaylist.getLastVisiblePosition() >= playIndex - 1) {
			lvPlaylist.smoothScrollToPosition(playIndex);
		}
	}

	@Override
	public void currentSourceEnded() {
		// Called from TunesPlayer.onCompletion(); isPlaying is still true there, so next() goes
		// straight on to the following preview.
		tp.next();
		setInfo();
	}

}
