/*
 * Shows the signed-in user's own uploaded pictures in a grid, with a like toggle on each cell.
 * Views are bound in onCreateView and the helper is built in onActivityCreated. Each onStart
 * resets the grid and, for a valid user, starts a background Parse query whose callback fills
 * mPictureList and attaches the adapter. Each cell starts its own image load task, recorded in
 * mTaskMap by object id so that recycled cells and onStop can cancel it. A like tap is blocked
 * while mDialog is set, so only one favor change runs at a time.
 */
package jp.co.vellato.android.collon;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.collon.util.SetImageUrlTask;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

public class FragmentMypage extends Fragment {
    private GridView mGridView;
    private TextView mMessageView;
    private View mUploadButton;
    private View mLoginButton;
    private View mNoLoginMessage;

    /**
     * Replaced with a new list on each start; the adapter wraps this same list, not a copy of it.
     */
    private List<ParseObject> mPictureList = null;
    /**
     * Keyed by ParseObject object id. A cell's pictureView tag holds the same id, which links a
     * recycled view back to its pending task.
     */
    private HashMap<String, SetImageUrlTask> mTaskMap = new HashMap<String, SetImageUrlTask>();
    private GuiHelper mGuiHelper; // ユーティリティ
    /**
     * Set from the moment the progress dialog is shown until the save callback runs;
     * pressLikeButton ignores taps while it is set.
     */
    private Dialog mDialog = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d("onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_mypage, container, false);
        
        // The layout must give the grid the platform list id, or this lookup finds nothing.
        mGridView = (GridView)view.findViewById(android.R.id.list);
        mMessageView = (TextView)view.findViewById(R.id.message_info);
        mUploadButton = view.findViewById(R.id.btn_post);
        mLoginButton = view.findViewById(R.id.btn_login);
        mNoLoginMessage = view.findViewById(R.id.message_no_login);
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Logger.d("onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        mGuiHelper = new GuiHelper(getActivity());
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
        // Loads are cancelled on each stop; the next onStart rebuilds the grid, so its cells start
        // fresh tasks.
        cancelAllTasks();
    }


    /**
     * すべての画像取得タスクを中止する
     */
    public void cancelAllTasks(){
        for(String key : mTaskMap.keySet()){
            mTaskMap.get(key).cancel(true);
            Logger.d("Task Canseled. : " + key);
        }
    }
    
    /**  
     * viewの初期化  
     */ 
    private void initViews() {
        mPictureList = new ArrayList<ParseObject>();
        // Detaching the adapter removes the previous start's cells before the new query returns.
        mGridView.setAdapter(null);
        mLoginButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                ((ActivityGallery)getActivity()).showAccountActivity();
            }
        });
        // The login button listener is set in both branches. The upload button is only wired for a
        // valid user and is hidden otherwise; a valid user gets the messages of an earlier start
        // cleared.
        if(!ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())){
            mNoLoginMessage.setVisibility(View.VISIBLE);
            mMessageView.setText(R.string.message_no_login_my);
            mUploadButton.setVisibility(View.GONE);
        }else{
            mNoLoginMessage.setVisibility(View.GONE);
            mMessageView.setText("");
            mUploadButton.setVisibility(View.VISIBLE);
            // findInBackground returns at once and its callback runs later, so wiring the upload
            // button after this call still happens before any results arrive.
            getPictureList();
            mUploadButton.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    ((ActivityGallery)getActivity()).pressUploadImage();
                }
            });
        }
        
    }
    
    private void getPictureList(){
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("PictureImage");
        // Selects PictureImage rows whose author is the current user, fetches the author object
        // with each row through include, and sorts them newest first.
        query.whereExists("author");
        query.include("author");
        query.whereEqualTo("author", ParseUser.getCurrentUser());
        query.orderByDescending("createdAt");
        // Tries the network first and falls back to cached results if the network request fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> pictureList, ParseException e) {
                if (e == null) {
                    Logger.d("getTask succeed");
                    // An earlier start's query may have filled the list already.
                    mPictureList.clear();
                    for (ParseObject pictureImage : pictureList) {
                        mPictureList.add(pictureImage);
                    }
                    // The fragment may have been detached by the time the callback fires. The list
                    // is refilled anyway, but the UI is only touched while an activity is
                    // attached.
                    if(getActivity() != null){
                        Logger.d("PictureList Size : " + mPictureList.size());
                        // An empty result shows the start message, and the grid keeps the null
                        // adapter set in initViews.
                        if(mPictureList.size() == 0){
                            mMessageView.setVisibility(View.VISIBLE);
                            mMessageView.setText(R.string.message_start);
                        }else{
                            mGridView.setAdapter(new WebImageList(getActivity(), mPictureList));
                        }
                    }else{
                        Logger.d("getActivity() is null");
                    }
                } else {
                    Logger.d(e.getMessage());
                    e.printStackTrace();
                    // getString needs an attached host, so the toast is skipped once detached.
                    if(getActivity() != null){
                        mGuiHelper.raiseToast(getString(R.string.message_no_connection));
                    }
                }
            }
        });
    }
    
    private class WebImageList extends ArrayAdapter<ParseObject>{
        private LayoutInflater mInflater;
        
        public WebImageList(Context context, List<ParseObject> objects) {
            // Resource id 0 is passed because getView inflates its own cell layout.
            super(context, 0, objects);
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            // Every item is disabled, so the grid does not treat taps as item clicks; the picture
            // and like views inside each cell handle taps through their own listeners.
            return false;
        }
        
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 表示するParseObjectを取得
            final ParseObject pictureImage = getItem(position);
            // convertViewは使い回しされている可能性があるのでnullの時だけ新しく作る
            ViewHolder holder = null;
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.cell_mypage, null);
                holder = new ViewHolder();
                holder.imageViewLike = convertView.findViewById(R.id.imageView_like);
                holder.textViewLike = (TextView)convertView.findViewById(R.id.textView_like);
                holder.pictureView = (ImageView) convertView.findViewById(R.id.pictureView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
                // The tag holds the object id of the picture this cell showed last. Its load is
                // cancelled and removed so a late result cannot land here. For example, a cell
                // that showed A is reused for B, so A's task is stopped before B's starts.
                String pictureId = (String)holder.pictureView.getTag();
                if(mTaskMap.containsKey(pictureId)){
                    mTaskMap.get(pictureId).cancel(true);
                    mTaskMap.remove(pictureId);
                    Logger.d("Task Canseled.");
                }
            }
            // The cell is reset before rebinding so nothing from its previous picture stays
            // visible.
            holder.pictureView.setImageDrawable(null);
            holder.textViewLike.setVisibility(View.VISIBLE);
            holder.imageViewLike.setVisibility(View.VISIBLE);
            
            // FavorButton
            final ViewHolder finalHolder = holder;
            holder.imageViewLike.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    pressLikeButton(pictureImage, finalHolder.imageViewLike ,finalHolder.textViewLike);
                }
            });
            
            // Appending "" turns the favor value into text; a missing value shows as "null".
            holder.textViewLike.setText(pictureImage.get("favor") + "");
            if(CollonApplication.getMyFavors() != null){
                // The like icon is marked selected when the picture's object id is in the user's
                // favor map.
                boolean selected = CollonApplication.getMyFavors().containsKey(pictureImage.getObjectId());
                holder.imageViewLike.setSelected(selected);
            }
            holder.pictureView.setImageResource(R.drawable.ic_loading_navy);
            ((AnimationDrawable)holder.pictureView.getDrawable()).start();
            // The tag must hold this id so that the next recycle of the cell cancels the right
            // task.
            holder.pictureView.setTag(pictureImage.getObjectId());
            
            SetImageUrlTask task = new SetImageUrlTask(getActivity(), holder.pictureView, pictureImage.getObjectId());
            // The task is registered before it runs so that onStop and recycling can find it.
            mTaskMap.put(pictureImage.getObjectId(), task);
            task.execute(pictureImage);

            holder.pictureView.setOnClickListener(new OnClickListener(){
                @Override
                public void onClick(View v) {
                    ActivityGallery activity = (ActivityGallery)getActivity();
                    // In pick mode a tap hands the picture back to the activity; otherwise it
                    // opens the detail screen.
                    if(activity.getType() == SettingManager.GALLERY_PICK){
                        activity.pickImage(pictureImage);
                    }else{
                        activity.showDetail(pictureImage);
                    }
                }
            });
            return convertView;
        }
        
        private void pressLikeButton(final ParseObject pictureImage, final View btnLike, final TextView textLike){
            // Both strings are read now, while the fragment is attached, because the save callback
            // may run later.
            final String errorOther = getString(R.string.favor_failed);
            final String errorMax = getString(R.string.favor_max);
            
            Map<String, ParseObject> myFavorMaps = CollonApplication.getMyFavors();
            // Until the favor map is loaded, taps do nothing and no dialog appears.
            if(myFavorMaps == null){
                return;
            }
            
            if(mDialog != null){
                return;
            }
            // ダイアログの生成
            mDialog = mGuiHelper.createProgressDialog(getString(R.string.processing));
            // The dialog cannot be dismissed by the user, so no second tap can get in while the
            // save is running.
            mDialog.setCancelable(false);
            mDialog.show();
            
            // Toggles the like: a picture already in the map is removed, any other picture is
            // added.
            if(myFavorMaps.containsKey(pictureImage.getObjectId())){
                ParseUtilsEx.removeFavor(pictureImage, myFavorMaps, new SaveCallback(){
                    @Override
                    public void done(ParseException e) {
                        if(e == null){
                            btnLike.setSelected(false);
                            // The count is read again from pictureImage once the save finishes.
                            textLike.setText(pictureImage.get("favor") + "");
                        }else{
                            mGuiHelper.raiseToast(errorOther);
                        }
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    
                });
            }else{
                ParseUtilsEx.addFavor(pictureImage, ParseUser.getCurrentUser(), myFavorMaps, new SaveCallback(){
                    @Override
                    public void done(ParseException e) {
                        if(e == null){
                            btnLike.setSelected(true);
                            textLike.setText(pictureImage.get("favor") + "");
                        }else{
                            // The FAVOR_IS_MAX message tells a reached limit apart from other
                            // failures, so each gets its own toast.
                            if(e.getMessage().equals(ParseUtilsEx.FAVOR_IS_MAX)){
                                mGuiHelper.raiseToast(errorMax);
                            }else{
                                mGuiHelper.raiseToast(errorOther);
                            }
                        }
                        // The dialog is dismissed and cleared on both success and failure;
                        // otherwise every later tap would return early.
                        mDialog.dismiss();
                        mDialog = null;
                    }
                });
            }
        }
        
        /**
         * Caches the cell's subviews in its tag so a recycled cell skips the findViewById lookups.
         */
        private class ViewHolder {
            ImageView pictureView;
            TextView textViewLike;
            View imageViewLike;
        }
        
    }
}
