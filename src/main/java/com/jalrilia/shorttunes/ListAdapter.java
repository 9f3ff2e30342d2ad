/*
 * Binds a list of PlayInfo to playlist_row views showing track name, artist name and artwork.
 * Views are recycled through a ViewHolder kept in each row's tag. Artwork is fetched lazily per
 * position with AsyncHttpImageRequest and kept in artImages, and isGet makes sure each position is
 * requested once. Both arrays are sized from the list at construction, so positions are only valid
 * for the list's length at that time.
 */
package com.jalrilia.shorttunes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ListAdapter extends BaseAdapter {
	private PlayInfo playInfo;
	private LayoutInflater mInflater;
	private List<PlayInfo> list = new ArrayList<PlayInfo>();
	private ViewHolder holder = null;
	private Context context;
	private ListView lvPlaylist;
	private LinearLayout llRow; 
	/**
	 * Indexed by list position; a slot stays null until its image request finishes.
	 */
	private Drawable artImages[];
	private Resources res;
	private boolean isGet[];
	
   public ListAdapter(Context context, List<PlayInfo> list, ListView lv){
        this.context=context;
        mInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.list=list;
        this.lvPlaylist = lv;
        this.res = context.getResources();
        this.isGet = new boolean[list.size()];
        this.artImages = new Drawable[list.size()];
      }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder =null;
	      // A row is inflated and its child views looked up only when no recycled view is offered;
	      // otherwise the cached holder is reused.
	      if(convertView == null){
	       convertView = mInflater.inflate(R.layout.playlist_row, null);
	       holder = new ViewHolder();
	       holder.ivArtImage = (ImageView)convertView.findViewById(R.id.ivArtImage);
	       holder.tvTrackName = (TextView)convertView.findViewById(R.id.tvTrackName);
	       holder.tvArtistName = (TextView)convertView.findViewById(R.id.tvArtistName);
	       convertView.setTag(holder);
	      }else{
	       holder = (ViewHolder)convertView.getTag();
	      }
	   
	      playInfo = (PlayInfo)getItem(position);
	      if(playInfo != null){
		       holder.tvTrackName.setText(playInfo.trackName);
		       holder.tvArtistName.setText(playInfo.artistName);

		       // A position is fetched only once, in the background, and its row is redrawn when
		       // the artwork arrives; a failed fetch stores the ic_delete icon and is not retried.
		       if( ! this.isGet[position] ){
		       
		    	   AsyncHttpImageRequest task = new AsyncHttpImageRequest(this.context){
		    		   @Override
		    		   protected void onPostExecute(Drawable d) {
		    			   if( d == null ) artImages[position] = res.getDrawable(android.R.drawable.ic_delete);
		    			   else artImages[position] = d;
		    			   notifyDataSetChanged();
		    		   }
		    	   };
		    	   task.execute(playInfo.artworkUrlLarge);
		    	   // Marked before the result arrives, so binding the same row again while its
		    	   // fetch is running starts no second request.
		    	   this.isGet[position] = true;
		       }
		       // Until the artwork arrives the slot is null and the image view shows nothing.
		       holder.ivArtImage.setImageDrawable(this.artImages[position]);
	      }
	      return convertView; 
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		ImageView     ivArtImage;
		TextView      tvTrackName;
		TextView      tvArtistName;
	 }
	
}
