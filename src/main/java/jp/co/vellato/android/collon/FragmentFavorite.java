/*
 * Shows the signed-in user's favorited pictures in a grid and lets the user toggle a favorite or
 * open a picture. Every onStart resets the views and runs an asynchronous Parse query on the Favor
 * class. Its callback collects the linked picture objects into mPictureList and installs a
 * WebImageList adapter over that list. Each cell loads its image in the background, takes its star
 * state from the application-wide favorites map, and sends picture taps to picking or to a detail
 * view depending on the gallery type. mDialog is shared by all cells, so only one favorite change
 * runs at a time.
 */
package jp.co.vellato.android.collon;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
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
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.collon.util.SetImageUrlTask;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.co.vellato.android.parseutil.ParseUtilsEx;

public class FragmentFavorite extends Fragment {

	private GuiHelper mGuiHelper;

	/**
	 * Pictures backing the grid adapter; replaced on each start and filled by the query callback.
	 */
	private List<ParseObject> mPictureList = null;

	private GridView mGridView;

	private View mLoginButton;

	private TextView mMessageView;
	private View mNoLoginMessage;

	/**
	 * Progress dialog of the favorite change in flight; while non-null, further star presses are
	 * ignored until a callback resets it.
	 */
	private Dialog mDialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.d("onCreateView");
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_mypage, container, false);

		mGridView = (GridView) view.findViewById(android.R.id.list);
		mMessageView = (TextView) view.findViewById(R.id.message_info);
		mLoginButton = view.findViewById(R.id.btn_login);
		mNoLoginMessage = view.findViewById(R.id.message_no_login);

		// The shared my-page layout carries a post button that this screen hides.
		view.findViewById(R.id.btn_post).setVisibility(View.GONE);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.d("onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		// Built here because it takes the attached activity; the query and save callbacks use it
		// for progress dialogs and toasts.
		mGuiHelper = new GuiHelper(getActivity());
	}

	@Override
	public void onStart() {
		Logger.d("onStart");
		super.onStart();
		// Running initViews on every start refetches the favorites each time the fragment becomes
		// visible.
		initViews();
	}

	@Override
	public void onStop() {
		Logger.d("onStop");
		super.onStop();
	}

	private void initViews() {
		// A fresh list keeps a refetch from appending to earlier results. The grid stays empty
		// until the query returns, and the messages of an earlier start are cleared.
		mPictureList = new ArrayList<ParseObject>();
		mGridView.setAdapter(null);
		mNoLoginMessage.setVisibility(View.GONE);
		mLoginButton.setVisibility(View.VISIBLE);
		mMessageView.setText("");
		// The cast requires this fragment to be hosted by an ActivityGallery.
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((ActivityGallery) getActivity()).showAccountActivity();
			}
		});
		getPictureList();
	}

	/**
	 * お気に入りの画像の収集
	 */
	private void getPictureList() {
		// Without an available user no query runs; the not-logged-in message shows and the login
		// button stays visible from initViews.
		if (ParseUtilsEx.isAvailableUser(ParseUser.getCurrentUser())) {
			// お気に入りデータ取得（非同期）
			final ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(
					"Favor");
			// Only the current user's favorites, with each favorite's picture and that picture's
			// author fetched in the same request.
			query.whereEqualTo("user", ParseUser.getCurrentUser());
			query.include("picture");
			query.include("picture.author");
			// Capped at the app's maximum favorite count, newest first; the network is tried first
			// and the local cache is used if it fails.
			query.setLimit(ParseUtilsEx.MAX_FAVOR_COUNT);
			query.orderByDescending("createdAt");
			query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
			query.findInBackground(new FindCallback<ParseObject>() {
				public void done(List<ParseObject> list, ParseException err) {
					if (err == null) {
						// An earlier start's query may have filled the list already.
						mPictureList.clear();
						// For example, three favorites whose second picture was deleted yield two
						// grid entries and one background delete.
						for (ParseObject favor : list) {
							ParseObject picture = favor
									.getParseObject("picture");
							if (picture != null) {
								mPictureList.add(picture);
							} else {
								// 画像オブジェクトが削除済みの場合、お気に入りは削除
								favor.deleteInBackground();
							}
						}
						Logger.d("PictureList Size : " + mPictureList.size());
						// The callback can arrive after the fragment has been detached, when there
						// is no activity to build the adapter or read resources with.
						if (getActivity() != null) {
							// Search完了したら、Viewを更新
							if (mPictureList.size() == 0) {
								// An empty result reuses the no-login message area for the
								// no-favorites text and hides the login button, since the user is
								// signed in.
								mNoLoginMessage.setVisibility(View.VISIBLE);
								mLoginButton.setVisibility(View.GONE);
								mMessageView
										.setText(R.string.message_no_favorite);
							}
							// The adapter wraps mPictureList directly, so the grid shows exactly
							// what this callback collected.
							mGridView.setAdapter(new WebImageList(
									getActivity(), mPictureList));
						} else {
							Logger.d("getActivity() is null");
						}
					} else {
						// エラー
						Logger.d(err.getMessage());
						err.printStackTrace();
						// The toast needs getString, which needs an attached activity.
						if (getActivity() != null) {
							mGuiHelper
									.raiseToast(getString(R.string.message_no_connection));
						}
					}
				}
			});
		} else {
			mNoLoginMessage.setVisibility(View.VISIBLE);
			mMessageView.setText(R.string.message_no_login_fav);
		}
	}

	/**
	 * グリッドビューのコンテンツ
	 *
	 */
	private class WebImageList extends ArrayAdapter<ParseObject> {

		private LayoutInflater mInflater;

		public WebImageList(final Context context, List<ParseObject> objects) {
			super(context, 0, objects);
			this.mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * With every item disabled, the grid treats no cell as a selectable row; taps are handled
		 * by the listeners on the star and picture inside each cell.
		 */
		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		/**
		 * Rebinds every value and listener on each call, because a recycled view still carries the
		 * previous position's picture and handlers.
		 */
		public View getView(final int position, View view, ViewGroup parent) {
			final ParseObject pictureImage = getItem(position);
			final ViewHolder holder;
			// New cells cache their child views in a ViewHolder stored as the tag, so recycled
			// cells skip the lookups.
			if (view == null) {
				view = this.mInflater.inflate(R.layout.cell_mypage, null);
				holder = new ViewHolder();
				holder.imageViewLike = view.findViewById(R.id.imageView_like);
				holder.textViewLike = (TextView) view
						.findViewById(R.id.textView_like);
				holder.pictureView = (ImageView) view
						.findViewById(R.id.pictureView);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.pictureView.setImageDrawable(null);
			holder.textViewLike.setVisibility(View.VISIBLE);
			holder.imageViewLike.setVisibility(View.VISIBLE);
			// ☆ボタンを押す処理
			holder.imageViewLike.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					pressLikeButton(pictureImage, holder.imageViewLike,
							holder.textViewLike);
				}
			});
			// Concatenating with an empty string turns the count into text; a missing favor field
			// shows as the word null.
			holder.textViewLike.setText(pictureImage.get("favor") + "");
			// The favorites map is keyed by picture object id; the star's selected state is only
			// set once that map exists.
			if (CollonApplication.getMyFavors() != null) {
				boolean isFavor = CollonApplication.getMyFavors().containsKey(
						pictureImage.getObjectId());
				holder.imageViewLike.setSelected(isFavor);
			}
			// 読込中アニメーションを表示し、画像を非同期取得
			holder.pictureView.setImageResource(R.drawable.ic_loading);
			((AnimationDrawable) holder.pictureView.getDrawable()).start();
			// The view is tagged with the same object id that is handed to the loading task.
			holder.pictureView.setTag(pictureImage.getObjectId());
			SetImageUrlTask task = new SetImageUrlTask(getActivity(),
					holder.pictureView, pictureImage.getObjectId());
			task.execute(pictureImage);
			holder.pictureView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// In pick mode a tap returns the picture to the gallery activity; in any other
					// mode it opens the picture's detail view.
					ActivityGallery activity = (ActivityGallery) getActivity();
					if (activity.getType() == SettingManager.GALLERY_PICK) {
						activity.pickImage(pictureImage);
					} else {
						activity.showDetail(pictureImage);
					}
				}
			});
			return view;
		}

		/**
		 * Toggles one picture's favorite: a picture already in the favorites map is removed, any
		 * other is added, and the callback updates the star and count on success or shows a toast
		 * on failure.
		 */
		private void pressLikeButton(final ParseObject pictureImage,
				final View btnLike, final TextView textLike) {
			// Strings are resolved before the asynchronous call so the callbacks need not call
			// getString.
			final String errorOther = getString(R.string.favor_failed);
			final String errorMax = getString(R.string.favor_max);
			Map<String, ParseObject> myFavors = CollonApplication
					.getMyFavors();
			// Without the favorites map, whether the picture is already a favorite cannot be
			// decided, so the press is ignored.
			if (myFavors == null) {
				return;
			}
			// A dialog still present means another change is in flight; this press is dropped, not
			// queued.
			if (mDialog != null) {
				return;
			}
			mDialog = mGuiHelper
					.createProgressDialog(getString(R.string.processing));
			// Non-cancelable, so the dialog and the lock it provides last until a callback
			// dismisses it and clears mDialog.
			mDialog.setCancelable(false);
			mDialog.show();
			if (myFavors.containsKey(pictureImage.getObjectId())) {
				// すでにお気に入り（削除処理）
				ParseUtilsEx.removeFavor(pictureImage, myFavors,
						new SaveCallback() {
							public void done(ParseException err) {
								if (err == null) {
									btnLike.setSelected(false);
									// The count is re-read from the picture object after the
									// removal finishes.
									textLike.setText(pictureImage.get("favor")
											+ "");
								} else {
									mGuiHelper.raiseToast(errorOther);
								}
								mDialog.dismiss();
								mDialog = null;
							}
						});
			} else {
				// お気に入り追加
				ParseUtilsEx.addFavor(pictureImage, ParseUser.getCurrentUser(),
						myFavors, new SaveCallback() {
							public void done(ParseException err) {
								if (err == null) {
									btnLike.setSelected(true);
									textLike.setText(pictureImage.get("favor")
											+ "");
								} else {
									// A failure whose message equals the max-favorites marker gets
									// its own toast; any other error gets the general one.
									if (err.getMessage().equals(
											ParseUtilsEx.FAVOR_IS_MAX)) {
										mGuiHelper.raiseToast(errorMax);
									} else {
										mGuiHelper.raiseToast(errorOther);
									}
								}
								mDialog.dismiss();
								mDialog = null;
							}
						});
			}

		}

		private class ViewHolder {
			View imageViewLike; // likeされた時にupされる
			TextView textViewLike;
			ImageView pictureView;
		}
	}
}
