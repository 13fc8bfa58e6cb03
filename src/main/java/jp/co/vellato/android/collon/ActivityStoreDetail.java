/*
 * Shows the detail screen for one store package, held as a ParseObject, and lets the user get,
 * buy, download or delete it. onCreate takes the package from CollonApplication, or else fetches
 * it from the "Category" class by the object id passed in the intent. It then calls setBilling for
 * paid tiers and initViews. The inventory and purchase listeners add or remove the packageId in
 * SettingManager's added and material category sets, and refreshView redraws the price and buttons
 * from those sets. mStoreItem and mItemId must be set before initViews or any billing listener
 * runs.
 */
package jp.co.vellato.android.collon;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import jp.co.vellato.android.billingv3.util.IabHelper;
import jp.co.vellato.android.billingv3.util.IabResult;
import jp.co.vellato.android.billingv3.util.Inventory;
import jp.co.vellato.android.billingv3.util.Purchase;
import jp.co.vellato.android.collon.util.GetNewItems;
import jp.co.vellato.android.collon.util.SetImageUrlTask;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;

public class ActivityStoreDetail extends Activity {
	
	/**
	 * Request code given to launchPurchaseFlow and checked in onActivityResult, so only billing
	 * results reach mHelper.
	 */
	private static final int REQUEST_BILLING = 4100;
	/**
	 * Maps a packageId to a row of TIE_UP_ITEM; a package missing from this map shows no tie-up
	 * images.
	 */
	private static final Map<String, Integer> TIE_UP_LIST;
	/**
	 * Each row holds two drawables: index 0 goes to the main tie-up view and index 1 to the detail
	 * view.
	 */
	private static final int[][] TIE_UP_ITEM = {
		{R.drawable.tieup_image_pomrie, R.drawable.tieup_detail_pomrie}
	};
	
	static {
		Map<String, Integer> init = new HashMap<String, Integer>();
		init.put("29f_stamp_pomrie", 0);
		// Wrapped as unmodifiable, so the lookup can't change after class initialisation.
		TIE_UP_LIST = Collections.unmodifiableMap(init);
	}
	
	private GuiHelper mGuiHelper = new GuiHelper(this);

	/**
	 * Created only by setBilling, so it stays null for free packages; onDestroy checks for null
	 * before disposing it.
	 */
	private IabHelper mHelper;
	private SettingManager mSettingManager;

	private ParseObject mStoreItem;
	/**
	 * The packageId of mStoreItem, also used as the SKU for purchases and inventory checks.
	 */
	private String mItemId;
	/**
	 * Price labels indexed by price_tier and price_discount_tier; for example, tier 2 shows
	 * mTierList[2].
	 */
	private String[] mTierList;

