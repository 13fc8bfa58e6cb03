/*
 * Shows a slide-in panel for picking a stamp, frame or background image from the app's external
 * files folders. onCreateView must run first, since every other method works on the views it
 * inflates, and setCallBack must be called before the user taps anything. initCategory scans one
 * type's folder, adds a button for each category that has a thumbnail, and fills mCategoryMap with
 * each category's sorted file list. The grid shows the current category through FrameAdapter,
 * whose cells read thumbnails from mBitmapHash while ImageSetTask fills it on worker threads. Taps
 * go out through MaterialCallback.
 */
package jp.co.vellato.android.collon;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.graphics.BitmapEx;
import jp.co.vellato.android.extension.graphics.BitmapRect;

///
/// 素材表示用ViewFragment
///
public class FragmentMaterialSelect extends Fragment{

	/**
	 * Captured in onCreateView; used for animations, inflating buttons and finding the material
	 * folders.
	 */
	private Activity mParentActivity;
	/**
	 * Kept between calls, because initCategory(-1) reuses the last value.
	 */
	private int mType; // 0:スタンプ 1:フレーム 2:背景
	/**
	 * Folder name of the category the grid shows; it is also the tag of that category's button.
	 */
	private String mCategory = null;
	private GridView mGridView;
	/**
	 * Set to true by closeMaterialSelect and hideMaterialSelect, and back to false by
	 * initCategory.
	 */
	private boolean mHide = false;
	private SettingManager mSettingManager;
	private View mMaterialView;
	private MaterialCallback mCallback;

	//素材をキャッシュするHashMap
	private Map<String,Bitmap> mBitmapHash;
	/**
	 * Maps a category folder name to its files, sorted by path. For frame and background the list
	 * starts with null, which stands for the no-item cell. Grid positions index straight into
	 * these lists.
	 */
	private HashMap<String, List<File>> mCategoryMap;

	public static final String CATEGORY="Category_Num";

	// メニューIDの定数
	public static final int TYPE_STAMP = 0; // スタンプ
	public static final int TYPE_FRAME = 1; // 額縁
	public static final int TYPE_BACKGROUND = 2; // 背景

	public static final String TYPE = "Type";	//タイプ
	public static final String TYPE_ID = "Type_id"; // ボタンID


	/**
	 * 素材選択カテゴリー非表示
	 * @return
	 * true::非表示
	 * false:表示
	 * */
	public boolean isHide(){
		return mHide;
	}

