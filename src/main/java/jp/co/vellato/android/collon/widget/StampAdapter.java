/*
 * Feeds a list of drawable resource ids to an AdapterView as one ImageView per id, reusing
 * recycled views.
 */
package jp.co.vellato.android.collon.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class StampAdapter extends BaseAdapter {
	
	private Context mContext;
	private ArrayList<Integer> mIconRids = new ArrayList<Integer>();

	public StampAdapter(Context context, int[] aIconRids) {
		super();
		mContext = context;
		// The ids are copied into the list, so later changes to the caller's array do not reach
		// the adapter.
		for (int i = 0; i < aIconRids.length; i++) {
			mIconRids.add(aIconRids[i]);
		}
	}

	@Override
	public final int getCount() {
		return mIconRids.size();
	}

	@Override
	public final Object getItem(int aPosition) {
		// The item returned is the position itself, not the resource id.
		return aPosition;
	}

	@Override
	public final long getItemId(int aPosition) {
		return aPosition;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView iconImageView;
		if (convertView == null) {
			iconImageView = new ImageView(mContext);
		} else {
			iconImageView = (ImageView) convertView;
			// Clears the recycled view's old image before the new one is set.
			iconImageView.setImageDrawable(null);
		}
		iconImageView.setImageDrawable(mContext.getResources().getDrawable(mIconRids.get(position)));
		return iconImageView;
	}
}
