/*
 * Shows one information item's image and acts on a tap according to the item's type field. The
 * item can be set before or after the view exists: onCreateView and setParseData both call
 * setImage, which starts a load only once both the image view and the data are present. A layout
 * listener shrinks the image when it nearly fills its container. onClick opens the store screen,
 * an external address, or a store group, depending on the type.
 */
package jp.co.vellato.android.collon;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.parse.ParseObject;

import jp.co.vellato.android.collon.util.SetImageUrlTask;
import jp.co.vellato.android.extension.Logger;

public class FragmentInformation extends Fragment implements View.OnClickListener {

	public static final String TYPE_STORE = "store";
	public static final String TYPE_WEB = "web";
	public static final String TYPE_NEWS = "news";
	public static final String TYPE_GROUP = "group";

	private ParseObject mInfoData;
	private ImageView mImageInfo;
	private View mLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_information, null);
		mImageInfo = (ImageView) root.findViewById(R.id.image_info);
		mImageInfo.setOnClickListener(this);
		mLayout = root.findViewById(R.id.layout_information);
		// Loads the image here when the data was set before the view was created.
		setImage();
		mLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				Logger.d("Layout:" + mLayout.getWidth() + "\nImage:" + mImageInfo.getWidth());
				// When the image comes within 20 pixels of the layout's width, both dimensions
				// shrink by a tenth: for example 400 by 300 becomes 360 by 270. The listener stays
				// registered, so later layout passes repeat the check.
				if (mLayout.getWidth() - mImageInfo.getWidth() < 20) {
					ViewGroup.LayoutParams params = mImageInfo.getLayoutParams();
					params.width *= 0.9;
					params.height *= 0.9;
					mImageInfo.setLayoutParams(params);
				}
			}
		});
		return root;
	}

	public ParseObject getParseData() {
		return mInfoData;
	}

	public void setParseData(ParseObject data) {
		mInfoData = data;
		setImage();
	}

	private void setImage() {
		if (mImageInfo != null && mInfoData != null) {
			mImageInfo.setTag(mInfoData.getObjectId());
			SetImageUrlTask imageTask = new SetImageUrlTask(getActivity(),
					mImageInfo, mInfoData.getObjectId(), false);
			imageTask.execute(mInfoData);
		}
	}

	public void onClick(View v) {
		if (mInfoData != null) {
			String type = mInfoData.getString("type");
			// Type values other than store, web and group, news among them, fall through with no
			// action.
			if (type.equals(TYPE_STORE)) {
				Logger.d("store");
				ParseObject category = mInfoData.getParseObject("category");
				// The category is handed to ActivityStore through CollonApplication's static
				// setter rather than through intent extras.
				CollonApplication.setParseObject(category);
				Intent intent = new Intent(getActivity(), ActivityStore.class);
				intent.putExtra("showDetail", true);
				startActivity(intent);
			} else if (type.equals(TYPE_WEB)) {
				// For web items the address field holds a URI opened with ACTION_VIEW by whichever
				// app handles it.
				String address = mInfoData.getString("address");
				Uri uri = Uri.parse(address);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			} else if (type.equals(TYPE_GROUP)) {
				Logger.d("group");
				// For group items the same address field carries the group value passed as the
				// showGroup extra.
				String group = mInfoData.getString("address");
				Intent intent = new Intent(getActivity(), ActivityStore.class);
				intent.putExtra("showGroup", group);
				startActivity(intent);
			}
		}
	}

}