	/**
	 * MaterialSelect選択状態を通知する為のコールバック
	 * @param callback
	 */
	public void setCallBack(MaterialCallback callback){
		mCallback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The container only supplies layout params here; the view is not attached to it.
		mMaterialView = inflater.inflate(R.layout.activity_material, container, false);
		mParentActivity = getActivity();
		mSettingManager = SettingManager.getInstance(getActivity());
		// Thumbnail tasks fill the cache on worker threads while getView reads it.
		mBitmapHash = Collections.synchronizedMap(new HashMap<String, Bitmap>());
		mCategoryMap = new HashMap<String, List<File>>();

		mGridView = (GridView) mMaterialView.findViewById(R.id.stamplist);

		mMaterialView.findViewById(R.id.closeView).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeMaterialSelect();
			}
		});

		mMaterialView.findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the store for whichever type is currently shown.
				mCallback.goToStore(mType);
			}
		});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes this list directly because FrameAdapter copied it in the
				// same order. For frame or background, position 0 is null and becomes a no-item
				// choice.
				List<File> materialFile = mCategoryMap.get(mCategory);
				setMaterial(materialFile.get(position));
			}
		});
		return mMaterialView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.d("onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Rebuilds the categories, then slides the panel in. Buttons are resized at animation start,
	 * once the category bar has a measured height.
	 */
	public void startMaterialSelect(int type){
		initCategory(type);

		Animation anime = AnimationUtils.loadAnimation(mParentActivity, R.anim.menu_in);
		anime.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				fixButtonHeight();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		mMaterialView.startAnimation(anime);
		mMaterialView.findViewById(R.id.closeView).setVisibility(View.VISIBLE);
	}

	/**
	 * Makes each category button a square that follows the bar height, using 52 as the reference
	 * height. For a height of 104, adjust is 2, so each side is 104-16=88 and each margin is 8.
	 * The selected button is then scrolled toward the centre with no animation.
	 */
	public void fixButtonHeight(){
		Logger.d("height : " + mMaterialView.findViewById(R.id.categoryLayout).getHeight());
		LinearLayout categoryLayout = (LinearLayout)mMaterialView.findViewById(R.id.categoryLayout);
		// Runs only when there is at least one button; every child is cast to ImageView.
		if( categoryLayout.getChildAt(0) != null ){
			float adjust = categoryLayout.getHeight()/(float)52;
			for(int i = 0; i < categoryLayout.getChildCount(); i++){
				ImageView category = (ImageView)categoryLayout.getChildAt(i);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)category.getLayoutParams();
				params.width = categoryLayout.getHeight()-(int)(8*adjust);
				params.height = categoryLayout.getHeight()-(int)(8*adjust);
				int margin = (int)(4*adjust);
				params.setMargins(margin, margin, margin, margin);
				category.setLayoutParams(params);
				if( category.isSelected() ){
					// Estimates the button's left edge as (height+4)*i; with height 104 and i=3
					// that gives 324.
					scrollByCategory(((categoryLayout.getHeight()+4)*i), false);
				}
			}
		}
	}

	/**
	 * カテゴリーの初期設定
	 */
	public  void initCategory( int type ){

		mHide = false;
		mMaterialView.setVisibility( View.VISIBLE);

		mMaterialView.findViewById(R.id.layout_materialSelect).setVisibility(View.VISIBLE);
		// A value of -1 keeps the previous mType.
		if( type == -1 ){
			// 引数が-1の場合は最後に選択されていたタイプを使う
		}else{
			mType = type;
		}

		// 選択可能カテゴリーを表示
		LinearLayout categoryLayout = (LinearLayout)mMaterialView.findViewById(R.id.categoryLayout);
		if( categoryLayout.getChildCount() != 0 ){
			categoryLayout.removeAllViewsInLayout();
		}
		// The map is rebuilt, so no category of the previous type is left in it.
		mCategoryMap.clear();

		// Any type other than the three constants leaves dirName null.
		String dirName = null;
		if( mType == TYPE_STAMP ){ // スタンプ
			dirName = "Stamp";
		}else if(  mType == TYPE_FRAME  ){ // 額縁
			dirName = "Frame";
		}else if(  mType == TYPE_BACKGROUND  ){ // 背景
			dirName = "Background";
		}

		//選択しているカテゴリ取得
		if(!mSettingManager.getLastMaterialCategory(mType).equals("")){
			mCategory = mSettingManager.getLastMaterialCategory(mType);
		}else{
			mCategory = null;
		}

		File categoryFolder = mParentActivity.getExternalFilesDir(dirName);
		Logger.d(categoryFolder.getAbsolutePath() + ", " + categoryFolder.listFiles().length);
		List<File> folders = Arrays.asList(categoryFolder.listFiles());

		// ソート
		Collections.sort(folders, new FilenameComparator());

		for( File category : folders ){
			if( category == null ){
			//素材の無いフォルダは表示しない
			}else if(category.exists() == false || category.listFiles()== null || category.listFiles().length == 0 ){

			//カテゴリ表示
			}else{
				// A thumbnail named after the category in the Data folder is used for any name
				// that has no bundled drawable.
				File thumbFile = new File( mParentActivity.getExternalFilesDir("Data"), category.getName() );
				Bitmap thumb = null;

				// These fixed folder names use thumbnails bundled as drawables instead of a file.
				if( category.getName().equals( "00" )){
					thumb =  BitmapFactory.decodeResource(getResources(), R.drawable.thumb_00_def2);
				}else if( category.getName().equals( "01" )){
					thumb =  BitmapFactory.decodeResource(getResources(), R.drawable.thumb_01_def);
				}else if( category.getName().equals( "04" )){
					thumb =  BitmapFactory.decodeResource(getResources(), R.drawable.thumb_04_frame);
				}else if( category.getName().equals( "05" )){
					thumb =  BitmapFactory.decodeResource(getResources(), R.drawable.thumb_05_bg);

				}else if( category.getName().equals( "def" )){
					thumb =  BitmapFactory.decodeResource(getResources(), R.drawable.thumb_01_def);
				}else if( category.getName().equals( "frame" )){
					thumb =  BitmapFactory.decodeResource(getResources(), R.drawable.thumb_04_frame);
				}else if( category.getName().equals( "bg" )){
					thumb =  BitmapFactory.decodeResource(getResources(), R.drawable.thumb_05_bg);
				}else if(thumbFile.exists()){
					thumb = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
				}

				// A category without a thumbnail is deleted through CollonApplication.deleteFile,
				// so it is never offered.
				if(thumb != null ){
					List<File> files =  new ArrayList<File>();

					files.addAll( Arrays.asList(category.listFiles()));
					Collections.sort(files, new FilenameComparator());

					// Frame and background get a leading null entry, so their first grid cell
					// means "none".
					if( mType != TYPE_STAMP ){
						files.add(0, null);
					}
					mCategoryMap.put(category.getName(), files);

					// With no saved category, the first folder shown in sorted order becomes
					// current.
					if( mCategory == null ){
						mCategory = category.getName();
					}

					ImageView categoryImage = (ImageView)mParentActivity.getLayoutInflater().inflate(R.layout.button_category, null);
					// The tag is the folder name; setCategory and the fallback below find buttons
					// by it.
					categoryImage.setTag(category.getName());
					categoryImage.setImageBitmap(thumb);

					categoryImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// カテゴリの表示変更
							setCategory( (String)v.getTag() );
						}
					});

					if( mCategory.equals(category.getName())){
						categoryImage.setSelected(true);
					}

					categoryLayout.addView(categoryImage);
				}else{
					CollonApplication.deleteFile(category);
				}
			}
		}

		// A saved category that is no longer in the map falls back to the first sorted folder that
		// is shown, whose button is selected, and that choice is saved.
		if( mCategoryMap.get(mCategory) == null ){
			for( File folder : folders ){
				if( mCategoryMap.get(folder.getName()) != null ){
					mCategory = folder.getName();
					// Every map key was given a tagged button above, so this lookup finds one.
					categoryLayout.findViewWithTag(mCategory).setSelected(true);
					mSettingManager.setLastMaterialCategory(mType, mCategory);
					break;
				}
			}
		}

		// If no category was shown, the lookup returns null and FrameAdapter starts empty.
		FrameAdapter adapter = new FrameAdapter(mParentActivity, mCategoryMap.get(mCategory));
		mGridView.setAdapter(adapter);
	}

	/**
	 * 選択しているカテゴリの変更
	 * @param category
	 */
	private void setCategory(String category) {

		// 選択したカテゴリを選択状態にする + グリッドの中身を変更
		if( category.equals(mCategory) ){

		}else{
			// Tapping the category that is already current does nothing. Otherwise it deselects
			// the old button, swaps the adapter, selects and centres the new button, and saves the
			// choice for this type.
			LinearLayout categoryLayout = (LinearLayout)mMaterialView.findViewById(R.id.categoryLayout);
			View oldButton = categoryLayout.findViewWithTag(mCategory);
			if( oldButton != null ){
				oldButton.setSelected(false);
			}

			FrameAdapter adapter = new FrameAdapter(mParentActivity, mCategoryMap.get(category));
			mGridView.setAdapter(adapter);

			mCategory = category;
			View selectButton = categoryLayout.findViewWithTag(mCategory);
			if( selectButton != null ){
				selectButton.setSelected(true);
				scrollByCategory(selectButton.getLeft(), true);
			}
			mSettingManager.setLastMaterialCategory(mType, mCategory);
		}
	}

	private void scrollByCategory( int x, boolean smooth){

		// Centres position x in the scroll view, limited to the range from 0 to
		// contentWidth-viewWidth. For example, x=600 with a 400-wide view and 1000-wide content
		// gives 600-200=400, which is within the upper limit of 600. x=100 gives -100, which
		// becomes 0.
		HorizontalScrollView scrollView = (HorizontalScrollView)mMaterialView.findViewById(R.id.categoryScroll);
		LinearLayout categoryLayout = (LinearLayout)mMaterialView.findViewById(R.id.categoryLayout);
		// カテゴリーのところをなるべく中心に持ってくる
		x = x-(scrollView.getWidth()/2);

		// カテゴリーのスクロールなので横でいい
		if( x < 0 ){ // 表示欄の左側いきすぎ
			x = 0;
		}else if( x > categoryLayout.getWidth()-(scrollView.getWidth())){ // 表示欄の右側いきすぎ
			x = categoryLayout.getWidth()-(scrollView.getWidth());
		}
		if( smooth ){
			scrollView.smoothScrollTo(x, 0);
		}else{
			scrollView.scrollTo(x, 0);
		}
	}

	/**
	 * 素材選択時にセットする
	 * @param file
	 */
	public void setMaterial(File file){
		// Stamps leave the panel open after a pick, while frame and background close it. A null
		// file reports null and always closes the panel.
		if(file != null){
			mCallback.selectMaterial(mType, file.getAbsolutePath());
			if( mType != TYPE_STAMP ){
				closeMaterialSelect();
			}
		}else{
			mCallback.selectMaterial(mType, null);
			closeMaterialSelect();
		}
	}

	private void closeMaterialSelect(){
		// Hides the close view at once, but layout_materialSelect is hidden only when the
		// slide-out animation ends. mHide becomes true before that happens.
		mMaterialView.findViewById(R.id.closeView).setVisibility(View.GONE);

		Animation anime = AnimationUtils.loadAnimation(mParentActivity, R.anim.menu_out);
		anime.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				mMaterialView.findViewById(R.id.layout_materialSelect).setVisibility(View.GONE);
			}
		});
		mMaterialView.startAnimation(anime);
		mHide = true;
	}

	/**
	 * Hides the whole fragment view with no animation; initCategory makes it visible again.
	 */
	public void hideMaterialSelect(){
		mHide = true;
		mMaterialView.setVisibility(View.GONE);
	}


	/**
	 * ファイルパスを比較し、昇順でソート
	 *
	 */
	public class FilenameComparator implements Comparator<File> {

		@Override
		public int compare(File file1, File file2) {
			String path1 = file1.getAbsolutePath();
			String path2 = file2.getAbsolutePath();

			// Returns 1 when path1 sorts after path2 and -1 otherwise. Files from one listing have
			// distinct paths.
			return path1.compareTo(path2) > 0 ? 1 : -1;
		}
	}

	/**
	 * 画像セットのマルチスレッド
	 *
	 */
	public class ImageSetTask extends AsyncTask<File, Void, Bitmap> {

		/**
		 * The grid cell the decoded image is meant for.
		 */
		private ImageView imageView;
		/**
		 * Set to the decoded path only on success; onPostExecute compares it with the cell's tag.
		 */
		private String fileName;

		public ImageSetTask(ImageView img) {
			imageView = img;
		}

		@Override
		protected Bitmap doInBackground(File... params) {

			Bitmap img = null;

			if (FragmentMaterialSelect.this != null) {

				fileName = "none";

				File material = params[0];

				// A null entry decodes the no_item drawable and caches it under "none", the same
				// key getView uses.
				if (material == null) {

					// noitemの場合

					if (getActivity() != null) {
						img = BitmapFactory.decodeResource(getResources(),R.drawable.no_item);
					}

					if (mBitmapHash != null && img != null) {
						mBitmapHash.put("none", img);
					}

					return img;

				} else if (material.getName().equals("__MACOSX") || material != null && material.getName().startsWith(".")) {

					// Mac由来の不要ファイルの場合

					material.delete();

					return img;
				}

				// 通常時の場合

				String path = material.getAbsolutePath();
				// The image is scaled so that it is 150 px wide, with the same factor for height.
				// A 600-wide image gives a scale of 0.25.
				BitmapRect bitmapSize = BitmapEx.getBitmapSize(path);

				float scale =0;
				if (bitmapSize != null) {
					scale = (float) 150 / (float) bitmapSize.getWidth();
				}

				// If the size cannot be read, scale stays 0 and the file is deleted.
				if (scale > 0 && path != null) {

					img = BitmapEx.createScaleBitmap(scale, scale, path);

					if (mBitmapHash != null) {
						// The cache is keyed by full path, the same key getView looks up, so
						// same-named files of other categories or types do not share it.
						mBitmapHash.put(path, img);
					}
				} else {

					if (material.exists()) {
						material.delete();
					}
					return img;
				}

				fileName = path;
			}

			return img;
		}

		@Override
		protected void onPostExecute(Bitmap bm) {

			// getView sets the tag to the expected file path. A recycled cell carries a newer tag,
			// so a late result for an earlier position is dropped. The "none" default makes the
			// no-item cell match, while a deleted junk file leaves fileName as "none" and is never
			// drawn.
			if (FragmentMaterialSelect.this != null
					&& imageView.getTag().equals(fileName)) {
				imageView.setImageBitmap(bm);
			}
		}
	}


	//GridViewにファイルをセットするAdapter
	public class FrameAdapter extends BaseAdapter{

		private LayoutInflater mInflater;
		/**
		 * The adapter keeps its own copy of the file list; a null list gives an empty grid.
		 */
		private ArrayList<File> mMaterials = new ArrayList<File>();

		public FrameAdapter(Context context, List<File> fileList){
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if( fileList != null ){
				mMaterials.addAll(fileList);
			}
		}

		@Override
		public final int getCount() {
			return mMaterials.size();
		}


		@Override
		public final Object getItem(int position) {
			return mMaterials.get(position);
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView view;
			// A recycled cell is cleared so that the image for its earlier file does not show.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cell_material, null);
				view = (ImageView)convertView.findViewById(R.id.material_icon);
			} else {
				view = (ImageView)convertView.findViewById(R.id.material_icon);
				view.setImageDrawable(null);
			}

			File file = (File) getItem(position);
			// A null entry uses the "none" key, matching what ImageSetTask caches for the no-item
			// image.
			String fileName = "none";
			if( file != null ){
				fileName = file.getAbsolutePath();
			}

			Bitmap icon = null;
			if (mBitmapHash.containsKey(fileName)) {
				icon = mBitmapHash.get(fileName);
			}

			// The tag is set for cached icons too, so a late load for the cell's earlier file is dropped.
			view.setTag(fileName);
			if( icon != null ){
				view.setImageBitmap(icon);
			}else{
				// On a cache miss the cell shows a running loading animation until the task's
				// result replaces it.
				view.setImageResource(R.drawable.ic_loading);
				((AnimationDrawable)view.getDrawable()).start();
				new ImageSetTask(view).execute(new File[]{file});
			}
			return convertView;
		}
	}

	/**
	 * selectMaterial receives the type and either an absolute path or null for no item; goToStore
	 * receives the type currently shown.
	 */
	public static interface MaterialCallback{
		public void selectMaterial(int type, String material);
		public void goToStore(int type);
	}

}