	/**
	 * Object id in the "Category" class, fetched when no preselected package is available.
	 */
	private String mObjectId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_store_detail);

		mTierList = getResources().getStringArray(R.array.price);
		mSettingManager = SettingManager.getInstance(this);
		
		// A package already selected elsewhere takes priority over the intent extra.
		mStoreItem = CollonApplication.getSelectedPictureImage();
		final String nowObjectId = getIntent().getStringExtra("StoreItemOID");
		
		if(mStoreItem == null){
			if(nowObjectId != null){
				mObjectId = nowObjectId;
				getStoreItems();
			} else {
				// With neither a package nor an id there is nothing to show, so the screen closes.
				finish();
			}
		} else {
			mItemId = mStoreItem.getString("packageId");
			// Only paid tiers start billing; tier 0 never creates mHelper.
			if(mStoreItem.getInt("price_tier") > 0){
				Logger.d("setBilling Calling");
				Logger.d(mItemId);
				setBilling();
			}
			initViews();
		}
		overridePendingTransition(R.anim.activity_detail_enter, R.anim.activity_detail_exit);
	}

	private void getStoreItems() {
		final String errorMessage = getString(R.string.material_failed);
        final ParseQuery query = new ParseQuery("Category");
        // NETWORK_ELSE_CACHE tries the network first and falls back to the local query cache.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.getInBackground(mObjectId, new GetCallback<ParseObject>() {
			
			@Override
			public void done(ParseObject storeItem, ParseException e) {
		        // Follows the same order as the preselected path in onCreate: set the item and id,
		        // set up billing for paid tiers, then build the views.
		        if (storeItem != null) {
		        	mStoreItem = storeItem;
		    		mItemId = mStoreItem.getString("packageId");
		    		if (mStoreItem.getInt("price_tier") > 0) {
		    			setBilling();
		    		}
		        	initViews();
		        } else {
					// A null result, from a failed or empty fetch, shows the error toast and
					// closes the screen.
					mGuiHelper.raiseToast(errorMessage);
					finish();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			mHelper.dispose();
		}
	}

	@Override
	public void finish() {
		super.finish();
		Logger.d("finish.");
		// The exit animation is applied here, so every close path uses the same transition,
		// including failures during loading.
		overridePendingTransition(R.anim.activity_detail_enter,
				R.anim.activity_detail_exit);
	}

	/**
	 * Binds the listeners and fills the views from mStoreItem. It ends with refreshView, which
	 * overwrites the price and button state depending on whether the package is already added.
	 */
	private void initViews(){
		final TextView storeName = (TextView) findViewById(R.id.text_store_name);
		final ImageView storeIcon = (ImageView) findViewById(R.id.image_store_ico);
		final TextView storeDetail = (TextView) findViewById(R.id.text_store_detail);
		final TextView storeNum = (TextView) findViewById(R.id.text_store_num);
		final TextView storePrice = (TextView) findViewById(R.id.text_store_price);
		final Button buyButton = (Button) findViewById(R.id.btn_store_buy);
		
		Logger.d(mItemId);
		
		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.btn_store_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Deletion happens only when the user presses the confirm button of this dialog.
				mGuiHelper.createAlertDialogWithTwoButtons("",
						getString(R.string.store_delete),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								deleteMaterial(mStoreItem.getString("packageId"));
							}
						}, getString(android.R.string.ok)).show();
			}
		});

		findViewById(R.id.btn_store_download).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						mGuiHelper.createAlertDialogWithTwoButtons("",
								getString(R.string.store_download),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Starts GetNewItems for this package once the user
										// confirms.
										new GetNewItems(mStoreItem, ActivityStoreDetail.this, mSettingManager, mGuiHelper).start(true);
									}
								}, getString(android.R.string.ok)).show();
					}
				});
		Locale nowLocale;
		nowLocale = getResources().getConfiguration().locale;
		// A ja_JP or plain ja locale selects the _jp fields; any other locale, such as en_US, uses
		// the _en fields.
		if (nowLocale.equals(Locale.JAPAN) || nowLocale.equals(Locale.JAPANESE)) {
			storeName.setText(mStoreItem.getString("displayName_jp"));
			storeDetail.setText(mStoreItem.getString("detail_jp"));
		} else {
			storeName.setText(mStoreItem.getString("displayName_en"));
			storeDetail.setText(mStoreItem.getString("detail_en"));
		}
		// price_tier indexes mTierList directly; refreshView rewrites this text afterwards.
		storePrice.setText(mTierList[mStoreItem.getInt("price_tier")]);

		// Free packages, meaning price_tier 0 or a discount to tier 0, are granted locally without
		// billing. For example, tier 3 with discount tier 0 gets the get button.
		if (mStoreItem.getInt("price_tier") == 0 || mStoreItem.getInt("price_discount_tier") == 0) {
			buyButton.setText(R.string.store_get_btn);
			buyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Copies of both sets are changed and written back through the setters, so the
					// stored state is updated.
					final HashSet<String> added = new HashSet<String>(mSettingManager.getAddedCategory());
					final HashSet<String> material = new HashSet<String>(mSettingManager.getMaterialCategory());
					added.add(mStoreItem.getString("packageId"));
					material.add(mStoreItem.getString("packageId"));
					mSettingManager.setAddedCategory(added);
					mSettingManager.setMaterialCategory(material);
					getItems();
				}
			});
		} else {
			buyButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Debug mode grants paid packages the same way as free ones and skips the
					// purchase flow.
					if (CollonApplication.isDebugMode()) {
						Logger.d("DebugMode now");
						final HashSet<String> added = new HashSet<String>(mSettingManager.getAddedCategory());
						final HashSet<String> material = new HashSet<String>(mSettingManager.getMaterialCategory());
						added.add(mStoreItem.getString("packageId"));
						material.add(mStoreItem.getString("packageId"));
						mSettingManager.setAddedCategory(added);
						mSettingManager.setMaterialCategory(material);
						getItems();
					} else {
						Logger.d("billing now");
						try{
							// An IllegalStateException thrown by the helper is turned into a
							// not-ready toast instead of a crash.
							mHelper.launchPurchaseFlow(ActivityStoreDetail.this, mItemId,
									REQUEST_BILLING, mPurchaseFinishedListener);
						} catch(IllegalStateException ex){
							mGuiHelper.raiseToast(getString(R.string.not_ready_billing));
						}
					}
				}
			});
	
		}
		String typeName = null;
		
		// Only the Stamp, Frame and Background types get a localized label.
		if(mStoreItem.getString("Type").equals("Stamp")){
			typeName = getString(R.string.type_stamp);
		}else if(mStoreItem.getString("Type").equals("Frame")){
			typeName = getString(R.string.type_frame);
		}else if(mStoreItem.getString("Type").equals("Background")){
			typeName = getString(R.string.type_BG);
		}
		// For example, a Stamp package with itemNum 12 shows the stamp label, then ": 12", then
		// the store_item_num suffix.
		storeNum.setText(typeName + ": " + mStoreItem.getInt("itemNum") + getString(R.string.store_item_num));
		if (mStoreItem.getParseFile("image") != null) {
			// The icon is tagged with the same object id that is passed to SetImageUrlTask.
			storeIcon.setTag(mStoreItem.getObjectId());
			new SetImageUrlTask(this, storeIcon, mStoreItem.getObjectId(), false)
				.execute(mStoreItem);
		}
		
		final ParseFile parseFile = mStoreItem.getParseFile("bannerImage");
		final ImageView bannerImage = (ImageView) findViewById(R.id.imageView_bannerImage_detail);
		if(parseFile!=null){
			// The banner bytes load in the background; null data hides the banner, otherwise the
			// decoded bitmap is shown.
			parseFile.getDataInBackground(new GetDataCallback(){
				@Override
				public void done(byte bytesArray[], ParseException ex) {
					if (bytesArray != null) {
						Bitmap bitmap = BitmapFactory.decodeByteArray(bytesArray, 0, bytesArray.length);
						bannerImage.setImageBitmap(bitmap);
						bannerImage.setVisibility(View.VISIBLE);
					}else{
						bannerImage.setVisibility(View.GONE);
					}
				}
			});
		}else{
			bannerImage.setVisibility(View.GONE);
		}
		
		 if(mStoreItem.getParseFile("sampleList")!=null){
			final View sampleListLayout = findViewById(R.id.layout_itemList);
			final ImageView sampleList = (ImageView) findViewById(R.id.image_itemList);
			// The animated loading drawable stays until the sample list bitmap arrives.
			sampleList.setImageResource(R.drawable.ic_loading_navy);
			((AnimationDrawable)sampleList.getDrawable()).start();
			new Thread(new Runnable() {
				 @Override
				 public void run() {
					try {
						// getData blocks, so it runs on a worker thread; on a ParseException the
						// stack trace is printed and the loading animation keeps running.
						final byte[] sampleListByteArray = mStoreItem.getParseFile("sampleList").getData();
						final Bitmap bitmap = BitmapFactory.decodeByteArray(sampleListByteArray, 0, sampleListByteArray.length);
						runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
		                        if (sampleList != null) {
		                        	Logger.d("sampleListLayoutX:"+sampleListLayout.getWidth() + ", bitmapX:" + bitmap.getWidth());
		                        	// Fits the bitmap to the layout width and keeps its aspect
		                        	// ratio. A 1080-wide layout and a 540x900 bitmap give scale
		                        	// 2.0 and params of 1080x1800. A layout not yet measured gives
		                        	// 0, so the params are skipped and onWindowFocusChanged can
		                        	// rescale later.
		                        	final float scale = (float)sampleListLayout.getWidth()/bitmap.getWidth();
		                        	Logger.d("scale:"+scale);
		                        	if(scale > 0){
		                        		sampleList.setLayoutParams(new LinearLayout.LayoutParams( (int)(bitmap.getWidth()*scale), (int)(bitmap.getHeight()*scale) ));
		                        	}
		                            sampleList.setImageBitmap(bitmap);
		                            // The "finishLoad" tag marks the bitmap as loaded;
		                            // onWindowFocusChanged rescales only views that carry a tag.
		                            sampleList.setTag("finishLoad");
		                        }
		                    }
		                });
					} catch (ParseException e){
						e.printStackTrace();
					}
				 }
			 }).start();
	  }
		
		if (TIE_UP_LIST.containsKey(mStoreItem.getString("packageId"))) {
			final ImageView tieUpMainView = (ImageView) findViewById(R.id.imageView_tie_up_main);
			final ImageView tieUpDetailView = (ImageView) findViewById(R.id.imageView_tie_up_detail);
			tieUpMainView.setVisibility(View.VISIBLE);
			tieUpDetailView.setVisibility(View.VISIBLE);
			// The map value selects the row of TIE_UP_ITEM that holds this package's two images.
			final int tieUpListIndex = TIE_UP_LIST.get(mStoreItem.getString("packageId"));
			tieUpMainView.setImageResource(TIE_UP_ITEM[tieUpListIndex][0]);
			tieUpDetailView.setImageResource(TIE_UP_ITEM[tieUpListIndex][1]);
		}
		
		refreshView();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		View sampleListLayout = findViewById(R.id.layout_itemList);
		ImageView sampleList = (ImageView) findViewById(R.id.image_itemList);
		if(sampleListLayout!=null && sampleList!=null){
			if(sampleListLayout.getWidth() > sampleList.getWidth() && sampleList.getTag()!=null){
				float scale = (float)sampleListLayout.getWidth()/sampleList.getWidth();
				Logger.d("scale:"+scale);
				if(scale > 0){
					sampleList.setLayoutParams(new LinearLayout.LayoutParams( (int)(sampleList.getWidth()*scale), (int)(sampleList.getHeight()*scale) ));
				}
			}
		}
	}

	/**
	 * Shows a notice that the package was obtained, with a button to download it. refreshView runs
	 * at once and does not wait for the dialog.
	 */
	private void getItems(){
		mGuiHelper.createAlertDialogWithTwoButtons(getString(R.string.dialog_notice_title),
				getString(R.string.store_purchase_done),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new GetNewItems(mStoreItem, ActivityStoreDetail.this, mSettingManager, mGuiHelper).start(true);
					}
				}, getString(R.string.store_download_btn)).show();
		refreshView();
	}
	
	/**
	 * Removes the package from the material set only; the added set keeps it, so refreshView still
	 * shows it as owned.
	 */
	private void deleteMaterial(String packageId){
		final HashSet<String> material = new HashSet<String>(mSettingManager.getMaterialCategory());
		material.remove(packageId);
		mSettingManager.setMaterialCategory(material);
		// Directory named from Type and the two-digit packageNum; for example, Stamp/03 for
		// packageNum 3.
		final File numberedDir = getExternalFilesDir(mStoreItem.getString("Type")+ File.separator + String.format("%1$02d",mStoreItem.getNumber("packageNum")));
		
		final Dialog dialog = mGuiHelper.createProgressDialog(getString(R.string.store_deleting));
		dialog.show();
		// Second directory, named from Type and the packageId.
		final File packageDir = getExternalFilesDir(mStoreItem.getString("Type")+ File.separator + String.format(mStoreItem.getString("packageId")));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Only files directly inside each directory are deleted; the directories
				// themselves remain.
				File[] files = numberedDir.listFiles();
				for (File file : files) {
					file.delete();
				}
				files = packageDir.listFiles();
				for (File file : files) {
					file.delete();
				}
				dialog.dismiss();
				mGuiHelper.raiseToast(getString(R.string.store_delete_done));
			}
		}).start();
	}
	

	/**
	 * Owned packages (mItemId in the added set) hide the old price and the buy button, and show
	 * the info icon and the download/delete layout. Other packages show the price, an optional
	 * discount, and the buy button.
	 */
	private void refreshView() {
		final TextView priceView = (TextView) findViewById(R.id.text_store_price);
		final Button buyButton = (Button) findViewById(R.id.btn_store_buy);

		final ImageView iconStoreInfo = (ImageView)findViewById(R.id.icon_store_info);

		if(mSettingManager.getAddedCategory().contains(mItemId)){
			Logger.d("katta");
			findViewById(R.id.text_store_price_prev).setVisibility(View.GONE);
			iconStoreInfo.setVisibility(View.VISIBLE);
			priceView.setText(getString(R.string.store_already));
			buyButton.setVisibility(View.GONE);
			findViewById(R.id.layout_store_btn).setVisibility(View.VISIBLE);
		} else {
			priceView.setText(mTierList[mStoreItem.getInt("price_tier")]);
			Logger.d("kattenai");
			iconStoreInfo.setVisibility(View.GONE);
			// A value of -1 means no discount. Otherwise the original price is struck through and
			// an arrow points to the discount price; for example, tier 3 with discount tier 1
			// shows mTierList[3] then " → " with mTierList[1].
			if (mStoreItem.getInt("price_discount_tier") != -1) {
				final TextView priceViewPrev = (TextView) findViewById(R.id.text_store_price_prev);
				priceViewPrev.setVisibility(View.VISIBLE);
				priceViewPrev.setText(mTierList[mStoreItem.getInt("price_tier")]);
				priceViewPrev.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
				priceView.setText(" → "
						+ mTierList[mStoreItem
								.getInt("price_discount_tier")]);
			}

			// Uses the same free-package rule as initViews to choose between the get and buy
			// labels.
			if (mStoreItem.getInt("price_tier") == 0 || mStoreItem.getInt("price_discount_tier") == 0) {
				buyButton.setText(R.string.store_get_btn);
			} else {
				buyButton.setText(R.string.store_buy_btn);
			}
			buyButton.setVisibility(View.VISIBLE);
			findViewById(R.id.layout_store_btn).setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_BILLING) {
			// Pass on the activity result to the helper for handling
			mHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Brings local state into line with the store. Purchase state 0 adds the package to both sets
	 * if it is missing; any other state removes it from both. Packages with no purchase record are
	 * left unchanged.
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Logger.d("onQueryInventoryFinished() isSuccess : " + result.isSuccess());
			
			if (result.isFailure()) {
				// On a failed query the local sets are left untouched.
				mGuiHelper.raiseToast("failed inquiry");
				return;
			}

			if (inventory.hasPurchase(mItemId)) {
				// purchase state 0 means purchased
				if(inventory.getPurchase(mItemId).getPurchaseState()==0){
					Logger.d("Item is purchased");
					if (!mSettingManager.getAddedCategory().contains(mItemId)) {
						final HashSet<String> added = new HashSet<String>(mSettingManager.getAddedCategory());
						final HashSet<String> material = new HashSet<String>(mSettingManager.getMaterialCategory());
						added.add(mItemId);
						material.add(mItemId);
						mSettingManager.setAddedCategory(added);
						mSettingManager.setMaterialCategory(material);
						refreshView();
					}
				}else{
					Logger.d("Item is cancelled or refunded");
					//商品の取り消し
					final HashSet<String> added = new HashSet<String>(mSettingManager.getAddedCategory());
					final HashSet<String> material = new HashSet<String>(mSettingManager.getMaterialCategory());
					added.remove(mItemId);
					material.remove(mItemId);
					mSettingManager.setAddedCategory(added);
					mSettingManager.setMaterialCategory(material);
					refreshView();
				}
			}
		}
	};

	/**
	 * Only a purchase whose SKU matches this package grants it and offers the download.
	 * refreshView runs whenever the result is not a failure.
	 */
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Logger.d("mPurchaseFinishedListener() isSuccess:" + result.isSuccess() + " message:" + result.getMessage());
			
			if (result.isFailure()) {
				return;
			}

			if (purchase.getSku().equals(mItemId)) {
				Logger.d("purchased item");
				//購入動作をしたらダウンロードを促す表示をする。
				final HashSet<String> added = new HashSet<String>(mSettingManager.getAddedCategory());
				final HashSet<String> material = new HashSet<String>(mSettingManager.getMaterialCategory());
				added.add(mItemId);
				material.add(mItemId);
				mSettingManager.setAddedCategory(added);
				mSettingManager.setMaterialCategory(material);
				getItems();
			}
			refreshView();
		}
	};
	
	/**
	 * Creates mHelper and starts setup asynchronously; on success it queries the inventory, which
	 * mGotInventoryListener reconciles. Both callers run this only for price_tier above 0, so a
	 * setup failure shows a toast and closes the screen.
	 */
	private void setBilling(){
		
		mHelper = new IabHelper(this, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		// Debug logging follows AppConfig.DEBUG.
		mHelper.enableDebugLogging(AppConfig.DEBUG);

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Logger.d("onIabSetupFinished() isSuccess : " + result.isSuccess());
				if (result.isFailure()) {
					mGuiHelper.raiseToast("failed to setup purchase");
					if(mStoreItem.getInt("price_tier") > 0){
						finish();
					}
					return;
				}
				try{
					mHelper.queryInventoryAsync(mGotInventoryListener);
					}
				catch(IllegalStateException ex){
						mGuiHelper.raiseToast(getString(R.string.not_ready_billing));
					}
				
			}
		});
		
	}
}
