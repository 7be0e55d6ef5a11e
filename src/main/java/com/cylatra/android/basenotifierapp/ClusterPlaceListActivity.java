/*
 * Lists the places passed in the starting intent under the "places" extra, each row showing a
 * name, an address and a thumbnail, with the action bar hidden. initScreen reads the list once in
 * onCreate and hands it to a private ArrayAdapter, which inflates or recycles rows and binds one
 * Place per row. Tapping a row opens PlaceDetailActivity with that Place under the "place" extra.
 */
package com.cylatra.android.basenotifierapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.cylatra.android.basenotifierapp.data.Image;
import com.cylatra.android.basenotifierapp.data.Place;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.cylatra.android.basenotifierapp.widget.MImageLoader;

import java.util.ArrayList;

public class ClusterPlaceListActivity extends SherlockActivity {

	/**
	 * The list taken from the intent; the adapter shows this same list.
	 */
	ArrayList<Place> mPlaceList;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cluster_place_list);
		getSupportActionBar().hide();
		initScreen();
	}
	
	private void initScreen(){
		mPlaceList = getIntent().getParcelableArrayListExtra("places");
		ListView list = (ListView) findViewById(R.id.lv);
		// The resource id 0 is never inflated, because getView below builds rows itself from
		// row_cluster_list_item.
		ClusterListAdapter adapter = new ClusterListAdapter(this, 0, mPlaceList);
		list.setAdapter(adapter);
	}
	
	private class ClusterListAdapter extends ArrayAdapter<Place>{
		private LayoutInflater mInflater;
		
	    public ClusterListAdapter(Context context, int textViewResourceId, ArrayList<Place> objects) {
			super(context, textViewResourceId, objects);
			mInflater =  (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        // Rows are reused: a new row gets a ViewHolder stored as its tag, and a recycled row
	        // gives back its holder, so the child lookups run once per row view.
	        View row = convertView;
	        ViewHolder holder = null;
	        
	        if(row == null)
	        {
	            row = mInflater.inflate(R.layout.row_cluster_list_item, null);
	            holder = new ViewHolder(row);
	            row.setTag(holder);
	        }
	        else
	        {
	            holder = (ViewHolder)row.getTag();
	        }
	        
	        holder.place_name.setText(getItem(position).getName());
	        holder.address.setText(getItem(position).getAddress());
	        // Only the first image's thumbnail is shown, its path appended to the server base URL; a
	        // place without images gets no address, so the loader shows the stub.
	        ArrayList<Image> images = getItem(position).getImage();
	        MImageLoader.displayImage(ClusterPlaceListActivity.this, images != null && images.size() > 0 ? HttpUtils.stagingOrProdURL(true)+images.get(0).getThumb() : null, holder.place_image, R.drawable.user_stub_old);
	        // The listener is set again on every bind, so a recycled row opens the Place at its
	        // current position, not the one it showed first.
	        row.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ClusterPlaceListActivity.this, PlaceDetailActivity.class);
					intent.putExtra("place", getItem(position));
					startActivity(intent);
				}
			});
	        return row;
	    }

	    private class ViewHolder {
	        public TextView place_name;
	        public TextView address;
	        public ImageView place_image;

	        public ViewHolder(View view) {
	            place_name = (TextView) view.findViewById(R.id.place_name);
	            address = (TextView) view.findViewById(R.id.place_address);
	            place_image = (ImageView) view.findViewById(R.id.place_image);
	        }
	    }
	}
}
