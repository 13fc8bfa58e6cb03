/*
 * Shows a list of store categories loaded from the Parse "Category" class, narrowed by optional
 * group and type extras and by the device locale. onCreate reads the extras and sets up the action
 * bar before the layout; onStart clears the list and runs the query again. When a filter is set, a
 * footer button clears both filters and queries again, and the footer is removed once that
 * succeeds. Tapping a row stores the object on CollonApplication and opens the detail screen; on
 * return the rows are redrawn so their "added" state is current.
 */
package jp.co.vellato.android.collon;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.vellato.android.collon.util.SetImageUrlTask;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;

public class ActivityStore extends ActionBarActivity {
	/**
	 * Request code for the detail screen, checked in onActivityResult to redraw rows on return.
	 */
	private static final int REQUEST_DETAIL = 1;
	private		ListView		mListView;
	private		StoreItemList	mItemList;
	/**
	 * Price labels looked up by the numbers in price_tier and price_discount_tier, so every tier
	 * value must be a valid index into this array.
	 */
	private		String[]		mTierList;
	/**
	 * Null means no footer is attached. getCategoryList uses this both to add the footer at most
	 * once and to know whether it has one to remove.
	 */
	private		View			mFooter = null;
	private		View			mShowMoreButton;
	private		View			mProgressMore;
	private		SettingManager	mSettingManager;
	/**
	 * Optional filter from the launching intent; null means no group filter. The show-more button
	 * sets it and mMaterialType back to null.
	 */
	private		String 			mShowGroup;
	private		String 			mMaterialType;
	private		GuiHelper		mGuiHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Logger.d("onCreateView");
		super.onCreate(savedInstanceState);
		mTierList = getResources().getStringArray(R.array.price);

		Intent	intent = getIntent();
		// With showDetail set, the detail screen opens at once without extras or a request code,
		// while this list still builds underneath it.
		if(intent.getBooleanExtra("showDetail", false)) {
			Intent	detailIntent = new Intent(this, ActivityStoreDetail.class);
			startActivity(detailIntent);
		}

		mShowGroup = intent.getStringExtra("showGroup");
		mMaterialType = intent.getStringExtra("materialType");

		// Must run before setContentView, because initActionBar calls requestWindowFeature.
		initActionBar();
		setContentView(R.layout.activity_store);

        mListView = (ListView)findViewById(android.R.id.list);

