/*
 * Photo decoration screen. A picture picked from the gallery is decoded to at most 1280 px,
 * written as PNG to the private file img_edit that the cut and filter screens read, and shown in
 * the picture view; those screens return a file under the extra cutimg. Stamps and text become
 * DecoItemView children of the square canvas, each inserted below the scaling handle so the handle
 * draws on top; frame and background are plain image views. Only one item is selected at a time,
 * and handle drags and menus act on mSelectedItem. Saving draws the canvas into a 640x640 JPEG,
 * opens the saved-image screen and finishes.
 */
package jp.co.vellato.android.collon;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.vellato.android.collon.model.DecoTextImage;
import jp.co.vellato.android.collon.widget.DecoItemView;
import jp.co.vellato.android.collon.widget.ScalingView;
import jp.co.vellato.android.extension.FileEx;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.extension.graphics.BitmapEx;

/**
 * デコレーション画面：写真の上にスタンプ・フレーム・背景・文字を置き、切り抜き・フィルタをかけて保存する
 */
public class ActivityDeco extends ActionBarActivity implements FragmentMaterialSelect.MaterialCallback,
        DecoItemView.customViewCallback, ScalingView.scalingViewCallback {

    /**
     * Request codes for onActivityResult; cut and filter share one result branch.
     */
    private static final int REQUEST_GALLERY = 1;
    private static final int REQUEST_CUT = 2;
    private static final int REQUEST_FILTER = 3;
    private static final int REQUEST_TEXT = 4;

    //保存画像の一辺（ActivityLocalGalleryは640x640のcollon_*だけを表示する）
    private static final int SAVE_SIZE = 640;
    //写真を読み込む最大サイズ（ActivityCut / ActivityFilterと同じ）
    private static final int PICTURE_SIZE = 1280;

    //素材タイプ TYPE_STAMP / TYPE_FRAME / TYPE_BACKGROUND のストア上の名前（素材フォルダ名と同じ）
    private static final String[] MATERIAL_TYPES = {"Stamp", "Frame", "Background"};

    private GuiHelper mGuiHelper;
    private SettingManager mSettingManager;
    private FragmentMaterialSelect mMaterialSelect;

    private FrameLayout mCanvas;
    private ImageView mPictureView;
    private ImageView mFrameView;
    private ImageView mBackgroundView;
    private ScalingView mScalingView;

    //編集中の写真（ActivityCut / ActivityFilterが読み書きする）
    private File mEditFile;
    /**
     * Set by setPicture from whether the bitmap is non-null; startTool checks it because the tools
     * read img_edit.
     */
    private boolean mHasPicture = false;

    /**
     * Items on the canvas; used to redraw them after layout and to lock the others while one
     * moves.
     */
    private ArrayList<DecoItemView> mItems = new ArrayList<DecoItemView>();
    /**
     * The selected item, or null; selected() keeps it in step with the handle's visibility.
     */
    private DecoItemView mSelectedItem;
    //ActivityTextInputで編集中の文字アイテム（新規ならnull）
    private DecoItemView mTextItem;
    //タッチ開始時のアイテムの位置・拡大率・角度（動かさずに離したらメニューを出す）
    private float[] mTouchStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, since window features have to be requested before content
        // is added.
        initActionBar();
        setContentView(R.layout.activity_deco);

        mGuiHelper = new GuiHelper(this);
        mSettingManager = SettingManager.getInstance(this);
        // Private file in the app's files directory, overwritten by each gallery pick.
        mEditFile = getFileStreamPath("img_edit");

        mCanvas = (FrameLayout) findViewById(R.id.deco_canvas);
        mPictureView = (ImageView) findViewById(R.id.deco_picture);
        mFrameView = (ImageView) findViewById(R.id.deco_frame);
        mBackgroundView = (ImageView) findViewById(R.id.deco_background);

        //拡縮・回転ハンドル（常にアイテムより手前）
        mScalingView = new ScalingView(this, this);
        mScalingView.setImageDrawable(getResources().getDrawable(R.drawable.deco_scaling_handle));
        mScalingView.setVisibility(View.GONE);
        // Added before any item, and items are inserted at its index, so it stays the last child.
        mCanvas.addView(mScalingView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        //キャンバスを正方形にし、レイアウトのたびにアイテムとハンドルを自分の位置に戻す
        mCanvas.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View area = findViewById(R.id.deco_canvas_area);
                // The canvas side is the shorter side of its area; e.g. an area of 1080 x 1500
                // gives a 1080 x 1080 canvas.
                int size = Math.min(area.getWidth(), area.getHeight());
                ViewGroup.LayoutParams params = mCanvas.getLayoutParams();
                // Layout params are set only when the width changes, because setting them triggers
                // another layout that would run this listener again without end.
                if (params.width != size) {
                    params.width = size;
                    params.height = size;
                    mCanvas.setLayoutParams(params);
                }
                for (DecoItemView item : mItems) {
                    item.invalidate();
                }
                mScalingView.invalidate();
            }
        });

        //キャンバスの空いた所をタップしたら選択解除
        mCanvas.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectedItem != null) {
                    mSelectedItem.setSelected(false);
                }
            }
        });

        //作り直された画面では、復元された素材パネルを使う
        mMaterialSelect = (FragmentMaterialSelect) getFragmentManager().findFragmentById(R.id.deco_material);
        if (mMaterialSelect == null) {
            mMaterialSelect = new FragmentMaterialSelect();
            getFragmentManager().beginTransaction().add(R.id.deco_material, mMaterialSelect).commit();
        }
        // The callback is set on every create, including on a restored fragment, so choices reach
        // this activity instance.
        mMaterialSelect.setCallBack(this);

        findViewById(R.id.deco_btn_photo).setOnClickListener(mButtonListener);
        findViewById(R.id.deco_btn_save).setOnClickListener(mButtonListener);
        findViewById(R.id.deco_btn_stamp).setOnClickListener(mButtonListener);
        findViewById(R.id.deco_btn_frame).setOnClickListener(mButtonListener);
        findViewById(R.id.deco_btn_background).setOnClickListener(mButtonListener);
        findViewById(R.id.deco_btn_text).setOnClickListener(mButtonListener);
        findViewById(R.id.deco_btn_cut).setOnClickListener(mButtonListener);
        findViewById(R.id.deco_btn_filter).setOnClickListener(mButtonListener);

        // The tutorial shows once, and the flag is cleared right after.
        if (mSettingManager.isFirstShow(SettingManager.SCREEN_DECO)) {
            DialogCustom.showTutorialDialog(DialogCustom.SCREEN_ID_DECO, this);
            mSettingManager.setFirstShow(SettingManager.SCREEN_DECO, false);
        }
    }

    private OnClickListener mButtonListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cut and filter go through startTool, which opens the gallery when no picture is
            // loaded; the text button starts a new text item.
            switch (v.getId()) {
                case R.id.deco_btn_photo:
                    mGuiHelper.startGalleryIntent(REQUEST_GALLERY);
                    break;
                case R.id.deco_btn_save:
                    saveImage();
                    break;
                case R.id.deco_btn_stamp:
                    startMaterialSelect(FragmentMaterialSelect.TYPE_STAMP);
                    break;
                case R.id.deco_btn_frame:
                    startMaterialSelect(FragmentMaterialSelect.TYPE_FRAME);
                    break;
                case R.id.deco_btn_background:
                    startMaterialSelect(FragmentMaterialSelect.TYPE_BACKGROUND);
                    break;
                case R.id.deco_btn_text:
                    startTextInput(null);
                    break;
                case R.id.deco_btn_cut:
                    startTool(ActivityCut.class, REQUEST_CUT);
                    break;
                case R.id.deco_btn_filter:
                    startTool(ActivityFilter.class, REQUEST_FILTER);
                    break;
            }
        }
    };

    /**
     * 素材パネルを開く（パネルは最初は非表示で、レイアウトだけ済ませてある）
     */
    private void startMaterialSelect(int type) {
        // The panel view is made visible before the fragment is told which type to list.
        findViewById(R.id.deco_material).setVisibility(View.VISIBLE);
        mMaterialSelect.startMaterialSelect(type);
    }

    /**
     * 切り抜き・フィルタ画面はimg_editを読むので、写真が無ければ先に選んでもらう
     */
    private void startTool(Class<?> tool, int requestCode) {
        // Without a picture, the gallery opens instead and the tool is not started afterwards; the
        // user taps the tool again once a picture is set.
        if (!mHasPicture) {
            mGuiHelper.startGalleryIntent(REQUEST_GALLERY);
            return;
        }
        startActivityForResult(new Intent(this, tool), requestCode);
    }

    /**
     * 文字入力画面を開く。itemを渡すとそのDecoTextImageを編集する
     */
    private void startTextInput(DecoItemView item) {
        // Remembered so onActivityResult knows whether to update this item or create one; null
        // means create.
        mTextItem = item;
        Intent intent = new Intent(this, ActivityTextInput.class);
        if (item != null) {
            // The item's current DecoTextImage is sent under TXTDT, the same key the result comes
            // back under.
            intent.putExtra("TXTDT", item.getDecoText());
        }
        startActivityForResult(intent, REQUEST_TEXT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result clears mTextItem, so a later text result cannot edit an item
        // from an abandoned request.
        if (resultCode != RESULT_OK || data == null) {
            mTextItem = null;
            return;
        }
        switch (requestCode) {
            case REQUEST_GALLERY:
                try {
                    // A null decode is turned into an IOException so it shares the toast path.
                    Bitmap picture = BitmapEx.decodeSampleSizedStream(this, data.getData(), PICTURE_SIZE, PICTURE_SIZE);
                    if (picture == null) {
                        throw new IOException("not an image: " + data.getData());
                    }
                    // Written to img_edit before it is shown, so the cut and filter screens work
                    // on the same picture; if the write fails, the picture view keeps its old
                    // image.
                    FileEx.writeBitmapAsPng(picture, mEditFile.getAbsolutePath());
                    setPicture(picture);
                } catch (IOException e) {
                    Logger.e(e.getMessage(), e);
                    mGuiHelper.raiseToast(getString(R.string.image_failed));
                }
                break;
            case REQUEST_CUT:
            case REQUEST_FILTER:
                // The returned file replaces the shown picture; a file that fails to decode clears
                // the picture and mHasPicture.
                File file = (File) data.getSerializableExtra("cutimg");
                setPicture(BitmapFactory.decodeFile(file.getAbsolutePath()));
                break;
            case REQUEST_TEXT:
                DecoTextImage text = (DecoTextImage) data.getSerializableExtra("TXTDT");
                // An edited item keeps its place and the handle moves to its new bounds; otherwise
                // a new item is added at the center.
                if (mTextItem != null) {
                    mTextItem.setDecoText(text);
                    setScalingView(mTextItem);
                } else {
                    DecoItemView item = new DecoItemView(this, this);
                    item.setDecoText(text);
                    addItem(item);
                }
                mTextItem = null;
                break;
        }
    }

    private void setPicture(Bitmap picture) {
        mPictureView.setImageBitmap(picture);
        mHasPicture = picture != null;
    }

    /**
     * アイテムをキャンバス中央に、長い辺がキャンバスの半分になる大きさで置く
     */
    private void addItem(DecoItemView item) {
        // Inserting at the handle's index puts the item just below it, so the handle stays drawn
        // on top.
        mCanvas.addView(item, mCanvas.indexOfChild(mScalingView), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mItems.add(item);
        item.fitImage();
        // Halves the scale fitImage chose; e.g. 1.6 becomes 0.8.
        item.mScale /= 2;
        item.invalidate();
        // The handle is placed on the new item right away.
        setScalingView(item);
    }

    private void removeItem(DecoItemView item) {
        item.setSelected(false);
        mItems.remove(item);
        mCanvas.removeView(item);
    }

    /**
     * キャンバスを640x640に描いてCollonImage/collon_<時刻>.jpgに保存し、保存画像画面へ
     */
    private void saveImage() {
        if (mSelectedItem != null) {
            mSelectedItem.setSelected(false);
        }
        Bitmap bitmap = Bitmap.createBitmap(SAVE_SIZE, SAVE_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Maps view pixels onto the bitmap; e.g. a 1080 px canvas gives 640 / 1080 ≈ 0.593 on both
        // axes, since the canvas is square.
        canvas.scale(SAVE_SIZE / (float) mCanvas.getWidth(), SAVE_SIZE / (float) mCanvas.getHeight());
        // draw renders the canvas view and all its children into the bitmap.
        mCanvas.draw(canvas);

        File dir = new File(Environment.getExternalStorageDirectory(), "CollonImage");
        dir.mkdirs();
        File file = new File(dir, "collon_" + System.currentTimeMillis() + ".jpg");
        try {
            // JPEG at quality 90; on failure a toast shows and the screen stays open with the work
            // intact.
            FileEx.writeBitmapAsJpeg(bitmap, file.getAbsolutePath(), 90);
        } catch (IOException e) {
            Logger.e(e.getMessage(), e);
            mGuiHelper.raiseToast(getString(R.string.deco_save_failed));
            return;
        }
        // The image is counted and registered with the gallery only after the write succeeded.
        mSettingManager.setSavedCount();
        mGuiHelper.addImageToGallery(file.getAbsolutePath());

        Intent intent = new Intent(this, ActivitySavedImage.class);
        intent.putExtra("imagePath", file.getAbsolutePath());
        startActivity(intent);
        // The editor closes once the saved-image screen is started.
        finish();
    }

    // FragmentMaterialSelect.MaterialCallback

    @Override
    public void selectMaterial(int type, String material) {
        //null（「なし」）はフレーム・背景を外す
        BitmapDrawable drawable = null;
        if (material != null) {
            // Materials are decoded to fit 640 x 640, the save size.
            Bitmap bitmap = BitmapEx.decodeSampleSizedFile(material, SAVE_SIZE, SAVE_SIZE);
            // An unreadable material file shows a toast and changes nothing.
            if (bitmap == null) {
                mGuiHelper.raiseToast(getString(R.string.image_failed));
                return;
            }
            drawable = new BitmapDrawable(getResources(), bitmap);
        }
        // Each stamp adds a new item; frame and background replace the image in their single view.
        if (type == FragmentMaterialSelect.TYPE_STAMP) {
            DecoItemView item = new DecoItemView(this, this);
            item.setImageDrawable(drawable);
            addItem(item);
        } else if (type == FragmentMaterialSelect.TYPE_FRAME) {
            mFrameView.setImageDrawable(drawable);
        } else if (type == FragmentMaterialSelect.TYPE_BACKGROUND) {
            mBackgroundView.setImageDrawable(drawable);
        }
    }

    @Override
    public void goToStore(int type) {
        Intent intent = new Intent(this, ActivityStore.class);
        // The type is used as an index into MATERIAL_TYPES to pick the category name sent as
        // materialType.
        intent.putExtra("materialType", MATERIAL_TYPES[type]);
        startActivity(intent);
    }

    // DecoItemView.customViewCallback

    @Override
    public void selected(View view, boolean select) {
        if (select) {
            // Selecting another item first deselects the previous one, so at most one stays
            // selected.
            if (mSelectedItem != null && mSelectedItem != view) {
                mSelectedItem.setSelected(false);
            }
            mSelectedItem = (DecoItemView) view;
            setScalingView(mSelectedItem);
            mScalingView.setVisibility(View.VISIBLE);
        } else if (view == mSelectedItem) {
            // An unselect changes state only when it comes from the current item; an unselect from
            // any other item leaves the handle alone.
            mSelectedItem = null;
            mScalingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setScalingView(DecoItemView view) {
        // Moves the handle to the item; called after adding, editing, selecting and moving an
        // item.
        mScalingView.setScalingViewPosition(view);
    }

    @Override
    public void refresh() {
        // Redraws the whole canvas when an item asks for it.
        mCanvas.invalidate();
    }

    @Override
    public void showMenu(final DecoItemView view) {
        //ドラッグ・ピンチの後ではなく、タップの時だけメニューを出す
        float[] now = touchState(view);
        // A tap means scale and rotation are exactly unchanged and the top-left moved no more than
        // the touch slop since setMoved recorded mTouchStart; e.g. with a 16 px slop, a shift of
        // (3, 4) is 5 px and shows the menu, while (12, 12) is about 17 px and does not. With no
        // recorded start, no menu shows.
        if (mTouchStart == null || now[2] != mTouchStart[2] || now[3] != mTouchStart[3]
                || Math.hypot(now[0] - mTouchStart[0], now[1] - mTouchStart[1])
                > ViewConfiguration.get(this).getScaledTouchSlop()) {
            return;
        }
        // Text items get Edit and Delete, other items only Delete, so index 0 means Edit only for
        // text.
        final boolean isText = view.getEditMode() == DecoItemView.EditMode.TEXT;
        String[] menu = isText
                ? new String[]{getString(R.string.deco_menu_edit), getString(R.string.deco_menu_delete)}
                : new String[]{getString(R.string.deco_menu_delete)};
        mGuiHelper.createSelectDialog(null, menu, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isText && which == 0) {
                    startTextInput(view);
                } else {
                    removeItem(view);
                }
            }
        }).show();
    }

    @Override
    public void setMoved(View view, boolean moving) {
        //1つを動かしている間は他のアイテムを動かさない
        for (DecoItemView item : mItems) {
            if (item != view) {
                item.setMove(moving);
            }
        }
        if (moving) {
            // The item's state when a move starts is saved for showMenu's tap test.
            mTouchStart = touchState((DecoItemView) view);
        } else if (view == mSelectedItem) {
            //移動・ピンチの後はハンドルをアイテムの角へ戻す
            setScalingView(mSelectedItem);
        }
    }

    private float[] touchState(DecoItemView view) {
        // The order is left, top, scale, rotation; showMenu compares the entries by these indices.
        return new float[]{view.getLeft(), view.getTop(), view.mScale, view.mRotation};
    }

    // ScalingView.scalingViewCallback

    @Override
    public void startScalingView(float aCX, float aCY) {
        // Handle drags are passed to the selected item, and ignored when none is selected.
        if (mSelectedItem != null) {
            mSelectedItem.setPreviousPoint(aCX, aCY);
        }
    }

    @Override
    public void moveScalingView(float aCX, float aCY) {
        if (mSelectedItem != null) {
            mSelectedItem.moveScalingView(aCX, aCY);
        }
    }

    @Override
    public void fixAngle() {
        if (mSelectedItem != null) {
            mSelectedItem.fixAngle();
        }
    }

    /**
     * カスタムアクションバーの定義
     */
    private void initActionBar() {
        // The stock home button and icon are hidden and replaced by a custom view whose back
        // button finishes the screen.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_action_bar));
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        View actionBarView = getLayoutInflater().inflate(R.layout.actionbar_custom, null);
        actionBarView.findViewById(R.id.action_bar_back).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) actionBarView.findViewById(R.id.action_title_text)).setText(R.string.title_deco);
        actionBar.setCustomView(actionBarView);
        actionBar.setDisplayShowCustomEnabled(true);
    }
}
