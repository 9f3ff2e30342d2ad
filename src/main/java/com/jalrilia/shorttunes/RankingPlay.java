/*
 * Fetches a top-songs chart from the public iTunes RSS feed for a chosen country and genre, shows
 * it as a list and plays previews through TunesPlayer. search() shows a spinner and starts a
 * worker thread. Its run() calls execSearch, which uses a per-country-and-genre cached response or
 * downloads a fresh one, then posts a result code to handler. On the main thread, handler calls
 * createPlaylist, which runs parseJson, builds a new TunesPlayer and caches the JSON through
 * saveData. The chosen indices persist in shared preferences and are restored in onCreate, and the
 * device time zone selects which ad SDK fills the ad area.
 */
package com.jalrilia.shorttunes;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.imobile.sdkads.android.ImobileSdkAd;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity itself is the click listener for the buttons and title, the Runnable for the
 * background search thread, and the listener that TunesPlayer calls when a track ends.
 */
public class RankingPlay extends Activity implements MyConst , View.OnClickListener , PlayEndedListenerInterface , ActionBar.OnNavigationListener , Runnable{

	/**
	 * These are defaults only; onCreate replaces country and genre with the values at the saved
	 * indices.
	 */
	private String country = "jp";
	/**
	 * This is inserted as text into the feed path, so the chart asks for up to 200 entries.
	 */
	private String limit = "200";
	private String genre = "0";

	private boolean isJapan;
	private String pubId;
	private String mediaId;
	private String spotId;
	private String locationId;

    /**
     * These are indices into the parallel display and value arrays loaded in onCreate, and both
     * dialogs and onCreate index those arrays with them directly.
     */
    private int countryindex = 0;
    private int genreindex = 0;

    private String countryDispString[];
    private String countryValueString[];
    private String genreValueString[];
    private String genreDispString[];

  	private SharedPreferences pref;
  	private SharedPreferences.Editor editor;
  	/**
  	 * This is reopened by every execSearch under a key made from country and genre, so each pair
  	 * has its own cache file. saveData writes through json_editor, which still points at the file
  	 * of the search that produced jsonRes.
  	 */
  	private SharedPreferences pref_json;
  	private SharedPreferences.Editor json_editor;

  	private ProgressDialog pdialog;
  	private AsyncHttpRequest task;
	private Thread thread;

