/*
 * Shows a swipeable row of images in a ViewPager, one fragment per image, and keeps a circle
 * indicator in step with it. The adapter stores each page as a fragment class plus its argument
 * Bundle. addImage and removeImage change that list and then refresh both the pager and the
 * indicator. When the pager asks for a page, getItem builds the fragment from the stored Bundle.
 * An ImageFragment then loads its picture from a local Uri or from a URL, and the click flag
 * decides whether a tap opens a fullscreen view or the image can be pinch-zoomed in place.
 */
package com.cylatra.android.basenotifierapp.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cylatra.android.basenotifierapp.PinchZoomImageActivity;
import com.cylatra.android.basenotifierapp.R;
import com.cylatra.android.basenotifierapp.data.Image;
import com.cylatra.android.basenotifierapp.http.HttpUtils;
import com.cylatra.android.basenotifierapp.util.AppUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Each page is a fragment built from a class and its argument Bundle, kept in insertion order. The
 * state adapter drops a page's fragment when the page goes, so no page keeps a removed image.
 */
public class ImagePagerAdapter extends FragmentStatePagerAdapter {

	private final Context mContext;
	private final ArrayList<ImageInfo> mImages = new ArrayList<ImageInfo>();
	private final ViewPager mViewPager;
	/**
	 * Copied into each added page's Bundle, so every fragment chooses between tap-to-open and
	 * in-place zoom.
	 */
	private boolean mEnableClick;
	private CirclePageIndicator mIndicator;

	public ImagePagerAdapter(FragmentActivity activity, ViewPager pager, CirclePageIndicator indicator, boolean enable_click) {
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mViewPager = pager;
		mEnableClick = enable_click;
		mIndicator = indicator;
		// The adapter binds itself to the pager before any image exists, then hands the pager to
		// the indicator, so the indicator must not be null here.
		mViewPager.setAdapter(this);
		mIndicator.setViewPager(mViewPager);
	}

	/**
	 * Add a new image at the end of the Pager adapter with the provided class and args.
	 * 
	 * @param clss class to create the fragment with.
	 * @param args to bundle and pass along to the instantiated fragment.
	 */
	public void addImage(Class<? extends Fragment> clss, Bundle args) {
		// The caller's Bundle is written into and kept by reference, so later changes the caller
		// makes to it reach the page.
		args.putBoolean("enable_click", mEnableClick);
		// The position is the list size before the add, so the first image gets 0 and the third
		// gets 2.
		args.putInt("position", mImages.size()); // Adding the item position. Helps while displaying all image list.
		ImageInfo info = new ImageInfo(clss, args);
		mImages.add(info);
		this.notifyDataSetChanged();
		if (mIndicator != null)
			mIndicator.notifyDataSetChanged();
	}
	
	/**
	 * An index outside 0 to size-1 throws IndexOutOfBoundsException before either refresh runs.
	 */
	public void removeImage(int index){
		mImages.remove(index);
		this.notifyDataSetChanged();
		if (mIndicator != null)
			mIndicator.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mImages != null ? mImages.size() : 0;
	}

	/**
	 * Every page is built again after a change, so removed images leave the pager.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public Fragment getItem(int position) {
		ImageInfo info = mImages.get(position);
		// Fragment.instantiate creates the class by name through its no-argument constructor and
		// attaches the stored Bundle as its arguments, so each request yields a fresh fragment.
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	public static class ImageFragment extends Fragment {
		Context mContext;
		String url;
		boolean mEnableClick;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			final View v = inflater.inflate(R.layout.row_message_image_new, null, false);
			final ImageView iv = (ImageView) v.findViewById(R.id.image);

			// The image stays hidden behind the spinner until loading ends, whether it succeeds or
			// fails.
			iv.setVisibility(View.GONE);

			Uri uri = null;
			int position = 0;
			ArrayList<Image> images = null;
			// Without arguments, url and uri stay null and position stays 0.
			if (getArguments() != null) {
				url = HttpUtils.stagingOrProdURL(true) + getArguments().getString("image_url");
				uri = getArguments().getParcelable("image_uri");
				images = getArguments().getParcelableArrayList("all_images");
				position = getArguments().getInt("position");
				mEnableClick = getArguments().getBoolean("enable_click");
			}

			// These final copies let the click listener read the locals.
			final ArrayList<Image> images_f = images;
			final int position_f = position;
			mContext = getActivity();

			// A local Uri takes precedence, and the URL is loaded only when no Uri was passed.
			if (uri == null) {
				MImageLoader.displayImage(mContext, url, iv, R.drawable.stub_image, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						// On failure the stub drawable is shown and the spinner is hidden, the
						// same as on success.
						iv.setVisibility(View.VISIBLE);
						iv.setImageResource(R.drawable.stub_image);
						v.findViewById(R.id.spinner).setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						iv.setVisibility(View.VISIBLE);
						v.findViewById(R.id.spinner).setVisibility(View.GONE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
			} else {
				iv.setVisibility(View.VISIBLE);
				v.findViewById(R.id.spinner).setVisibility(View.GONE);
				setUriBitmap(iv, uri);
			}

			if (!mEnableClick) {// if click disable for this image then only you can zoom the image.
				new PhotoViewAttacher(iv);
			}

			// The listener sits on the whole row view and does nothing when clicks are off. The
			// list and position let the fullscreen screen open at this image.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the image fullscreen.
					if (mEnableClick) {
						Intent intent = new Intent(mContext, PinchZoomImageActivity.class);
						intent.putExtra("all_images", images_f);
						intent.putExtra("position", position_f);
						startActivity(intent);
					}
				}
			});

			return v;
		}

		/**
		 * Decodes the Uri through AppUtil, passing 500. A read error or a null result shows the
		 * stub drawable instead.
		 */
		private void setUriBitmap(ImageView iv, Uri uri) {
			Bitmap bmp = null;
			try {
				bmp = AppUtil.getBitmapFromUri(uri, mContext, 500);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (bmp != null)
				iv.setImageBitmap(bmp);
			else
				iv.setImageResource(R.drawable.stub_image);
		}
	}

	/**
	 * writeToParcel and readFromParcel move only the args Bundle. clss is set only through the
	 * two-argument constructor.
	 */
	static final class ImageInfo implements Parcelable {
		private Class<?> clss;
		private Bundle args;

		ImageInfo(Class<?> _class, Bundle _args) {
			clss = _class;
			args = _args;
		}

		public Bundle getArgs() {
			return args;
		}

		ImageInfo(Parcel in) {
			readFromParcel(in);
		}

		public static final String ImageInfo = "ImageInfo";

		public static final Parcelable.Creator<ImageInfo> CREATOR = new Parcelable.Creator<ImageInfo>() {

			@Override
			public ImageInfo createFromParcel(Parcel source) {
				return new ImageInfo(source);
			}

			@Override
			public ImageInfo[] newArray(int size) {
				return new ImageInfo[size];
			}

		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			parcel.writeBundle(args);
		}

		public void readFromParcel(Parcel in) {
			this.args = in.readBundle();
		}
	}
}
