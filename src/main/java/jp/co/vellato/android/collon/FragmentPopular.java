/*
 * Shows pictures from the Parse "PictureImage" class as a paged list: for the "popular" tab, the
 * last 30 days ordered by favor count; for the "recent" tab, all pictures newest first. onStart
 * adds a loading footer and requests page 0. The scroll listener asks for further pages of 20
 * until a short page arrives or PAGE_MAX is passed, and then the footer is removed. Each row loads
 * its picture through a SetImageUrlTask kept in mTaskMap under the objectId, which getView and
 * cancelAllTasks use to cancel stale loads; author icons go through Volley's ImageLoader. Rows
 * also toggle favors through ParseUtilsEx, open a report dialog, and pass taps to the hosting
 * ActivityGallery.
 */
package jp.co.vellato.android.collon;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.collon.util.BitmapCache;
import jp.co.vellato.android.collon.util.SetImageUrlTask;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

/**
 * Needs a "tab_type" argument of "popular" or "recent" and an ActivityGallery host, since row taps
 * and reports cast getActivity() to it. PAGE_MAX caps mPage: pages 0 to 50 can load, at most 51
 * pages or 1020 rows, and PAGE_MAX + 1 also marks "no more rows".
 */
public class FragmentPopular extends ListFragment {
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // constant
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    private static final int PAGE_MAX = 50;

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // instance fields
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    private RequestQueue mQueue;
    /**
     * Built on mQueue and the shared BitmapCache in onActivityCreated, and used only by
     * setProfileIcon for author icons; pictures load through SetImageUrlTask instead.
     */
    private ImageLoader mImageLoader;
    private GuiHelper mGuiHelper;

    /**
     * Loading row under the list. It is inflated once, kept across onStart calls, and removed by
     * loadNextItems when paging ends.
     */
    private View mFooter;
    /**
     * Zero-based page index; getPictureList skips mPage * 20 rows, so mPage 2 asks for rows 41 to
     * 60.
     */
    private int mPage = 0;
    /**
     * Set while a query is in flight or after paging has ended; loadNextItems returns at once
     * while it is set, so the scroll listener starts at most one query at a time.
     */
    private boolean mPageLoading = false;
    // 画像リスト
    private List<ParseObject> mPictureList = null;
    // リストアダプタ
    private WebImageList mPictureAdapter = null;
    // タスクの識別用ハッシュマップ
    private HashMap<String, SetImageUrlTask> mTaskMap = new HashMap<String, SetImageUrlTask>();
    // マイふぇぼ
    private Map<String, ParseObject> mMyFavors;

    /**
     * Read from the arguments in initViews and reused for every later page query.
     */
    private String mTabType;
    private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Loads when the last visible row is within three of the end. Example: first 15,
            // visible 10, total 27 gives 25 > 24 and loads; with a total of 28, 25 > 25 is false
            // and nothing loads.
            if (firstVisibleItem + visibleItemCount > totalItemCount - 3) {
                loadNextItems();
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    // 不適切画像報告用変数
    private int mReportType;

    // ダイアログ
    private Dialog mDialog = null;

    // * * * * * * * * * * * * * * * * * * * * * * * * * * * *
    // override android events
    // * * * * * * * * * * * * * * * * * * * * * * * * * * * *

    // フラグメントコンテントビュー返す処理
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        // getListView later depends on this layout holding the ListView that ListFragment looks
        // up.
        return inflater.inflate(R.layout.fragment_popular, container, false);
    }

    // 変数等の初期化
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d("onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Created here and not at construction because it needs the activity.
        mGuiHelper = new GuiHelper(getActivity());
        mGuiHelper.getDisplaySizeWithPixcel().width();
        // The heart state in getView is read from this map; when it is null, every heart shows
        // unselected.
        mMyFavors = CollonApplication.getMyFavors();
        // A request queue of this fragment's own, stopped in onDestroy.
        mQueue = Volley.newRequestQueue(getActivity());
        mImageLoader = new ImageLoader(mQueue, BitmapCache.getInstance());
    }

	/*
     * OnStart
	 */

    @Override
    public void onStart() {
        Logger.d("onStart");
        super.onStart();
        // A null adapter means no page has been shown yet, either on the first start or because
        // the first query failed.
        if (getListAdapter() == null) {
            if (mFooter == null) {
                // Inflated with a null parent because it is attached as a list footer, not placed
                // in a layout.
                mFooter = getActivity().getLayoutInflater().inflate(R.layout.cell_footer_loading, null);
            }
            // The footer is added before setListAdapter is called, which older ListView versions
            // require for footers to show. After a failed first page it is already there.
            if (getListView().getFooterViewsCount() == 0) {
                getListView().addFooterView(mFooter, null, false);
            }
            initViews();
        } else {
            // Image tasks cancelled by onStop start again as the rows are drawn anew.
            mPictureAdapter.notifyDataSetChanged();
        }
    }

