/*
 * Shows a frameless dialog with a swipeable pager of five theme drawables, each drawn over the
 * saved background photo, and reports the chosen page index to the host activity. newInstance
 * stores the starting index in the arguments, and onCreateView opens both the pager and the circle
 * indicator on it. onPageSelected keeps mBackgroundSelected and the indicator in step. The Done
 * button passes mBackgroundSelected to the activity, which onAttach casts to
 * ThemeSelectedListener, and then dismisses the dialog.
 */
package com.dravilix.photokeyboard.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dravilix.photokeyboard.CirclePageIndicator;
import com.dravilix.photokeyboard.PreferencesManager;
import com.dravilix.photokeyboard.R;
import com.dravilix.photokeyboard.ThumbnailLoader;

public class ThemesDialogFragment extends DialogFragment {

	public interface ThemeSelectedListener {
		/**
		 * Callback to Activity for background selected
		 * 
		 * @param id
		 */
		void onDialogDoneClick(int id);
	}

	/**
	 * Set in onAttach; the host activity must implement the interface or attaching fails.
	 */
	ThemeSelectedListener mListener;

	public static ThemesDialogFragment newInstance(int id) {
		ThemesDialogFragment f = new ThemesDialogFragment();

		// Supply the selected background as an argument.
		Bundle args = new Bundle();
		args.putInt("background", id);
		f.setArguments(args);

		return f;
	}

	public ThemesDialogFragment() {
	}

	/**
	 * A theme's index is its position in this array, and that index is what SettingsActivity
	 * stores.
	 */
	private int[] backgrounds = { R.drawable.theme_1, R.drawable.theme_2,
			R.drawable.theme_3, R.drawable.theme_4, R.drawable.theme_5, };

	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	/**
	 * Taken from the pager after setCurrentItem, so pressing Done without swiping returns the
	 * starting page.
	 */
	private int mBackgroundSelected = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ThemeSelectedListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message that names the offending activity.
			throw new ClassCastException(activity.toString()
					+ " must implement ThemesDialogFragment");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_themes, container, false);

		int position = 0;
		Bundle bundle = getArguments();
		if (bundle != null) {
			// getInt returns 0 for a missing key, so the first theme is the default.
			position = bundle.getInt("background");
		}

		mPager = view.findViewById(R.id.pager);
		AdapterPager adapter = new AdapterPager(getActivity(), backgrounds);
		mPager.setAdapter(adapter);
		mPager.setCurrentItem(position);
		mBackgroundSelected = mPager.getCurrentItem();

		mIndicator = view.findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setCurrentItem(position);

		ImageButton done = view.findViewById(R.id.buttonBackgroundDone);
		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onDialogDoneClick(mBackgroundSelected);
				dismiss();
			}
		});

		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				mBackgroundSelected = position;
				mIndicator.setCurrentItem(position);
			}
		});

		return view;
	}

	public class AdapterPager extends PagerAdapter {
		private Activity mContext;
		private int[] dataList;

		public AdapterPager(Activity act, int[] backgrounds) {
			mContext = act;
			dataList = backgrounds;
		}

		@Override
		public int getCount() {
			return dataList.length;
		}

		public int getItem(int pos) {
			return dataList[pos];
		}

		public long getItemId(int pos) {
			return pos;
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public Object instantiateItem(View collection, int pos) {
			ImageView foto = new ImageView(mContext);
			foto.setScaleType(ImageView.ScaleType.FIT_XY);
			foto.setImageResource(dataList[pos]);

			String url = PreferencesManager
					.getBg(getActivity());
			if (!TextUtils.isEmpty(url)) {
				Bitmap back = new ThumbnailLoader(
						getActivity(), 500, 500).getBitmap(url, true);
				Drawable d = new BitmapDrawable(getResources(), back);
				// setBackground exists only from API 16, so older versions use
				// setBackgroundDrawable.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					foto.setBackgroundDrawable(d);
				} else {
					foto.setBackground(d);
				}
			}

			((ViewPager) collection).addView(foto);
			return foto;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((ImageView) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
