/*
 * Plays preview tracks for one artist or album looked up by id, with a track list, now-playing
 * info, play/pause/prev/next buttons and a banner from one of two ad SDKs. onCreate picks the ad
 * by time zone and screen height, reads id, name, country, kind and level from the Intent, then
 * search() shows a spinner and starts a worker thread. run() calls execSearch() to fetch the
 * lookup JSON and posts a result code to handler on the UI thread. There createPlaylist() parses
 * the results into the shared list, replaces the TunesPlayer built on that list and shows the
 * first track. The button and row handlers drive tp and call setInfo(), and tp calls
 * currentSourceEnded() when a track finishes.
 */
package com.jalrilia.shorttunes;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.socdm.d.adgeneration.ADG;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import jp.co.imobile.sdkads.android.ImobileSdkAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistPlay extends Activity implements MyConst, View.OnClickListener, PlayEndedListenerInterface, Runnable {
	// 共有変数
	private int kind = 0;
	/**
	 * Depth of nested detail screens; only level 0 makes the info panel open another detail
	 * screen.
	 */
	private int level = 0;
	private String name;
	/**
	 * Parsed from the Intent's string extra, so that extra must hold a decimal integer.
	 */
	private int searchId;
	private String country = "jp";
	private String limit = "0";
	private String lang;
	/**
	 * Null until the first successful parse, so every button handler checks it before use.
	 */
	private TunesPlayer tp = null;

	private ListAdapter adapter = null;
	private List<PlayInfo> list = new ArrayList<PlayInfo>();

	private ProgressDialog pdialog;
	private ImageView infoArtImage;
	private ImageButton btn_play;
	private ImageButton btn_next;
	private ImageButton btn_prev;
	private ListView lvPlaylist;
	private LinearLayout llPlayInfo;
	private TextView infoArtistName;
	private TextView infoTrackName;
	private TextView tvTitle;
	private AsyncHttpRequest task;
	private Thread thread;
	private String jsonRes;

	private boolean isJapan;
	private LinearLayout adView;
	private ADG adg;
	private ADG.AdFrameSize adSize;
	private String pubId;
	private String mediaId;
	private String spotId;
	private String locationId;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.artistplay);


		//広告初期化
		if(Time.getCurrentTimezone().toString().equals("Asia/Tokyo"))
		{
			isJapan = true;
		}else{
			isJapan = false;
		}


		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		Point wsize = new Point();

		disp.getSize(wsize);

		// Heights over 1280 pixels get the large ad frame and spot; 1280 and below get the small
		// ones.
		if(wsize.y > 1280)
		{

			pubId = "IMOBILE_PUBLISHER_ID";
			mediaId = "IMOBILE_MEDIA_ID";
			spotId = "IMOBILE_SPOT_ID_LARGE";
			locationId = "ADGENERATION_LOCATION_ID_LARGE";

			adSize = ADG.AdFrameSize.LARGE;
		}else{

			pubId = "IMOBILE_PUBLISHER_ID";
			mediaId = "IMOBILE_MEDIA_ID";
			spotId = "IMOBILE_SPOT_ID_SMALL";
			locationId = "ADGENERATION_LOCATION_ID_SMALL";

			adSize = ADG.AdFrameSize.SP;
		}
		adView = (LinearLayout)findViewById(R.id.adView);

		if(isJapan)
		{
			// i-mobile
			ImobileSdkAd.registerSpotInline(this, pubId , mediaId , spotId);
			ImobileSdkAd.start( spotId );
			ImobileSdkAd.showAd( this, spotId, adView);
		}else{
			// adgeneration
			adg = new ADG(this);
			adg.setLocationId(locationId);
			adg.setAdFrameSize(adSize);
			adView.addView(adg);
		}




	    ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setDisplayShowCustomEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(false);

	    LayoutInflater inflator = LayoutInflater.from(this);
	    View v = inflator.inflate(R.layout.actionbar_title, null);
	    tvTitle = (TextView) v.findViewById(R.id.title);
	    actionBar.setCustomView(v);

		// Intentから情報取得

	    Intent intent = getIntent();
		// Integer.valueOf throws NumberFormatException if the searchId extra is absent or not a
		// number.
		searchId = Integer.valueOf(intent.getStringExtra("searchId"));
		name= intent.getStringExtra("name");
		country = intent.getStringExtra("country");
		kind = intent.getIntExtra("kind", 0);
		// level defaults to 0 when the extra is absent, as it is when coming from AlbumRanking.
		level = intent.getIntExtra("level", 0);

		switch(kind)
		{
			case 1:
				tvTitle.setText(getString(R.string.app_name_artistplay)+" > "+name);
				break;

			case 2:
				tvTitle.setText(getString(R.string.app_name_collectionplay)+" > "+name);
				break;

			default:
				break;
		}

		// findView must run before setListener and search(), because both use the views it looks
		// up.
		findView();
		setListener();

		// 検索開始
		search();
	}

	private void findView() {
		btn_play = (ImageButton)findViewById(R.id.btn_play);
		btn_next = (ImageButton)findViewById(R.id.btn_next);
		btn_prev = (ImageButton)findViewById(R.id.btn_prev);
		llPlayInfo = (LinearLayout)findViewById(R.id.llPlayInfo);

		infoArtistName = (TextView)findViewById(R.id.infoArtistName);
		infoTrackName = (TextView)findViewById(R.id.infoTrackName);
		infoArtImage = (ImageView)findViewById(R.id.infoArtImage);
		lvPlaylist = (ListView)findViewById(R.id.lvPlaylist);
	}

	private void setListener() {
		btn_play.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_prev.setOnClickListener(this);
		// Only the top-level screen makes the info panel clickable.
		if (level == 0) {
			llPlayInfo.setOnClickListener(this);
		}
		lvPlaylist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		lvPlaylist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Row positions equal player indexes because the adapter and the player share one
				// list.
				tp.playByPos(position);
				setInfo();
			}
		});
	}


	@Override
	public void onClick(View v) {
		// ボタンクリック処理
		switch(v.getId()) {
			case R.id.llPlayInfo:
				if (tp != null && tp.canPlay()) {
					// Passes level + 1 so the next screen knows its depth.
					tp.showDetail(country, kind, level + 1);
				}
				break;

			case R.id.btn_prev:
				if (tp != null && tp.canPlay()) {
					tp.prev();
					setInfo();
				}
				break;

			case R.id.btn_play:
				// isPlaying decides the toggle: pausing shows the play image, and playing shows
				// the pause image and refreshes the info.
				if (tp != null && tp.isPlaying) {
					btn_play.setBackgroundResource(R.drawable.click_play_image);
					tp.pause();

				} else if (tp != null && tp.canPlay()) {
					btn_play.setBackgroundResource(R.drawable.click_pause_image);
					tp.play();
					setInfo();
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	private boolean execSearch() {
		// URI作成
		lang = getString(R.string.search_lang);
		Uri.Builder ub = new Uri.Builder();
		ub.scheme("http");
		ub.encodedAuthority("itunes.apple.com");
		ub.path("/lookup");
		ub.appendQueryParameter("country", country);
		ub.appendQueryParameter("lang", lang);
		ub.appendQueryParameter("entity", "song");
		ub.appendQueryParameter("limit", "200");
		// For example, country jp, the search_lang string, entity song, limit 200 and the numeric
		// id are all sent as query parameters.
		ub.appendQueryParameter("id", String.valueOf(searchId));

		try {
			// URIを唯一の引数に指定して実行
			task.execute(ub);

			// 完了まで待機して結果を受け取る
			jsonRes = task.get();

		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;

		} catch (ExecutionException e) {
			e.printStackTrace();
			return false;
		}

		if (jsonRes == null) {
			return false;
		}

		return true;
	}

	private boolean parseJson() {
		// JSONパース
		try {
			JSONObject root = new JSONObject(jsonRes);
			JSONArray resArray = root.getJSONArray("results");

			// 先頭要素は検索対象自身のため読み飛ばす
			for (int i = 0; i < resArray.length() - 1; i++) {
				try {
					JSONObject jsonObject = resArray.getJSONObject(i + 1);
					// All seven fields must be present; an entry lacking any of them, such as
					// previewUrl, is skipped.
					if (!jsonObject.isNull("artistId")
						&& !jsonObject.isNull("artistName")
						&& !jsonObject.isNull("trackName")
						&& !jsonObject.isNull("collectionId")
						&& !jsonObject.isNull("collectionName")
						&& !jsonObject.isNull("previewUrl")
						&& !jsonObject.isNull("artworkUrl100")
						) {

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
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
		finally {
			adapter = new ListAdapter(this.getApplicationContext(), list, lvPlaylist);
			lvPlaylist.setAdapter(adapter);
			// Row 0 is checked so the highlight matches the first track the new player shows.
			lvPlaylist.setItemChecked(0, true);

			// 通知
			if (adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// Only the i-mobile path needs teardown, matching the branch taken in onCreate.
		if(isJapan)
		{
			ImobileSdkAd.activityDestory();
		}
		super.onDestroy();
		if (tp != null) {
			// Stopping the player keeps playback from outliving the screen.
			tp.stop();
		}
		// A search still running loses its spinner with the screen; the handler drops its answer.
		if (pdialog != null) {
			pdialog.dismiss();
		}
	}


	@Override
	public void run() {
		int rc = 0;
		if (!execSearch()){
			rc = 1;
		}

		// rc 0 means jsonRes holds a response and 1 means the fetch failed; handleMessage reads it
		// as msg.what.
		handler.sendEmptyMessage(rc);
	}

	private void search() {

		// 検索開始
		clearInfo();
		pdialog = new ProgressDialog(this);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setMessage(getString(R.string.msg_search));
		pdialog.setCancelable(false);
		pdialog.show();

		// スレッド作成・開始
		task = new AsyncHttpRequest(this.getApplicationContext());
		thread=new Thread(this);
		thread.start();
	}

	/**
	 * Runs on the UI thread, where it may touch views; a result that arrives after destruction is
	 * ignored.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (isDestroyed()) {
				return;
			}
			if (msg.what == 0) {
				// 検索完了後の処理
				createPlaylist();

			} else {
				// ネットワークエラー
				MyUtils.alertOK(ArtistPlay.this
					, getString(R.string.msg_networkerror));
			}

			// プログレスダイアログを閉じる
			if (pdialog != null) {
				pdialog.dismiss();
				pdialog = null;
			}
		}
	};

	private void createPlaylist() {
		// リスト初期化
		list.clear();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// JSONパース
		if (parseJson()) {
			// Only a non-empty result replaces the player.
			if (list.size() > 0) {
				// パース完了
				// リスト表示・プレイヤー作成
				if (tp != null) {
					tp.stop();
					// The button image is reset so it shows play for the stopped player.
					btn_play.setBackgroundResource(R.drawable.click_play_image);
				}

				tp = null;
				// The player gets the same list object the adapter shows, so list positions and
				// play indexes line up.
				tp = new TunesPlayer(this, list);
				tp.setListener(this);

				// 最初のコンテンツの情報セット
				setInfo();

			} else {
				MyUtils.alertOK(this, getString(R.string.msg_notfound));
			}
		} else {
			MyUtils.alertOK(this, getString(R.string.msg_parseerror));
		}
	}

	private void clearInfo() {
		// 情報クリア
		infoArtistName.setText("");
		infoTrackName.setText("");
		infoArtImage.setImageDrawable(null);
	}

	private void setInfo() {
		// 再生中のコンテンツの情報をセット
		infoArtistName.setText(tp.getArtistName());
		infoTrackName.setText(tp.getTrackName());
		infoArtImage.setImageDrawable(tp.getImage());
		int playIndex = tp.getPlayIndex();
		lvPlaylist.setItemChecked(playIndex, true);
		// Scrolls only when the track is within one row of the visible range: with rows 5 to 12
		// visible, index 13 scrolls (4 <= 13 and 12 >= 12) but index 20 does not (12 >= 19 fails).
		if ((lvPlaylist.getFirstVisiblePosition()-1 <= playIndex) && (lvPlaylist.getLastVisiblePosition() >= playIndex-1)) {
			lvPlaylist.smoothScrollToPosition(playIndex);
		}
	}

	@Override
	public void currentSourceEnded() {
		// 再生完了を受け取ったら次のコンテンツへ
		tp.next();
		setInfo();
	}
}
