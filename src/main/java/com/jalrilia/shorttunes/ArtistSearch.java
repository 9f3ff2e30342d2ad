/*
 * Lets the user search the iTunes store for music artists, list the matches and open a tapped
 * artist in ArtistPlay. A submitted query goes to search(), which shows a spinner and starts a
 * worker thread. The worker's run() does the blocking HTTP request in execSearch() and posts the
 * outcome to handler. On the main thread, handler calls createPlaylist(), which has parseJson()
 * fill info and adapter together, so list rows and info slots share positions. The country index
 * and the last query are kept in SharedPreferences. The last query is resubmitted when the menu is
 * built, and picking a country re-runs the current query.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArtistSearch extends Activity implements MyConst,View.OnClickListener,AdapterView.OnItemClickListener,SearchView.OnQueryTextListener,Runnable {
	/**
	 * Last submitted query, restored from PREF_LAST_SEARCH_ARTIST, so it is null until one is
	 * saved; sent as the term parameter.
	 */
	private String term=null;
	private String lang;
	private String entity;
	private int limit;
	/**
	 * Shared position into countryDispString and countryValueString; country is set from
	 * countryValueString at this index both on create and when the dialog choice changes.
	 */
	private int countryindex=0;
	private String country;
	private ListView lvArtistlist;
	private MenuItem searchItem;
	private SearchView searchView;
	private TextView tvTitle;
	private ProgressDialog pdialog;
	private AsyncHttpRequest task;
	private Thread thread;
	/**
	 * Response body, written by the worker thread in execSearch and read on the main thread by
	 * parseJson once handler gets its message.
	 */
	private String jsonRes;
	/**
	 * Indexed like the listed rows; a result lacking artistId or artistName is not listed, and the
	 * slots past the last row stay null.
	 */
	PlayInfo[] info;
	private String [] countryDispString;
	private String [] countryValueString;
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	ArrayAdapter<String> adapter;
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.artistsearch );
		
		// Parallel arrays: the dialog shows the display names, and the value at the same index
		// becomes the country query parameter.
		this.countryDispString = getResources().getStringArray(R.array.searchcountry).clone();
		this.countryValueString = getResources().getStringArray(R.array.searchcountryvalue).clone();
		
		findView();
		setListener();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.actionbar_title,null);
        this.tvTitle = (TextView) view.findViewById(R.id.title);
        tvTitle.setOnClickListener(this);
        actionBar.setCustomView(view);
		
		pref = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		editor = pref.edit();
		this.countryindex = pref.getInt(PREF_COUNTRY_IDX, 0);
		country = this.countryValueString[this.countryindex];
		term = pref.getString(PREF_LAST_SEARCH_ARTIST, null);
	}
	private void findView(){
		lvArtistlist = (ListView)findViewById(R.id.lvArtistlist);

	}
	private void setListener(){
		lvArtistlist.setOnItemClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch( v.getId() ){
			case R.id.title:
				// searchItem is only set once onCreateOptionsMenu has run, and tapping the title
				// opens the search field again.
				searchItem.expandActionView();
				break;
		}		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.searchplay_menu,menu);
		searchItem = menu.findItem(R.id.searchWord);
        searchItem.expandActionView();
		searchView = (SearchView)searchItem.getActionView();
		searchView.setOnQueryTextListener(this);
		// Passing true submits a non-empty restored term, so the last artist search runs again
		// when the screen opens.
		searchView.setQuery(term, true);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		switch(item.getItemId()) {
	    	case android.R.id.home:
				finish();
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
	@Override
	public boolean onQueryTextSubmit(String query) {
		term = query;
		InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		search();
		editor.putString(PREF_LAST_SEARCH_ARTIST, term);
		editor.commit();
		// Returning false lets the SearchView carry on with its default submit handling.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
    private void selectCountry(){
        new AlertDialog.Builder( this )
	     	.setTitle( getString( R.string.tvSetCountry ))
	     	.setCancelable( false )
			.setSingleChoiceItems(countryDispString, this.countryindex, new DialogInterface.OnClickListener() {
		         public void onClick(DialogInterface dialog, int which) {
		        	 countryindex = which;
					 country = countryValueString[countryindex];
					 editor.putInt(PREF_COUNTRY_IDX, countryindex);
					 editor.commit();
					 if( term != null && ! term.equals("")) search();
					 dialog.cancel();
		         }
			})
			.setNegativeButton( getString( R.string.btn_cancel ), new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which ) {
						dialog.cancel();
					}
		    } )
		    .show();
    }	
	@Override
	public void run() {
		// 0 tells the handler a response body arrived, 1 that the request failed or returned
		// nothing.
		int rc = (execSearch() == true)?0:1;
		handler.sendEmptyMessage(rc);
	}
    /**
     * Built on the main thread, so handleMessage runs there and may touch views; it dismisses the
     * spinner after either outcome.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg){
        	if( isDestroyed() ) return;
        	if( msg.what== 0 ) createPlaylist();
			else MyUtils.alertOK(ArtistSearch.this, getString(R.string.msg_networkerror));
			if( pdialog != null ){
				pdialog.dismiss();
				pdialog = null;
			}
        }
    };
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A search still running loses its spinner with the screen; the handler drops its answer.
		if( this.pdialog != null ) this.pdialog.dismiss();
	}
	private void search(){
		// The title reads the app name, then " > ", then the query.
		this.tvTitle.setText(getString( R.string.app_name_artist ) + " > "+term);

		this.pdialog = new ProgressDialog( this );
		this.pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.pdialog.setMessage( getString( R.string.msg_search ) );
		this.pdialog.setCancelable( false );
		this.pdialog.show();
		// A new request object is made for each search and executed once by the worker in
		// execSearch.
		task = new AsyncHttpRequest(this.getApplicationContext());
        thread = new Thread(this);
        thread.start();
	}
    private void createPlaylist(){
    	if( this.adapter != null ) this.adapter.notifyDataSetChanged();
		// Parsed with zero listed rows shows the not-found alert; a parse failure shows the
		// parse-error alert instead.
		if( this.parseJson() == true ){
			if( adapter.getCount() == 0 ) MyUtils.alertOK(this, getString(R.string.msg_notfound));
		}
		else MyUtils.alertOK(this, getString(R.string.msg_parseerror));
    	if( this.term != null ){
        	this.searchView.clearFocus();
    		this.searchItem.collapseActionView();
    	}
    }	
	private boolean execSearch(){
		lang = getString(R.string.search_lang);
		entity = "musicArtist";
		limit = 100;
		// Asks the iTunes search for up to 100 artist entities in the chosen country and the app's
		// language string.
		Uri.Builder ub = new Uri.Builder();
		ub.scheme("http");
		ub.encodedAuthority("itunes.apple.com");
		ub.path("/search");
		ub.appendQueryParameter("country",country);
		ub.appendQueryParameter("lang",lang);
		ub.appendQueryParameter("entity",entity);
		ub.appendQueryParameter("limit",String.valueOf(limit));
		ub.appendQueryParameter("term",term);
		try {
			this.task.execute(ub);
			// get() blocks until the response arrives, which is why this runs off the main thread;
			// a null body counts as failure.
			jsonRes = this.task.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return false;
		}
		return (jsonRes != null)?true:false;
	}
	private boolean parseJson(){
		try {
			// If the body or its results array fails to parse, false is returned before info and
			// adapter are replaced, so the finally block reattaches the previous adapter (null on
			// a first search).
			JSONObject rootObj = new JSONObject(jsonRes);
			JSONArray resArray = rootObj.getJSONArray("results");
			// With three results where the second lacks artistName, info gets length 3, the first
			// lands in slot 0 and the third in slot 1.
			info = new PlayInfo[resArray.length()];
			adapter = new ArrayAdapter<String>(ArtistSearch.this,android.R.layout.simple_list_item_1);
			for(int i=0;i<resArray.length();i++){
				try {
					JSONObject jsonObject = resArray.getJSONObject(i);
					// Only entries with an artist id and name are listed
					if(	( !jsonObject.isNull("artistId") ) &&
						( !jsonObject.isNull("artistName") )
					){
						// Stored at the row the adapter gives it, so a tapped row finds its artist.
						int row = adapter.getCount();
						info[row] = new PlayInfo();
						// getString also hands back a numeric artistId as text.
						info[row].artistId = jsonObject.getString("artistId");
						info[row].artistName = jsonObject.getString("artistName");
						adapter.add(info[row].artistName);
					}
				} catch (JSONException e) {
					// A bad entry is skipped and the parse still returns true.
					e.printStackTrace();
				}
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		finally{
			lvArtistlist.setAdapter(adapter);
			if( adapter != null ) adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this,ArtistPlay.class);
		// position matches info because rows and info slots were filled in the same order.
		intent.putExtra("searchId", info[position].artistId);
		intent.putExtra("name", info[position].artistName);
		intent.putExtra("country", country);
		intent.putExtra("kind", 1);
		startActivity(intent);	
	}
}