		mSettingManager = SettingManager.getInstance(this);
		mGuiHelper = new GuiHelper(this);
	}

	@Override
	protected void onResume() {
        super.onResume();
	}

	@Override
	public void onStart() {
		Logger.d("onStart");
		super.onStart();
		initViews();
	}

	@Override
	public void onStop() {
		Logger.d("onStop");
		super.onStop();
	}

	private void initViews() {
		// Emptying the adapter makes the list blank until the new query returns, on every onStart.
		mListView.setAdapter(null);

		getCategoryList();
	}

	private void getCategoryList() {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Category");
		// Only the first 200 categories, highest priority first, are ever fetched.
		query.setLimit(200);
        query.addDescendingOrder("priority");
		if(mShowGroup != null) {
			query.whereEqualTo("group", mShowGroup);
		}
		if(mMaterialType != null) {
			query.whereEqualTo("Type", mMaterialType);
		}

		Logger.w("Footer");
		//フッターを追加
		if(mShowGroup != null && mFooter == null) {
			Logger.d("set Footer");
			mFooter = getLayoutInflater().inflate(R.layout.footer_store, null);
			mShowMoreButton = mFooter.findViewById(R.id.btn_show_more);
			mProgressMore = mFooter.findViewById(R.id.progress_more);
			mShowMoreButton.setOnClickListener(mClickMore);
			mListView.addFooterView(mFooter);
		}
		else if(mMaterialType != null && mFooter == null) {
			mFooter = getLayoutInflater().inflate(R.layout.footer_store, null);
			mShowMoreButton = mFooter.findViewById(R.id.btn_show_more);
			((Button)mFooter.findViewById(R.id.btn_show_more)).setText(R.string.store_all);
			mProgressMore = mFooter.findViewById(R.id.progress_more);
			mShowMoreButton.setOnClickListener(mClickMore);
			mListView.addFooterView(mFooter);
		}

		//ロケールを確認
		Locale	locale = getResources().getConfiguration().locale;
		// Only Locale.JAPAN (ja_JP) and Locale.JAPANESE (ja) match exactly. Any other Japanese
		// variant takes the hide_other branch.
		if(locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
			query.whereNotEqualTo("hide_japan", true);
		} else {
			query.whereNotEqualTo("hide_other", true);
		}

        // Tries the network first and falls back to a cached result for this query only if the
        // network request fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.findInBackground(new FindCallback<ParseObject>() {
        	@Override
        	public void done(List<ParseObject> objects, ParseException e) {
        		if(e == null) {
					if(ActivityStore.this == null) {
                        return;
					}

					List<ParseObject>	list = new ArrayList<ParseObject>();
					// A category is kept if debug mode is on, or it is published for Android, or
					// its packageId is already in the added list. For example, an unpublished
					// "summer" is shown only if "summer" was added.
					for(ParseObject obj : objects) {
						//デバッグモード、もしくは配信中、もしくは購入済みリストに含まれているモノは表示
						if(!CollonApplication.isDebugMode() && !obj.getBoolean("publish_android")) {
							if(!mSettingManager.getAddedCategory().contains(obj.getString("packageId"))) {
								continue;
							}
						}
						//デフォルトアイコンは表示しない
						if(obj.getString("packageId").equals("frame") ||
						   obj.getString("packageId").equals("bg") ||
						   obj.getString("packageId").equals("def")) {
							// The packages frame, bg and def are always dropped, even when they
							// are published.
							continue;
						}
						list.add(obj);
					}

					//配列に格納
					mItemList = new StoreItemList(ActivityStore.this, list);
					mListView.setAdapter(mItemList);

					//フッターを削除
					if(mShowGroup == null && mMaterialType == null && mFooter != null) {
						// Reached after show-more has cleared both filters. The footer is detached
						// and mFooter is reset, so a later filtered load could add it again.
						Logger.d("remove Footer");
						mListView.removeFooterView(mFooter);
						mFooter = null;
					}
        		} else {
					// On failure, a toast is shown and the current adapter is kept. After
					// initViews that means the list stays empty.
					Logger.d(e.getMessage());
					e.printStackTrace();
					//ネットに繋がらない時のエラーを表示
					mGuiHelper.raiseLongToast(getString(R.string.message_no_connection));
					//更に表示ボタンを戻して再試行できるようにする
					if(mFooter != null) {
						// Swaps the spinner back for the button so the user can retry the same
						// unfiltered request.
						mShowMoreButton.setVisibility(View.VISIBLE);
						mProgressMore.setVisibility(View.GONE);
					}
        		}
        	}
        });
	}

    /**
     * Clearing both filters makes the next query return all categories. The footer stays up with
     * its spinner until the success path removes it.
     */
    OnClickListener mClickMore = new OnClickListener() {
        @Override
        public void onClick(View v) {
            //更に表示ボタンの制御
            mShowMoreButton.setVisibility(View.GONE);
            mProgressMore.setVisibility(View.VISIBLE);
            mShowGroup = null;
            mMaterialType = null;
            getCategoryList();
        }
    };

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
			case REQUEST_DETAIL:
				// Only REQUEST_DETAIL is handled, and no new query is made. getView reads the
				// added list again, so redrawing is enough to show purchases made on the detail
				// screen.
				if(mItemList != null) {
					mItemList.notifyDataSetChanged();
				}
				break;
		}
	}

	/**
	 * Builds each row from a Parse category, reusing recycled row views through a ViewHolder kept
	 * in the view's tag.
	 */
	private class StoreItemList extends ArrayAdapter<ParseObject> {
		 private LayoutInflater mInflater;

		    private class ViewHolder {
		    	TextView 	textViewName;
		    	TextView 	textViewPrice;
		    	TextView 	textViewInfo;
		        ImageView 	imageViewIco;
		        ImageView 	imageViewInfo;
		    }

		    public StoreItemList(Context context, List<ParseObject> products) {
		        super(context, 0, products);
		        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    }

			@Override
			public boolean areAllItemsEnabled()  {
				return false;
			}

			@Override
			public boolean isEnabled(int position) {
				return false;
			}

		    @Override
		    public View getView(int position, View convertView, ViewGroup parent) {
		        ViewHolder holder;
		        final ParseObject	obj = getItem(position);

		        //cellがあったらそれを使う無ければ作る
		        if (convertView == null) {
		            convertView = mInflater.inflate(R.layout.cell_store, null);

		            holder = new ViewHolder();
		            holder.textViewName 	= (TextView)convertView.findViewById(R.id.text_store_name);
		            holder.textViewPrice 	= (TextView)convertView.findViewById(R.id.text_store_price);
		            holder.imageViewIco 	= (ImageView)convertView.findViewById(R.id.image_store_ico);
		            holder.textViewInfo 	= (TextView)convertView.findViewById(R.id.text_store_info);
		            holder.imageViewInfo 	= (ImageView)convertView.findViewById(R.id.icon_store_info);
		            convertView.setTag(holder);
		        } else {
		            holder = (ViewHolder)convertView.getTag();
		        }

				//背景セット
				View	storeBackground = convertView.findViewById(R.id.store_background);
				// Special items get their own background, and every call sets one, so a recycled
				// row never keeps the wrong one.
				if(obj.getBoolean("isSpecialItem")) {
					storeBackground.setBackgroundResource(R.drawable.store_bg_special);
				} else {
					storeBackground.setBackgroundResource(R.drawable.store_bg_normal);
				}

				//ロケールを確認
				Locale	locale = getResources().getConfiguration().locale;
				if(locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
					holder.textViewName.setText(obj.getString("displayName_jp"));
				} else {  //英語
					holder.textViewName.setText(obj.getString("displayName_en"));
				}

				//色設定
				holder.textViewPrice.setTextColor(getResources().getColor(R.color.layout_main_red));
				holder.textViewInfo.setTextColor(getResources().getColor(R.color.layout_main_blue));

				//文字内容を変更
				holder.textViewPrice.setText(mTierList[obj.getInt("price_tier")]);
				// First every visibility and the strike-through flag are reset, since a recycled
				// row may hold state from another item. price_tier 2, for example, shows
				// mTierList[2].
				holder.imageViewInfo.setVisibility(View.GONE);
				holder.textViewInfo.setVisibility(View.VISIBLE);
				//再利用されたセルで非表示にされた部分を戻す
				storeBackground.setVisibility(View.VISIBLE);
				holder.textViewPrice.setVisibility(View.VISIBLE);
				holder.textViewName.setVisibility(View.VISIBLE);
				holder.imageViewIco.setVisibility(View.VISIBLE);
				//打消し線を非表示に
				holder.textViewPrice.setPaintFlags(holder.textViewPrice.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

				//非公開なら大半を非表示に
				if(!obj.getBoolean("publish_android")) {
					// Unpublished rows appear only in debug mode or when already added, and show
					// nothing but the store_close text.
					storeBackground.setVisibility(View.GONE);
					holder.textViewInfo.setVisibility(View.VISIBLE);
					holder.textViewPrice.setVisibility(View.GONE);
					holder.textViewName.setVisibility(View.GONE);
					holder.imageViewIco.setVisibility(View.GONE);
					holder.imageViewInfo.setVisibility(View.GONE);
					holder.textViewInfo.setTextColor(getResources().getColor(R.color.layout_main_blue_light));
					holder.textViewInfo.setText(R.string.store_close);
				} else {
					//追加済み情報をチェック
					if(mSettingManager.getAddedCategory().contains(obj.getString("packageId"))) {
						// Already added takes precedence over any discount, showing store_already
						// with the info icon.
						holder.textViewInfo.setTextColor(getResources().getColor(R.color.layout_main_blue));
						holder.textViewInfo.setText(R.string.store_already);
						holder.imageViewInfo.setVisibility(View.VISIBLE);
					} else if(obj.getInt("price_discount_tier") != -1) {
						// A discount tier of -1 means no sale. Otherwise, with price_tier 3 and
						// discount 1, the row shows mTierList[3] struck through and "→" followed
						// by mTierList[1] in red.
						holder.textViewInfo.setText("→" + mTierList[obj.getInt("price_discount_tier")]);
						holder.textViewInfo.setTextColor(getResources().getColor(R.color.layout_main_red));

						//打消し線を設定
						holder.textViewPrice.setPaintFlags(holder.textViewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						holder.textViewPrice.setTextColor(getResources().getColor(R.color.layout_main_blue_light));

					} else {
						//キャッシュ用に表示しないだけでサイズ変更は行わない
						holder.textViewInfo.setVisibility(View.INVISIBLE);
					}
				}

		        //画像の準備
	            holder.imageViewIco.setImageResource(R.drawable.banner_loading);
	            // The loading banner is set first so a recycled row does not show the previous
	            // item's image. Without an image file, the banner stays.
	            if(obj.getParseFile("image") != null) {
					// The icon view is tagged with this object's id, and the same id is passed to
					// SetImageUrlTask.
					holder.imageViewIco.setTag(obj.getObjectId());
					new SetImageUrlTask(ActivityStore.this, holder.imageViewIco, obj.getObjectId(), false).execute(obj);
	            }
	            //選択イベントを受信
	    		convertView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						//自分のオブジェクトを保持
						CollonApplication.setParseObject(obj);

	    				// Only the object id goes into the intent; the full object travels through
	    				// CollonApplication.setParseObject.
	    				Intent	intent = new Intent(ActivityStore.this, ActivityStoreDetail.class);
	    				intent.putExtra("StoreItemOID", obj.getObjectId());
	    				startActivityForResult(intent, REQUEST_DETAIL);
					}
	    		});
		        return convertView;
		    }

		}

	private void initActionBar() {
		// Window features have to be requested before the content view is set, which onCreate
		// ensures by calling this first.
		requestWindowFeature(Window.FEATURE_ACTION_BAR);
    	ActionBar actionBar = getSupportActionBar();

    	actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_action_bar));
    	actionBar.setDisplayHomeAsUpEnabled(false);
    	actionBar.setHomeButtonEnabled(false);
    	// A transparent drawable replaces the default icon, so only the custom view is visible.
    	actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		LayoutInflater	inflater = getLayoutInflater();
		View customNav = inflater.inflate(R.layout.actionbar_custom, null);
		//戻るボタン
    	View	backButton = customNav.findViewById(R.id.action_bar_back);
    	backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The custom back button just closes this screen, since home-as-up is turned off.
				finish();
			}
		});
    	TextView	title = (TextView)customNav.findViewById(R.id.action_title_text);
    	title.setText(R.string.title_store);

    	actionBar.setCustomView(customNav);
    	// The custom view is shown only once this flag is enabled.
    	actionBar.setDisplayShowCustomEnabled(true);

	}
}