	private ImageButton btn_play;
	private ImageButton btn_next;
	private ImageButton btn_prev;
	private TextView infoArtistName;
	private TextView infoTrackName;
	private ImageView infoArtImage;
	private ListView lvPlaylist;
	private LinearLayout adView;
	private ADG adg;
	private ADG.AdFrameSize adSize;
	private LinearLayout llPlayInfo;
	private TextView tvTitle;
	/**
	 * It is written on the worker thread by execSearch and read on the main thread by parseJson
	 * and saveData after the handler message arrives.
	 */
	private String jsonRes;
	private TunesPlayer tp = null;
    private ListAdapter adapter = null;
	/**
	 * The same list object is filled by parseJson, shown by the adapter and handed to each new
	 * TunesPlayer.
	 */
	private List<PlayInfo> list = new ArrayList<PlayInfo>();
	/**
	 * It is true only when jsonRes came from the network rather than the cache. saveData writes
	 * the cache only in that case, so serving a cached answer does not push its expiry further
	 * out.
	 */
	private boolean getNewData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rankingplay);

        // Devices set to the Tokyo time zone get the i-mobile ads; all others get the ADG view.
        if(Time.getCurrentTimezone().toString().equals("Asia/Tokyo")){
        	isJapan = true;
        }else{
        	isJapan = false;
        }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point wsize = new Point();

        disp.getSize(wsize);

        MyUtils.log("x:" + wsize.x);
        MyUtils.log("y:" + wsize.y);

        // Screens taller than 1280 pixels get the larger ad frame with its own spot and location
        // IDs; smaller screens get the smartphone frame size.
        if(wsize.y > 1280){
	       	pubId = "31559";
	       	mediaId = "127226";
	        spotId = "315593";
	        locationId = "17894";
	        adSize = ADG.AdFrameSize.LARGE;
        }else{
           	pubId = "31559";
           	mediaId = "127226";
            spotId = "315591";
            locationId = "17895";
            adSize = ADG.AdFrameSize.SP;
        }

	    adView = (LinearLayout)findViewById(R.id.adView);
        if(isJapan){
	    	ImobileSdkAd.registerSpotInline(this, pubId, mediaId, spotId);
	    	ImobileSdkAd.start(spotId);
	    	ImobileSdkAd.showAd(this, spotId, adView);
        }else{
			adg = new ADG(this);
    		adg.setLocationId(locationId); // 管理画面で発行された配信ID
    		adg.setAdFrameSize(adSize);
    		adView.addView(adg);
        }

    	// The display and value arrays are parallel, so one index gives both the shown name and
    	// the value sent in the feed URL.
    	countryDispString = getResources().getStringArray(R.array.searchcountry).clone();
    	countryValueString = getResources().getStringArray(R.array.searchcountryvalue).clone();
    	genreValueString = getResources().getStringArray(R.array.searchgenrevalue).clone();
    	genreDispString = getResources().getStringArray(R.array.searchgenre).clone();

    	findView();
    	setListener();

    	pref = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        editor = pref.edit();

    	// This restores the last chosen country and genre; when nothing was saved, index 0 of each
    	// array is used.
    	countryindex = pref.getInt(PREF_COUNTRY_IDX, 0);
        country = countryValueString[countryindex];
        genreindex = pref.getInt(PREF_GENRE_IDX, 0);
        genre = genreValueString[genreindex];

        ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);

        LayoutInflater nInflater = LayoutInflater.from(this);
        View v = nInflater.inflate(R.layout.actionbar_title, null);
        // Tapping this custom title opens the genre dialog through onClick.
        tvTitle = (TextView)v.findViewById(R.id.title);
        tvTitle.setOnClickListener(this);

        actionBar.setCustomView(v);

        // The first load starts right away, using the restored choice.
        search();
    }

    private void findView(){
    	btn_play = (ImageButton)findViewById(R.id.btn_play);
    	btn_next = (ImageButton)findViewById(R.id.btn_next);
    	btn_prev = (ImageButton)findViewById(R.id.btn_prev);
    	llPlayInfo = (LinearLayout)findViewById(R.id.llPlayInfo);
    	infoArtistName = (TextView)findViewById(R.id.infoArtistName);
    	infoTrackName = (TextView)findViewById(R.id.infoTrackName);
    	infoArtImage = (ImageView)findViewById(R.id.infoArtImage);
    	lvPlaylist = (ListView)findViewById(R.id.lvPlaylist);
    }

    private void setListener(){
    	btn_play.setOnClickListener(this);
    	btn_next.setOnClickListener(this);
    	btn_prev.setOnClickListener(this);
    	llPlayInfo.setOnClickListener(this);
    	lvPlaylist.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Tapping a row jumps playback to that position and refreshes the info panel and the
        // checked row.
        lvPlaylist.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	tp.playByPos(position);
            	setInfo();
            }
        });
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title:
			selectGenre();
			break;
		case R.id.llPlayInfo:
			if(tp != null && tp.canPlay()){
				tp.showDetail(country, 0, 0);
			}
			break;
		case R.id.btn_prev:
			if(tp != null && tp.canPlay()){
				tp.prev();
				setInfo();
			}
			break;
		case R.id.btn_play:
			// The play button toggles. While playing, it pauses and shows the play icon;
			// otherwise, if the player has something to play, it starts playback and shows the
			// pause icon.
			if(tp != null && tp.isPlaying){
				btn_play.setBackgroundResource(R.drawable.click_play_image);
				tp.pause();
			}else if(tp != null && tp.canPlay()){
				btn_play.setBackgroundResource(R.drawable.click_pause_image);
				tp.play();
				setInfo();
			}
			break;
		case R.id.btn_next:
			if(tp != null && tp.canPlay()){
				tp.next();
				setInfo();
			}
			break;
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.rankingplay_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_select_genre:
            	selectGenre();
                return true;
            case R.id.menu_select_chanel:
            	selectCountry();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Tapping outside cannot dismiss the dialog. Picking an item saves its index, starts a new
     * search and closes the dialog, while Cancel closes it with no change.
     */
    private void selectGenre(){
        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.tvSetGenre))
        .setCancelable(false)
        .setSingleChoiceItems(genreDispString, genreindex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    	genreindex = which;
                        genre = genreValueString[genreindex];

                        editor.putInt(PREF_GENRE_IDX, genreindex);
                        editor.commit();

                        search();

                        dialog.cancel();
                    }
                }
        )
        .setNegativeButton(getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        )
        .show();
    }

    /**
     * This follows the same flow as selectGenre, applied to the country list.
     */
    private void selectCountry(){
        new AlertDialog.Builder(this)
        .setTitle(getString(R.string.tvSetCountry))
        .setCancelable(false)
        .setSingleChoiceItems(countryDispString, countryindex,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    	countryindex = which;
                        country = countryValueString[countryindex];

                        editor.putInt(PREF_COUNTRY_IDX, countryindex);
                        editor.commit();

                        search();

                        dialog.cancel();
                    }
                }
        )
        .setNegativeButton(getString(R.string.btn_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        )
        .show();
    }

	/**
	 * Runs on the worker thread. It takes the cached JSON when the stored expiry is still in the
	 * future and data exists. Otherwise it starts the request and blocks on get until the response
	 * arrives, returning false on interruption, execution failure or a null response.
	 */
	private boolean execSearch(){

		String prefkey = PREF_NAME_RANK_JSON + country + genre;
		pref_json = getSharedPreferences(prefkey, MODE_PRIVATE);
	  	json_editor = pref_json.edit();

	  	if(System.currentTimeMillis() < pref_json.getLong("nextUpdateTime", 0)){
	  		jsonRes = pref_json.getString("jsonData", null);
	  		if(jsonRes != null){
	  			getNewData = false;
	  			return true;
	  		}
	  	}

		String country = this.country;
		String limit = this.limit;
		String genre = this.genre;

		Uri.Builder ub = new Uri.Builder();
		ub.scheme("https");
		ub.encodedAuthority("itunes.apple.com");
		// For country "jp" and genre "0", the path is /jp/rss/topsongs/limit=200/genre=0/json.
		ub.path("/" + country + "/rss" + "/topsongs" + "/limit=" + limit + "/genre=" + genre + "/json");

 	    try {
 	    	task.execute(ub);
			jsonRes = task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return false;
		}

		if(jsonRes == null){
			return false;
		}

	    getNewData = true;

		return true;
	}

	/**
	 * Reads feed.entry into PlayInfo objects appended to list. An entry lacking any checked field
	 * is skipped, and any JSONException while reading an entry, including one from getIdByUrl,
	 * drops only that entry. Only an unreadable top level makes it return false.
	 */
	private boolean parseJson(){
		try {
			JSONArray entryArray;
			try {
				JSONObject rjson = new JSONObject(jsonRes);	// JSON
				entryArray  = rjson.getJSONObject("feed").getJSONArray("entry");
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}

			for(int i = 0; i < entryArray.length(); i++){
				try {
					JSONObject jsonObject = entryArray.getJSONObject(i);
					// isNull is true for a missing key and for JSON null, and for the array checks
					// also for an index past the end, so entries with fewer than two links or
					// three images are skipped.
					if(		jsonObject.isNull("im:artist") ||
							jsonObject.getJSONObject("im:artist").isNull("label") ||
							jsonObject.getJSONObject("im:artist").isNull("attributes") ||
							jsonObject.getJSONObject("im:artist").getJSONObject("attributes").isNull("href") ||
							jsonObject.isNull("im:collection") ||
							jsonObject.getJSONObject("im:collection").isNull("link") ||
							jsonObject.getJSONObject("im:collection").getJSONObject("link").isNull("attributes") ||
							jsonObject.getJSONObject("im:collection").getJSONObject("link").getJSONObject("attributes").isNull("href") ||
							jsonObject.getJSONObject("im:collection").isNull("im:name") ||
							jsonObject.getJSONObject("im:collection").getJSONObject("im:name").isNull("label") ||
							jsonObject.isNull("link") ||
							jsonObject.getJSONArray("link").isNull(1) ||
							jsonObject.getJSONArray("link").getJSONObject(1).isNull("attributes") ||
							jsonObject.getJSONArray("link").getJSONObject(1).getJSONObject("attributes").isNull("href") ||
							jsonObject.isNull("im:image") ||
							jsonObject.getJSONArray("im:image").isNull(2) ||
							jsonObject.getJSONArray("im:image").getJSONObject(2).isNull("label")
					){
						// 存在しないデータのときはパスする
						continue;
					}

					PlayInfo pInfo = new PlayInfo();
					pInfo.artistId = getIdByUrl(jsonObject.getJSONObject("im:artist").getJSONObject("attributes").getString("href"));
					pInfo.artistName = jsonObject.getJSONObject("im:artist").getString("label");
					pInfo.trackName = jsonObject.getJSONObject("im:name").getString("label");
					pInfo.collectionId = getIdByUrl(jsonObject.getJSONObject("im:collection").getJSONObject("link").getJSONObject("attributes").getString("href"));
					pInfo.collectionName = jsonObject.getJSONObject("im:collection").getJSONObject("im:name").getString("label");
					pInfo.previewUrl = jsonObject.getJSONArray("link").getJSONObject(1).getJSONObject("attributes").getString("href");
					pInfo.artworkUrlLarge = jsonObject.getJSONArray("im:image").getJSONObject(2).getString("label");

					list.add(pInfo);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return true;
		} finally {
			// This block runs on success and failure alike, so the list view is always rebound to
			// the current list with its first row checked, even when the list is empty.
			adapter = new ListAdapter(getApplicationContext(), list, lvPlaylist);
			lvPlaylist.setAdapter(adapter);
			lvPlaylist.setItemChecked(0, true);
			if(adapter != null){
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		genreindex = itemPosition;
        genre = genreValueString[genreindex];

        editor.putInt(PREF_GENRE_IDX, genreindex);
        editor.commit();

        search();

		return true;
	}

	@Override
    public void onDestroy(){
		if(isJapan){
			ImobileSdkAd.activityDestory();
		}
        super.onDestroy();
		if(tp != null){
    		tp.stop();
    	}
		// A search still running loses its spinner with the screen; the handler drops its answer.
		if(pdialog != null){
			pdialog.dismiss();
		}
    }

	/**
	 * This handler is created during construction on the main thread, so its messages run there.
	 * Code 0 means the search succeeded, and anything else shows a network error. Returning early
	 * once the activity is destroyed avoids touching the views of a closed screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(isDestroyed()){
				return;
			}
			if(msg.what == 0){
				createPlaylist();  // 成功時
			}else{
				MyUtils.alertOK(RankingPlay.this, getString(R.string.msg_networkerror));
			}
        	if(pdialog != null){
        		pdialog.dismiss();
        		pdialog = null;
        	}
		}
	};

	@Override
	public void run() {
		int rc = 1;
		if(execSearch()){
			rc = 0;
		}
    	if(!getNewData){
    		// データを取得していなかったらハンドラがpdialog.dismiss()してしまうので
    		// 待ち時間を作っておく
    		MyUtils.sleep(100L);
    	}
		handler.sendEmptyMessage(rc);
	}

	/**
	 * Clears the info panel, sets the title to show the current genre and shows a spinner that
	 * cannot be cancelled. It then starts a new worker thread with its own AsyncHttpRequest, which
	 * execSearch executes once.
	 */
	private void search(){
		clearInfo();
		tvTitle.setText(getString(R.string.app_name_ranking) + " > "+ genreDispString[genreindex]);

		pdialog = new ProgressDialog(this);
		pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdialog.setMessage(getString(R.string.msg_search));
		pdialog.setCancelable(false);
		pdialog.show();

    	task = new AsyncHttpRequest(getApplicationContext());
		thread = new Thread(this);
        thread.start();
	}

	/**
	 * This is the main-thread step after a successful fetch. The list is emptied first, so a
	 * failed parse leaves an empty playlist. When entries were found, it stops any old player,
	 * resets the play icon and builds a new TunesPlayer over the list before caching the JSON, so
	 * responses that parse to nothing are never stored.
	 */
	private void createPlaylist(){
		list.clear();
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}

		if(parseJson()){
			if(list.size() > 0){
				if(tp != null){
					tp.stop();

					btn_play.setBackgroundResource(R.drawable.click_play_image);
				}
				tp = null;
				tp = new TunesPlayer(this, list);
	    		tp.setListener(this);
				setInfo();
				saveData();
			}else{
				MyUtils.alertOK(this, getString(R.string.msg_notfound));
			}
		}else{
			MyUtils.alertOK(this, getString(R.string.msg_parseerror));
		}
	}

	private void saveData(){
  		// Only network data is written here. The expiry is stored as an absolute time, which
  		// execSearch compares against the current clock.
  		if(getNewData){
	  		// 24時間キャッシュする
	  		json_editor.putLong("nextUpdateTime", System.currentTimeMillis() + 86400000L);
	  		json_editor.putString("jsonData", jsonRes);
	  		json_editor.commit();
  		}
	}

	private String getIdByUrl(String url) throws JSONException{

        // This takes the digits between "/id" and "?". For example, ".../id123456?uo=4" gives
        // "123456". A URL without such a segment throws, so parseJson skips its entry.
        String regex= "/id(\\d+)\\?";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);
        if(!m.find()){
        	throw new JSONException("no id in " + url);
        }

		return m.group(1);
	}

	/**
	 * Empties the now-playing panel while a new search loads.
	 */
	private void clearInfo(){
		infoArtistName.setText("");
		infoTrackName.setText("");
		infoArtImage.setImageDrawable(null);
	}

	/**
	 * Needs tp to be set. It copies the artist, track and artwork from the player and marks the
	 * player's current index as the checked row.
	 */
	private void setInfo(){
		infoArtistName.setText(tp.getArtistName());
		infoTrackName.setText(tp.getTrackName());
		infoArtImage.setImageDrawable(tp.getImage());

		int playIndex = tp.getPlayIndex();

		lvPlaylist.setItemChecked(playIndex, true);

		// It scrolls only when the index lies within the visible rows widened by one at each end.
		// With rows 10 to 20 visible, index 21 scrolls, but index 25 does not.
		if(	lvPlaylist.getFirstVisiblePosition() - 1 <= playIndex &&
			lvPlaylist.getLastVisiblePosition() >= playIndex - 1){
			lvPlaylist.smoothScrollToPosition(playIndex);
		}
	}

	@Override
	public void currentSourceEnded() {
		tp.next();
		setInfo();
	}

}
