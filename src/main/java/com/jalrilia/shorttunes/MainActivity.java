/*
 * Shows the launcher menu, whose four tiles open RankingPlay, AlbumRanking, SearchPlay and
 * ArtistSearch. When the device timezone is Asia/Tokyo, it registers and starts a full-screen ad
 * spot, shows the ad on Back and finishes only after the ad closes. Elsewhere, Back finishes at
 * once. Each launch runs versionCheck, which seeds the default country preferences on a fresh
 * install and records the current version code.
 */
package com.jalrilia.shorttunes;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

public class MainActivity extends Activity implements MyConst,View.OnClickListener {
    private boolean isJapan;
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_main );
		LinearLayout llRanking,llAlbumRanking,llSearch,llArtist;
		llRanking = (LinearLayout)findViewById( R.id.llRanking );
		llAlbumRanking = (LinearLayout)findViewById( R.id.llAlbumRanking );
		llSearch = (LinearLayout)findViewById( R.id.llSearch );
		llArtist = (LinearLayout)findViewById( R.id.llArtist );
		llRanking.setOnClickListener(this);
		llAlbumRanking.setOnClickListener(this);
		llSearch.setOnClickListener(this);
		llArtist.setOnClickListener(this);
		// Only a timezone ID of exactly Asia/Tokyo sets the flag, and every ad call below is
		// guarded by it.
		if( Time.getCurrentTimezone().toString().equals("Asia/Tokyo")) isJapan = true;
		else isJapan = false;
        if( isJapan ){
            ImobileSdkAd.registerSpotFullScreen(this, INTERSTITIAL_PUBLISHER_ID, INTERSTITIAL_MEDIA_ID, INTERSTITIAL_SPOT_ID); 
            ImobileSdkAd.start(INTERSTITIAL_SPOT_ID);    
        }
		pref = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		editor = pref.edit();
		this.versionCheck();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.llRanking:{
				Intent intent = new Intent(this,RankingPlay.class);
				startActivity(intent);
				break;
			}
			case R.id.llAlbumRanking:{
				Intent intent = new Intent(this,AlbumRanking.class);
				startActivity(intent);
				break;
			}
			case R.id.llSearch:{
				Intent intent = new Intent(this,SearchPlay.class);
				startActivity(intent);
				break;
			}
			case R.id.llArtist:{
				Intent intent = new Intent(this,ArtistSearch.class);
				startActivity(intent);
				break;
			}
		}
		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed here, so when an ad is shown, finishing waits for
		// onAdCloseCompleted instead of the default back handling.
		boolean ret = true;
		if( keyCode == KeyEvent.KEYCODE_BACK ){
	        if( isJapan ){
	        	ImobileSdkAd.showAd(this, INTERSTITIAL_SPOT_ID, new ImobileSdkAdListener() {
	        		  @Override
	        		  public void onAdCloseCompleted() {
	        			  finish(); 
	        		  }
	        	  });	        	
	        }
	        else this.finish();
		}
		else ret = super.onKeyDown(keyCode,event);
		return ret;
	}
	@Override
	protected void onDestroy() { 
		// The ad SDK is torn down only when it was started in onCreate.
		if( isJapan ) ImobileSdkAd.activityDestory();
	    super.onDestroy();
	}
	private void versionCheck(){
		int savedVersion;
		int versionCode=0;
		PackageManager pm = this.getPackageManager();
		// -1 means no saved version, which is below any real version code; versionCode stays 0 if
		// the package lookup fails.
		savedVersion = pref.getInt(PREF_VERSION, -1);
		try {
			PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// A fresh install of version 5 has -1 < 5 and no version key, so country defaults are
		// written; an upgrade from 4 to 5 has the key, so only the version changes and the chosen
		// country stays.
		if( savedVersion < versionCode ){
			if( ! pref.contains(PREF_VERSION) ){				//オリジナルフレンドリーインストール時のみ処理
				if( isJapan ){
					// The index is saved together with its code string, and ArtistSearch turns
					// this index into its country value.
					editor.putInt( PREF_COUNTRY_IDX, 10);		//country日本
					editor.putString( PREF_COUNTRY,"jp");								
				}
				else{
					editor.putInt( PREF_COUNTRY_IDX, 22);		//countryアメリカ
					editor.putString( PREF_COUNTRY,"us");												
				}
			}
			editor.putInt( PREF_VERSION, versionCode);				//現在バージョンセット			
			editor.commit();									//設定保存
		}
	}	
}