	/*
     * ====================================================================
	 * Class Methods
	 * ====================================================================
	 */

    // ビューの初期化
    private void initViews() {
        // getArguments() is null if the fragment was created without arguments, and this line then
        // throws.
        mTabType = getArguments().getString("tab_type");
        Logger.d("fragmentpopular initViews called tabType is " + mTabType);

        // Uses the current mPage, which is 0 on the first start and stays 0 after a failed first
        // page.
        getPictureList(mTabType);
    }

    /**
     * Starts one background query for page mPage of the given tab and appends its rows to the
     * adapter. The result arrives in the callback, which is also where mPageLoading is cleared.
     */
    private void getPictureList(String tabType) {

        // Set before the query, so scrolling during the request cannot start a second one.
        mPageLoading = true;
        // 条件としてはユーザー情報が存在すること
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("PictureImage");
        // Only pictures that have an author are listed; include fetches the author with each row,
        // so getView can read screenName and profileImage without another query.
        query.whereExists("author");
        query.include("author");
        query.setLimit(20);
        query.setSkip(mPage * 20);

        // Popular keeps only pictures created within the last 30 days, most favored first, with
        // newer ones first among equal counts.
        if (tabType.equals("popular")) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -30);
            query.whereGreaterThan("createdAt", cal.getTime());
            query.orderByDescending("favor");
            query.addDescendingOrder("createdAt");
        } else if (tabType.equals("recent")) {
            query.orderByDescending("createdAt");
        } else {
            // Any other tab value is treated as a programming error and stops here.
            throw new IllegalStateException("tabType is " + tabType);
        }

        // Tries the network first and falls back to Parse's local cache if the request fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.findInBackground(new FindCallback<ParseObject>() {

            // 取得完了時の処理
            @Override
            public void done(List<ParseObject> list, ParseException e) {
                if (e == null) {
                    // The fragment may have been detached while the query ran; the result is then
                    // dropped.
                    if (getActivity() != null) {
                        // A full page may still be the last one; if so, the next query comes back
                        // short and ends paging.
                        if (list.size() == 20) {
                            mPageLoading = false;
                        } else {
                            // A page shorter than 20 rows means the server has no more rows.
                            // With mPage past PAGE_MAX, the next loadNextItems removes the footer
                            // and blocks further loads.
                            mPageLoading = false;
                            mPage = PAGE_MAX + 1;
                        }
                        // On the first successful page, the returned list becomes the adapter's
                        // backing list, so later pages are appended to it and shown with
                        // notifyDataSetChanged.
                        if (mPictureList == null) {
                            mPictureList = list;
                            mPictureAdapter = new WebImageList(getActivity(), list);
                            setListAdapter(mPictureAdapter);
                            // The scroll listener is attached only once rows exist, so paging
                            // cannot start before the first page arrives.
                            getListView().setOnScrollListener(mOnScrollListener);
                        } else {
                            mPictureList.addAll(list);
                            mPictureAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Logger.d("getActivity() is null");
                    }
                    // エラーの場合はトースト表示
                } else {
                    // On failure, clear the loading flag and step mPage back, so the next
                    // loadNextItems increments to the same page and asks for it again rather than
                    // skipping it. A failed first page stays at 0 for the next onStart.
                    mPageLoading = false;
                    mPage = Math.max(mPage - 1, 0);
                    Logger.d(e.getMessage());
                    e.printStackTrace();
                    if (getActivity() != null) {
                        mGuiHelper.raiseToast(getString(R.string.message_no_connection));
                    }
                }
            }
        });

    }

    /**
     * The scroll listener calls this on every scroll event; the flag check turns the repeated
     * calls into one query. Example: after page 50 loads, the next call sets mPage to 51, removes
     * the footer and leaves the flag set, so every later call returns at once.
     */
    private void loadNextItems() {
        if (mPageLoading)
            return;
        mPage++;
        if (mPage > PAGE_MAX) {
            getListView().removeFooterView(mFooter);
            mPageLoading = true;
        } else {
            getPictureList(mTabType);
        }
    }

    @Override
    public void onStop() {
        // Pending image loads stop while the fragment is hidden; onStart redraws the rows to
        // restart them.
        cancelAllTasks();

        super.onStop();
    }

    @Override
    public void onDestroy() {
        // The image queue's threads end with the fragment.
        mQueue.stop();
        super.onDestroy();
    }

    // 非同期タスク終了
    public void cancelAllTasks() {
        // Pending image tasks are cancelled when the fragment stops and leave the map, so the
        // rows drawn again at onStart load their pictures anew; finished ones stay.
        for (Iterator<String> it = mTaskMap.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            SetImageUrlTask task = mTaskMap.get(key);
            // cancel(true) may interrupt a running task; a task that has already finished is
            // unaffected.
            task.cancel(true);
            Logger.d("Task Canseled. : " + key);
            // Entries left in the map tell getView that this object's picture is already drawn, so
            // it is not fetched again.
            if (task.getStatus() != AsyncTask.Status.FINISHED) {
                // Removed through the iterator, since removing from the map directly inside this
                // loop would throw ConcurrentModificationException.
                it.remove();
            }
        }
    }

    // リストアダプター(画像更新用)
    private class WebImageList extends ArrayAdapter<ParseObject> {

        private LayoutInflater mInflater;

        public WebImageList(Context context, List<ParseObject> objects) {
            // Resource id 0 is never inflated, because getView is overridden and builds each row
            // itself.
            super(context, 0, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are not clickable as list items; taps are handled by listeners that getView
            // sets on views inside each row.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Builds or recycles a cell_gallery row, restarts the picture load only when needed, and
         * rebinds the author, the like count and the like, menu and tap listeners. The listeners
         * capture this row's parseObj, so they must be set again on every call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ParseObject parseObj = getItem(position);
            final ViewHolder holder;

            if (convertView == null) {

                // 最初だけ
                // inflate部分
                convertView = mInflater.inflate(R.layout.cell_gallery, null);

                holder = new ViewHolder();

                holder.galleryContaints = convertView.findViewById(R.id.gallery_containts);
                // imageview refered
                holder.imageViewUserIcon = (ImageView) convertView.findViewById(R.id.imageView_userImage);
                holder.textViewUsername = (TextView) convertView.findViewById(R.id.textView_username);
                holder.textViewLike = (TextView) convertView.findViewById(R.id.textView_like);
                holder.imageViewLike = convertView.findViewById(R.id.imageView_like);
                holder.pictureView = (ImageView) convertView.findViewById(R.id.pictureView);
                holder.btnSetting = convertView.findViewById(R.id.imageView_setting);

                // The holder is stored on the row, so recycled rows skip the findViewById lookups.
                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();
                // The picture view's tag holds the objectId of the object the row last showed.
                String objectId = (String) holder.pictureView.getTag();

                // A recycled row may still have an image task running for the object it showed
                // before. When the row now shows another object, that task is cancelled and
                // dropped so it cannot draw into the reused ImageView.
                if (mTaskMap.containsKey(objectId) && !objectId.equals(parseObj.getObjectId())) {
                    mTaskMap.get(objectId).cancel(true);
                    mTaskMap.remove(objectId);
                    Logger.d("Task Canseled.");
                }
            }

            // ユーザー
            holder.imageViewUserIcon.setImageDrawable(null);
            // Read again here because a newly inflated row has no tag yet and gives null.
            String objectId = (String) holder.pictureView.getTag();
            // The picture is only reset and reloaded when this row now shows a different object
            // than the one in its tag, or its task was cancelled at onStop.
            if (objectId == null || !objectId.equals(parseObj.getObjectId())
                    || !mTaskMap.containsKey(objectId)) {
                // 画像プログレスバー表示
                holder.pictureView.setImageDrawable(null);
                holder.pictureView.setTag(parseObj.getObjectId());
                // The loading resource must be an animation-list for the AnimationDrawable cast to
                // succeed; start is needed for its frames to run.
                holder.pictureView.setImageResource(R.drawable.ic_loading_navy);
                AnimationDrawable ad = (AnimationDrawable) holder.pictureView.getDrawable();
                ad.start();
                holder.pictureView.setTag(parseObj.getObjectId());

                // 表示用のタスク生成
                SetImageUrlTask imageTask = new SetImageUrlTask(getActivity(), holder.pictureView,
                        parseObj.getObjectId());
                // Registered under the objectId, so a later getView or cancelAllTasks can find and
                // cancel it; put replaces any earlier entry for the same id.
                mTaskMap.put(parseObj.getObjectId(), imageTask);
                imageTask.execute(parseObj);

            }
            // Available without another query because of include("author") in getPictureList.
            ParseUser author = (ParseUser) parseObj.get("author");
            if (author == null) {
                mGuiHelper.raiseToast("failed to get user");
            } else {
                holder.textViewUsername.setText(author.getString("screenName"));
                if (author.getParseFile("profileImage") != null) {
                    // Loaded through Volley; the listener shows a sync icon while loading and a
                    // delete icon on error.
                    setProfileIcon((author.getParseFile("profileImage")).getUrl(), holder.imageViewUserIcon);
                } else {
                    holder.imageViewUserIcon.setImageResource(R.drawable.ic_launcher);
                }
            }

            holder.textViewLike.setText(parseObj.getInt("favor") + "");

            // Logged-out users see an unselected heart whose tap sends them to the account screen
            // instead of changing the favor.
            if (!ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())) {
                holder.imageViewLike.setSelected(false);
                holder.imageViewLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mGuiHelper.raiseToast(getString(R.string.please_login));
                        showAccountActivity();
                    }
                });
            } else {

                // The heart is selected only when this objectId is a key in the favor map.
                if (mMyFavors == null) {
                    holder.imageViewLike.setSelected(false);
                } else if (mMyFavors.containsKey(parseObj.getObjectId())) {
                    // いいね！押しているもの
                    holder.imageViewLike.setSelected(true);
                } else {
                    holder.imageViewLike.setSelected(false);
                }

                holder.imageViewLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // クリックイベント
                        pressLikeButton(parseObj, holder.imageViewLike, holder.textViewLike);
                    }
                });
            }

            // Opens the row's popup menu; only the report item does anything, and every item click
            // returns true as handled.
            holder.btnSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    Menu menu = popupMenu.getMenu();
                    inflater.inflate(R.menu.popup, menu);
                    popupMenu.show();

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            if (item.getItemId() == R.id.report) {
                                showReportDialog(parseObj);
                            }
                            return true;
                        }
                    });
                }

            });

            // gallery_containts_clickhandler
            holder.galleryContaints.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // type check
                    ActivityGallery ag = (ActivityGallery) getActivity();
                    // In pick mode the picture is handed back to the activity; otherwise its
                    // detail view is opened.
                    if (ag.getType() == SettingManager.GALLERY_PICK) {
                        ag.pickImage(parseObj);
                    } else {
                        ag.showDetail(parseObj);
                    }


                }
            });

            return convertView;
        }

        // 不適切画像報告ダイアログ
        private void showReportDialog(final ParseObject picture) {
            // Reporting needs a logged-in user; anyone else is sent to the account screen.
            if (!ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())) {
                mGuiHelper.raiseToast(getString(R.string.please_login));
                showAccountActivity();
            } else {

                // Full-screen dialog; its views are looked up after setContentView, because before
                // that call they are not in the dialog.
                final Dialog dialog = new Dialog(getActivity(), R.style.Theme_FullScreen);
                dialog.setContentView(R.layout.dialog_report);
                final TextView detailTitle = (TextView) dialog
                        .findViewById(R.id.report_text_detail);
                final EditText detailEditText = (EditText) dialog
                        .findViewById(R.id.report_edit_text);
                final Button categoryButton = (Button) dialog
                        .findViewById(R.id.report_button_select);
                final Button sendButton = (Button) dialog
                        .findViewById(R.id.report_button_send);
                final View closeButton = dialog.findViewById(R.id.btn_close);
                // 報告ダイアログは毎回カテゴリ未選択から始める
                mReportType = 0;

                dialog.show();

                // 閉じるボタン
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                //カテゴリ選択ボタンをクリックした際の挙動
                categoryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                        MenuInflater inflater = popupMenu.getMenuInflater();
                        Menu menu = popupMenu.getMenu();
                        inflater.inflate(R.menu.report_category, menu);
                        popupMenu.show();

                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {

                                // Reset on each pick, so choosing another category after category
                                // 7 restores the default detail title.
                                detailTitle.setText(R.string.report_detail);

                                // Each category sets the button label and a report type from 1 to
                                // 7. Type 7 also changes the detail title, and it is the only type
                                // that needs detail text before sending.
                                switch (item.getItemId()) {
                                    case R.id.category01:
                                        categoryButton.setText(R.string.report_category_01);
                                        mReportType = 1;
                                        break;
                                    case R.id.category02:
                                        categoryButton.setText(R.string.report_category_02);
                                        mReportType = 2;
                                        break;
                                    case R.id.category03:
                                        categoryButton.setText(R.string.report_category_03);
                                        mReportType = 3;
                                        break;
                                    case R.id.category04:
                                        categoryButton.setText(R.string.report_category_04);
                                        mReportType = 4;
                                        break;
                                    case R.id.category05:
                                        categoryButton.setText(R.string.report_category_05);
                                        mReportType = 5;
                                        break;
                                    case R.id.category06:
                                        categoryButton.setText(R.string.report_category_06);
                                        mReportType = 6;
                                        break;
                                    case R.id.category07:
                                        categoryButton.setText(R.string.report_category_07);
                                        mReportType = 7;
                                        detailTitle.setText(R.string.report_detail_other);
                                        break;
                                    default:
                                        break;
                                }
                                return true;
                            }
                        });
                    }
                });

                sendButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 0 means no category has been picked yet.
                        if (mReportType == 0) {
                            mGuiHelper.raiseToast(getActivity().getString(
                                    R.string.report_error_category));
                        } else if (mReportType == 7
                                && detailEditText.getText().toString().equals("")) {
                            mGuiHelper.raiseToast(getActivity().getString(
                                    R.string.report_error_detail));
                        } else {
                            dialog.dismiss();
                            ((ActivityGallery) getActivity()).reportInappropriate(picture,
                                    mReportType, detailEditText.getText().toString());
                            // The chosen category lives on the fragment; each dialog starts from 0.
                            mReportType = 0;
                        }
                    }
                });
            }
        }

        /**
         * Toggles one picture's favor: it is removed if the picture's objectId is in the favor map
         * and added otherwise. When the save succeeds, the heart and the count are updated from
         * the picture's favor field. A modal progress dialog blocks further input until the
         * callback runs.
         */
        private void pressLikeButton(final ParseObject pictureImage, final View btnLike, final TextView textLike) {
            // Read before the save starts, so the callbacks need not call getString.
            final String errorOther = getString(R.string.favor_failed);
            final String errorMax = getString(R.string.favor_max);
            Map<String, ParseObject> myFavors = CollonApplication.getMyFavors();
            // Without a loaded favor map, the tap is ignored.
            if (myFavors == null) {
                return;
            }

            // A dialog here means a save is still running; taps are ignored until its callback
            // clears mDialog, so only one save runs at a time.
            if (mDialog != null) {
                return;
            }

            mDialog = mGuiHelper.createProgressDialog(getString(R.string.processing));
            // Not cancelable, so the user cannot dismiss it and start a second toggle.
            mDialog.setCancelable(false);
            mDialog.show();

            if (myFavors.containsKey(pictureImage.getObjectId())) {
                ParseUtilsEx.removeFavor(pictureImage, myFavors, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            btnLike.setSelected(false);
                            // The label shows whatever the picture's favor field holds after
                            // removeFavor's save.
                            textLike.setText("" + pictureImage.get("favor"));
                        } else {
                            mGuiHelper.raiseToast(errorOther);
                        }
                        mDialog.dismiss();
                        mDialog = null;
                    }
                });
            } else {
                ParseUtilsEx.addFavor(pictureImage, ParseUser.getCurrentUser(), myFavors, new SaveCallback() {
                    @Override
                    public void done(ParseException e) {
                        if (e == null) {
                            btnLike.setSelected(true);
                            textLike.setText("" + pictureImage.get("favor"));
                        } else if (e.getMessage().equals(ParseUtilsEx.FAVOR_IS_MAX)) {
                            mGuiHelper.raiseToast(errorMax);
                        } else {
                            mGuiHelper.raiseToast(errorOther);
                        }
                        // Dismissed and cleared on every outcome, which allows like taps again.
                        mDialog.dismiss();
                        mDialog = null;
                    }
                });
            }
        }

        // view Holder
        private class ViewHolder {
            /**
             * Views of one cell_gallery row, looked up once per inflated row and reused when the
             * row is recycled.
             */
            View galleryContaints;
            ImageView imageViewUserIcon;
            TextView textViewUsername;
            TextView textViewLike;
            View imageViewLike;
            ImageView pictureView;
            View btnSetting;
        }

    }

	/*
	 * ======================================================================
	 * START ether methods
	 * ======================================================================
	 */

    private void showAccountActivity() {
        // Opens the account screen, where actions that need a logged-in user send the user.
        startActivity(new Intent(getActivity(), ActivityAccount.class));
    }

    /**
     * Loads url into targetImage through the fragment's ImageLoader, which takes the bitmap from
     * BitmapCache when it is already there.
     */
    private void setProfileIcon(String url, ImageView targetImage) {
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(targetImage,
                android.R.drawable.stat_notify_sync,
                android.R.drawable.ic_delete);

        mImageLoader.get(url, listener);
    }
}
