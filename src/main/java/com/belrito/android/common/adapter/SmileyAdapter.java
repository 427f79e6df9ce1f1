/*
 * Fills a grid or list with one image per smiley in the given array. Each image uses the smiley's
 * drawable and an accessibility description looked up by resource name, with a default description
 * as the fallback.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belrito.android.common.chat.Smiley;
import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;

public class SmileyAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Held by reference; its length is the item count and its index is the position.
	 */
	private Smiley[] smileyArray;

	public SmileyAdapter(Context c, Smiley[] smileyArray) {
		mContext = c;
		this.smileyArray = smileyArray;
	}

	public int getCount() {
		return smileyArray.length;
	}

	public Object getItem(int position) {
		return smileyArray[position];
	}

	public long getItemId(int position) {
		return position;
	}

	// create or reuse an ImageView for each item referenced by the Adapter
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView imageView;
		if (convertView == null) {
			// if it's not recycled, initialize some attributes
			imageView = new ImageView(mContext);
			// New image views wrap their content and get equal padding on all sides from the
			// offsetSmall dimension, turned into pixels. Recycled views keep these settings.
			imageView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
			imageView.setAdjustViewBounds(false);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			int padding = ContextUtils.translateDimensionToPixels(mContext,
					R.dimen.offsetSmall);
			imageView.setPadding(padding, padding, padding, padding);
		} else {
			imageView = (ImageView) convertView;
		}

		imageView.setImageResource(smileyArray[position].getDrawableResId());

		// Looks up a string resource by the name the smiley gives. getIdentifier returns 0 when no
		// resource of that name exists in the app package.
		int stringId = mContext.getResources().getIdentifier(
				smileyArray[position].getDescriptionResource(), "string",
				mContext.getPackageName());
		if(stringId == 0){
			// no description string found, fall back to the default one
			stringId = R.string.smiley_smile;
		}
		imageView.setContentDescription(mContext.getString(stringId));
		return imageView;
	}

}
