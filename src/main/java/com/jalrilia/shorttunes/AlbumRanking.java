/*
 * Shows a ranked list of top albums from the iTunes RSS feed for a chosen country and genre, and
 * opens the album's track player when a row is tapped. search() shows a spinner and starts a
 * worker thread whose run() calls execSearch(). That either reuses JSON cached in
 * per-country-and-genre preferences while it is under a day old, or fetches the feed. The result
 * code reaches the UI thread through handler, where createPlaylist() clears the shared list,
 * parseJson() fills it and rebinds the adapter, and saveData() stores freshly fetched JSON. The
 * genre and country dialogs save the chosen index to preferences and start a new search.
 */
package com.jalrilia.shorttunes;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumRanking extends Activity implements MyConst, View.OnClickListener , AdapterView.OnItemClickListener, ActionBar.OnNavigationListener, Runnable{
	private SharedPreferences pref = null;
	private SharedPreferences.Editor editor = null;
	/**
	 * Reassigned on each execSearch() to the preferences file for the current country and genre;
	 * saveData() commits through json_editor, so it writes to the file of the search that produced
	 * the data.
	 */
	private SharedPreferences pref_json = null;
	private SharedPreferences.Editor json_editor = null;

	private String country = "jp";
	/**
	 * Number of ranked albums requested; it is sent inside the feed path, not as a query
	 * parameter.
	 */
	private String limit = "200";
	private String genre = "0";
	/**
	 * Indexes into the parallel display and value arrays; the value at the same index is what goes
	 * into the request and the cache key.
	 */
	private int countryindex = 0;
	private int genreindex = 0;

	private ListAdapter adapter = null;
	private List<PlayInfo> list = new ArrayList<PlayInfo>();

	private ProgressDialog pdialog;
	private TextView tvTitle;
	private ListView lvAlbumlist;
	private AsyncHttpRequest task;
	private Thread thread;
	private String jsonRes;
	private String[] countryDispString;
	private String[] countryValueString;
	private String[] genreDispString;
	private String[] genreValueString;
	/**
	 * True only when the last execSearch() fetched from the network; saveData() writes the cache
	 * only then, so cached JSON keeps its original expiry instead of being renewed on every read.
	 */
	private boolean getNewData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.albumranking);

        // Display and value arrays are parallel: entry i of searchgenre is the label shown for
        // entry i of searchgenrevalue, and likewise for the country arrays.
        countryDispString = getResources().getStringArray(R.array.searchcountry).clone();
        countryValueString = getResources().getStringArray(R.array.searchcountryvalue).clone();
        genreValueString = getResources().getStringArray(R.array.searchgenrevalue).clone();
        genreDispString = getResources().getStringArray(R.array.searchgenre).clone();

        findView();
        setListener();

		pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		editor = pref.edit();
		// The saved index is used directly, so it must lie within the value arrays; 0 is used when
		// nothing was saved yet.
		countryindex = pref.getInt(PREF_COUNTRY_IDX, 0);
		country = countryValueString[countryindex];
		genreindex = pref.getInt(PREF_GENRE_IDX, 0);
		genre = genreValueString[genreindex];

	    ActionBar actionBar = getActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);
	    actionBar.setDisplayShowCustomEnabled(true);
	    actionBar.setDisplayShowTitleEnabled(false);

	    LayoutInflater inflator = LayoutInflater.from(this);
	    View v = inflator.inflate(R.layout.actionbar_title, null);
	    tvTitle = (TextView) v.findViewById(R.id.title);
	    // Tapping the custom title opens the genre picker, the same as the genre menu item.
	    tvTitle.setOnClickListener(this);
	    actionBar.setCustomView(v);

	    // Must come after the title view is set up, because search() writes the genre into
	    // tvTitle.
	    search();

	}

	private void findView() {
		lvAlbumlist = (ListView) findViewById(R.id.lvAlbumlist);
	}

	private void setListener() {
		lvAlbumlist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		lvAlbumlist.setOnItemClickListener(this);
	}


	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.title:
				selectGenre();
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// メニュー
		getMenuInflater().inflate(R.menu.rankingplay_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;

			case R.id.menu_select_genre:
				selectGenre();
				break;

			case R.id.menu_select_chanel:
				selectCountry();
				break;

			default:
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

	private void selectGenre() {
		new AlertDialog.Builder(AlbumRanking.this)
		.setTitle(getString(R.string.tvSetGenre))
		.setCancelable(false)
		.setSingleChoiceItems(genreDispString, genreindex,
			new DialogInterface.OnClickListener() {
				@Override
			public void onClick(DialogInterface dialog, int which) {
					// Picking an item applies at once with no OK step: index and value are saved,
					// then a new search runs.
					genreindex = which;

					genre = genreValueString[genreindex];
					editor.putInt(PREF_GENRE_IDX, genreindex);
					editor.putString(PREF_GENRE, genre);
					editor.commit();

					search();
					dialog.cancel();
				}
			}
		)
		.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}

		})
		.show();
	}
	private void selectCountry() {
		new AlertDialog.Builder(AlbumRanking.this)
		.setTitle(getString(R.string.tvSetCountry))
		.setCancelable(false)
		.setSingleChoiceItems(countryDispString, countryindex,
			new DialogInterface.OnClickListener() {
				@Override
			public void onClick(DialogInterface dialog, int which) {
					countryindex = which;

					// Changing country alters both the feed path and the cache key, so the next
					// search may read a different cache file.
					country = countryValueString[countryindex];
					editor.putInt(PREF_COUNTRY_IDX, countryindex);
					editor.putString(PREF_COUNTRY, country);
					editor.commit();

					search();
					dialog.cancel();
				}
			}
		)
		.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}

		})
		.show();
	}

	private boolean execSearch() {
		// JSONリスト取得 (有効期限内ならキャッシュを使用)
		String prefkey = PREF_NAME_ALBUMRANK_JSON + country + genre;
		pref_json = getSharedPreferences(prefkey, MODE_PRIVATE);
		json_editor = pref_json.edit();

		// A missing nextUpdateTime reads as 0, which is never in the future, so the first search
		// for a combination always fetches; an expired entry or absent jsonData also falls through
		// to a fetch.
		if (System.currentTimeMillis() < pref_json.getLong("nextUpdateTime", 0)) {
			jsonRes = pref_json.getString("jsonData", null);
			if (jsonRes != null) {
				getNewData = false;
				return true;
			}
		}

		// Locals fix one country, limit and genre for the URL, since a dialog on the UI thread can
		// reassign the fields while this worker thread runs.
		String country = this.country;
		String limit = this.limit;
		String genre = this.genre;

		Uri.Builder ub = new Uri.Builder();
		ub.scheme("http");
		ub.encodedAuthority("itunes.apple.com");
		// For country jp, limit 200 and genre 0 the path is
		// /jp/rss/topalbums/limit=200/genre=0/json.
		ub.path("/" + country + "/rss/topalbums/limit=" + limit + "/genre=" + genre + "/json");

		try {
			// task is created fresh by search() before each run, and execute is called on it only
			// here.
			task.execute(ub);
			jsonRes = task.get();

		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;

		} catch (ExecutionException e) {
			e.printStackTrace();
			return false;
		}

		// A null response counts as a network error: run() turns the false result into message
		// code 1.
		if (jsonRes == null) {
			return false;
		}

		getNewData = true;

		return true;
	}

	private boolean parseJson() {
		// JSONパース
		try {
			// Expects feed.entry to be an array; any error at this level returns false, which
			// createPlaylist() reports as a parse error.
			JSONObject root = new JSONObject(jsonRes);
			JSONObject feedObj = root.getJSONObject("feed");
			JSONArray entryArray = feedObj.getJSONArray("entry");

			for (int i = 0; i < entryArray.length(); i++) {
				try {
					JSONObject jsonObject = entryArray.getJSONObject(i);

					// Every field read below is checked for presence first, so an entry lacking
					// any of them is left out instead of ending the loop; im:image index 2 is
					// taken as the large artwork.
					if (!jsonObject.isNull("im:artist")
						&& !jsonObject.getJSONObject("im:artist").isNull("label")
						&& !jsonObject.getJSONObject("im:artist").isNull("attributes")
						&& !jsonObject.getJSONObject("im:artist").getJSONObject("attributes").isNull("href")
						&& !jsonObject.isNull("im:name")
						&& !jsonObject.getJSONObject("im:name").isNull("label")
						&& !jsonObject.isNull("id")
						&& !jsonObject.getJSONObject("id").isNull("attributes")
						&& !jsonObject.getJSONObject("id").getJSONObject("attributes").isNull("im:id")
						&& !jsonObject.isNull("im:image")
						&& !jsonObject.getJSONArray("im:image").isNull(2)
						&& !jsonObject.getJSONArray("im:image").getJSONObject(2).isNull("label")
						) {

						PlayInfo pInfo = new PlayInfo();
						// The href must contain "/id<digits>?" for getIdByUrl to find the artist
						// id; without it the entry is skipped.
						pInfo.artistId = getIdByUrl(jsonObject.getJSONObject("im:artist").getJSONObject("attributes").getString("href"));
						pInfo.artistName = jsonObject.getJSONObject("im:artist").getString("label");
						pInfo.trackName = jsonObject.getJSONObject("im:name").getString("label");
						pInfo.collectionId = jsonObject.getJSONObject("id").getJSONObject("attributes").getString("im:id");
						pInfo.artworkUrlLarge = jsonObject.getJSONArray("im:image").getJSONObject(2).getString("label");

						list.add(pInfo);
					}
				} catch (JSONException e) {
					// An error inside one entry skips only that entry; later entries are still
					// parsed.
					e.printStackTrace();
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}
		finally {
			// The finally block runs on success and failure alike, binding a new adapter over the
			// shared list so the view shows whatever entries were added.
			adapter = new ListAdapter(this.getApplicationContext(), list, lvAlbumlist);
			lvAlbumlist.setAdapter(adapter);

			// 通知
			if (adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
		return true;
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Same effect as the genre dialog, except that only the index is saved, not the genre
		// value.
		genreindex = itemPosition;
		genre = genreValueString[genreindex];
		editor.putInt(PREF_GENRE_IDX, genreindex);
		editor.commit();
		search();

		return true;
	}

	@Override
	public void run() {
		// rc 0 means JSON is ready in jsonRes and 1 means the fetch failed; handleMessage reads it
		// as msg.what.
		int rc = 0;
		if (!execSearch()){
			rc = 1;
		}

		// Only the cached path pauses with MyUtils.sleep(100) before reporting back.
		if (!getNewData) {
			MyUtils.sleep(100);
		}

		handler.sendEmptyMessage(rc);
	}

	private void search() {
		// 検索開始
		tvTitle.setText(getString(R.string.app_name_albumranking)+" > "+genreDispString[genreindex]);
		// A new dialog is made per search; handleMessage dismisses it and sets the field to null.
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
	 * Created with the activity on the UI thread, so handleMessage runs there and may touch views;
	 * a result arriving after the screen is destroyed is dropped.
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
				MyUtils.alertOK(AlbumRanking.this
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
		// Cleared and redrawn first so a failed parse leaves an empty list instead of the previous
		// ranking.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// JSONパース
		if (parseJson()) {
			// Data is cached only when at least one entry parsed, so an empty or unusable response
			// is never stored.
			if (list.size() > 0) {
				// パース完了
				// データ保存
				saveData();

			} else {
				MyUtils.alertOK(this, getString(R.string.msg_notfound));
			}
		} else {
			// パースエラー
			MyUtils.alertOK(this, getString(R.string.msg_parseerror));
		}
	}

	private void saveData() {
		// データ保存
		if (getNewData) {
			// Expiry is one day ahead: 1*24*60*60*1000 = 86,400,000 ms, which fits in an int
			// before it is added to the long time.
			json_editor.putLong("nextUpdateTime", System.currentTimeMillis() + 1 * 24 * 60 * 60 *1000);
			json_editor.putString("jsonData", jsonRes);
			json_editor.commit();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// 再生画面起動

		lvAlbumlist.setItemChecked(position,true);

		Intent intent = new Intent(this, ArtistPlay.class);
		// The album's collectionId becomes ArtistPlay's searchId, and kind 2 makes that screen
		// title itself as an album; no level is passed, so it starts at 0.
		intent.putExtra("searchId", list.get(position).collectionId);
		intent.putExtra("name", list.get(position).trackName);
		intent.putExtra("country", country);
		intent.putExtra("kind", 2);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		// Playerから戻ってきた時にListViewのチェック状態をリセット
		super.onResume();

		// Position -1 matches no row, which clears the highlight left by the tapped album.
		lvAlbumlist.setItemChecked(-1, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A search still running loses its spinner with the screen; the handler drops its answer.
		if (pdialog != null) {
			pdialog.dismiss();
		}
	}

	private String getIdByUrl(String url) throws JSONException{
		// For example, ".../id123456?uo=2" gives "123456". A URL without a "?" after the digits
		// does not match and throws, so parseJson skips its entry.
		String regex = "/id(\\d+)\\?";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(url);
		if (!m.find()) {
			throw new JSONException("no id in " + url);
		}
		return m.group(1);
	}
}
