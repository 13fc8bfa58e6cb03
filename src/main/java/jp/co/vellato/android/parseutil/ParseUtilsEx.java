/*
 * Groups Parse class and key names with static helpers that read and change favorites and comments
 * and read a profile image. A user counts as registered only with a non-empty screenName. The
 * comment and favor helpers run their Parse calls on an AsyncTask worker thread. Each one creates
 * or deletes the Comment or Favor, adjusts a picture counter and saves the picture, then updates
 * the caller's list or map. The caught ParseException, or null, goes to the SaveCallback on the
 * main thread. The favorites map, keyed by picture object id, is shared by getMyFavors, addFavor
 * and removeFavor.
 */
package jp.co.vellato.android.parseutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.vellato.android.extension.Logger;

/**
 * ParseUtil
 * 
 * 
 */
public class ParseUtilsEx {

    /**
     * Key 一覧
     * 
     */
    public static class Consts {

        // Picture Image
        public static final String PICTURE_CLASS = "PictureImage";
        public static final String PICTURE_OBJECT_ID = "objectID";
        public static final String PICTURE_AUTHOR = "author";
        /** 画像 */
        public static final String PICTURE_IMAGE = "image";
        /** サムネイル画像 */
        public static final String PICTURE_THUMB = "thumbnail";
        /**
         * Counter key that addComment raises by one and removeComment lowers by one.
         */
        public static final String PICTURE_COMMENT = "commentCount";
        /**
         * Counter key raised by addFavor and lowered by removeFavor.
         */
        public static final String PICTURE_FAVOR = "favor";
        public static final String PICTURE_CREATEDAT = "createdAt";

        // info
        public static final String INFO_CLASS = "Information";
        public static final String INFO_CATEGORY = "category";
        public static final String INFO_TYPE = "type";
        public static final String INFO_DETAIL = "detail";
        public static final String INFO_ADDRESS = "address";
        public static final String INFO_IMAGE = "image";

        // Favor
        public static final String FAVOR_CLASS = "Favor";
        /**
         * Pointer to the user who made the favorite; getMyFavors filters on it.
         */
        public static final String FAVOR_USER = "user";
        /**
         * Pointer to the favored picture; its object id is the key of the favorites map.
         */
        public static final String FAVOR_PICTURE = "picture";
        /**
         * Holds the favored picture's author, copied from PICTURE_AUTHOR when the favorite is
         * made.
         */
        public static final String FAVOR_TARGET = "target";
        public static final String FAVOR_CREATEDAT = "createdAt";

        // Comment
        public static final String COMMENT_CLASS = "Comment";
        /**
         * A comment points to its picture under the key picture, the same key Favor uses.
         */
        public static final String COMMENT_POST = "picture";
        public static final String COMMENT_AUTHOR = "author";
        public static final String COMMENT_DETAIL = "detail";

        // Material_file
        public static final String MATERIAL_CLASS = "Material_file";
        public static final String MATERIAL_CATEGORY = "type_category";
        public static final String MATERIAL_TYPE = "type";
        public static final String MATERIAL_IMAGE = "image";
        public static final String MATERIAL_CREATEDAT = "createdAt";

        // Category
        public static final String CATEGORY_CLASS = "Category";
        public static final String CATEGORY_NAME_JP = "displayName_jp";
        public static final String CATEGORY_NAME_EN = "displayName_en";
        public static final String CATEGORY_DETAIL_EN = "detail_en";
        public static final String CATEGORY_DETAIL_JP = "detail_jp";
        public static final String CATEGORY_FILE = "materialZip";
        public static final String CATEGORY_FILE2 = "materialZip2";
        public static final String CATEGORY_FILE3 = "materialZip3";
        public static final String CATEGORY_SAMPLELIST = "sampleList";
        public static final String CATEGORY_IMAGE = "image";
        public static final String CATEGORY_THUMBNAIL = "thumb";
        public static final String CATEGORY_TYPE = "Type";
        public static final String CATEGORY_ID = "packageId";
        public static final String CATEGORY_GROUP = "group";
        public static final String CATEGORY_PRICE_TIER = "price_tier"; // 有料時
        public static final String CATEGORY_PRICE_DISCOUNT = "price_discount_tier";
        public static final String CATEGORY_PRIORITY = "priority"; // ソート順
        public static final String CATEGORY_NUM = "itemNum"; // 素材数
        public static final String CATEGORY_PACK_NUM = "packageNum"; // 利用数(メニュー時のみ)
        public static final String CATEGORY_SP_IMAGE = "specialImage";
        public static final String CATEGORY_SPECIAL = "isSpecialItem";
        public static final String CATEGORY_UPDATEDAT = "updatedAt";
        public static final String CATEGORY_CREATEDAT = "createdAt";
        public static final String CATEGORY_UPDATE = "itemUpdate";

        /** 日本のみ非表示 */
        public static final String HIDE_JAPAN = "hide_japan";
        /** 日本以外非表示 */
        public static final String HIDE_OTHER = "hide_other";
        public static final int PRICE_DISCOUNT_NONE = -1;

        /** ScreenName */
        public static final String USER_SCREEN_NAME = "screenName";
        /** ProfileImage */
        public static final String USER_PROFILE_IMAGE = "profileImage";

        // お問い合わせ
        public static final String REPORT_CLASS = "Report";
        public static final String REPORT_USER = "reporter";
        public static final String REPORT_DETAIL = "detail";
        public static final String REPORT_IMAGE = "image";
        public static final String REPORT_TYPE = "reportType";

        public static final String USER_REP_LIMIT = "reportLimit";
        public static final String USER_DEBUG = "debugUser";

        // Notice
        public static final String NOTICE_CLASS = "Notice";
        public static final String NOTICE_INFO_JP = "text_jp";
        public static final String NOTICE_INFO_EN = "text_en";
        public static final String NOTICE_INFO_TYPE = "info_type";
        public static final String NOTICE_CATEGORY = "info_category";
        public static final String NOTICE_ADDRESS = "info_address";
        public static final String NOTICE_IMAGE = "icon";
        public static final String NOTICE_IS_SHOW = "isShow";
        public static final String NOTICE_CREATEDAT = "createdAt";

        public static final String PUBLISH_ANDROID = "publish_android";
    }

    /** 最大お気に入り数 */
    public static final int MAX_FAVOR_COUNT = 1000;
    /** 最大コメント数 */
    public static final int MAX_COMMENT_COUNT = 200;
    /** お気に入り上限エラー */
    public static final String FAVOR_IS_MAX = "Favor is Max.";

    /**
     * ユーザー登録状況確認
     * 
     * @param user
     * @return
     */
    public static boolean isAvailableUser(ParseUser user) {
        // A null user, as when nobody is signed in, counts as not registered.
        if (user == null) {
            return false;
        }

        // has() covers a missing key; isEmpty also rejects a null or empty value stored under it.
        if (!user.has(Consts.USER_SCREEN_NAME) || TextUtils.isEmpty(user.getString(Consts.USER_SCREEN_NAME))) {
            Logger.d("isAvailableUser() screenName is null or empty");
            return false;
        }
        Logger.d("isAvailableUser() screenName is " + user.getString(Consts.USER_SCREEN_NAME));
        return true;

    }

    /**
     * 自分のFavorをParseから取得
     * 
     * @return
     * @throws ParseException
     */
    public static Map<String, ParseObject> getMyFavors() throws ParseException {

        // Without a registered user the result is an empty map, not null, so callers can read it
        // without a null check.
        if (!isAvailableUser(ParseUser.getCurrentUser())) {
            Logger.w("Not Logined");
            return new HashMap<String, ParseObject>();
        }
        Map<String, ParseObject> result = new HashMap<String, ParseObject>();

        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>(Consts.FAVOR_CLASS);
        query.whereEqualTo(Consts.FAVOR_USER, ParseUser.getCurrentUser());
        // Including picture brings each favored picture's data with its Favor in the same query.
        query.include(Consts.FAVOR_PICTURE);
        // Returns at most 1000 Favor rows, the same bound addFavor checks against the map size.
        query.setLimit(ParseUtilsEx.MAX_FAVOR_COUNT);
        // find() blocks until the server answers and throws to the caller; FetchMyFavorsAsyncTask
        // calls this from a loader background thread.
        for (ParseObject favor : query.find()) {
            ParseObject picture = favor.getParseObject(Consts.FAVOR_PICTURE);
            // Favors with no picture pointer are skipped. If two Favors point at one picture, the
            // later one in the results replaces the earlier one.
            if (picture != null) {
                result.put(picture.getObjectId(), favor);
            }
        }
        return result;
    }

    /**
     * コメントの追加
     * 
     * @param pictureImage
     * @param commentList
     * @param text
     * @param callback
     */
    public static void addComment(final ParseObject pictureImage, final List<ParseObject> commentList,
            final String text, final SaveCallback callback) {

        // The steps run in order on the worker thread: save the comment, raise commentCount and
        // save the picture, then add the comment to the list. A failure in either save skips every
        // later step.
        new AsyncTask<Void, Void, ParseException>() {
            @Override
            protected ParseException doInBackground(Void... params) {
                ParseException pExp = null;
                try {
                    ParseObject commentObj = new ParseObject(ParseUtilsEx.Consts.COMMENT_CLASS);
                    commentObj.put(ParseUtilsEx.Consts.COMMENT_AUTHOR, ParseUser.getCurrentUser());
                    commentObj.put(ParseUtilsEx.Consts.COMMENT_POST, pictureImage);
                    commentObj.put(ParseUtilsEx.Consts.COMMENT_DETAIL, text);
                    commentObj.save();

                    pictureImage.increment(ParseUtilsEx.Consts.PICTURE_COMMENT);
                    pictureImage.save();

                    // Index 0 puts the newest comment first in the caller's list. This runs on the
                    // worker thread, not on the main one.
                    commentList.add(0, commentObj);

                } catch (ParseException e) {
                    pExp = e;
                }
                return pExp;
            }

            @Override
            protected void onPostExecute(ParseException result) {
                // result is null on success and the caught ParseException otherwise; with a null
                // callback the result is dropped.
                if (callback != null) {
                    callback.done(result);
                }
            };

        }.execute();
    }

    /**
     * コメントの削除
     * 
     * @param pictureImage
     * @param deleteComment
     * @param callback
     */
    public static void removeComment(final ParseObject pictureImage, final ParseObject deleteComment,
            final SaveCallback callback) {
        // Deletes the comment, then lowers commentCount by one and saves the picture. The caller's
        // comment list is not changed here.
        new AsyncTask<Void, Void, ParseException>() {
            @Override
            protected ParseException doInBackground(Void... params) {
                ParseException pExp = null;
                try {
                    deleteComment.delete();

                    pictureImage.increment(ParseUtilsEx.Consts.PICTURE_COMMENT, -1);
                    pictureImage.save();
                } catch (ParseException e) {
                    pExp = e;
                }
                return pExp;
            }

            @Override
            protected void onPostExecute(ParseException result) {
                if (callback != null) {
                    callback.done(result);
                }
            };

        }.execute();
    }

    /**
     * お気に入りの追加
     * 
     * @param pictureImage
     * @param me
     * @param myFavors
     * @param callback
     */
    public static void addFavor(final ParseObject pictureImage, final ParseUser me,
            final Map<String, ParseObject> myFavors, final SaveCallback callback) {

        // Refuses once the map already holds MAX_FAVOR_COUNT entries, reporting OTHER_CAUSE with
        // FAVOR_IS_MAX instead of throwing. Example: with 1000 entries, 1000 >= 1000, so no Favor
        // is made and the callback gets that exception. With 999 entries the Favor is saved and
        // the map grows to 1000.
        new AsyncTask<Void, Void, ParseException>() {
            @Override
            protected ParseException doInBackground(Void... params) {
                ParseException pExp = null;
                // counted becomes true only after the local favor counter was raised, so the catch
                // knows whether to lower it again.
                boolean counted = false;

                try {
                    if (myFavors.size() >= ParseUtilsEx.MAX_FAVOR_COUNT) {
                        pExp = new ParseException(ParseException.OTHER_CAUSE, ParseUtilsEx.FAVOR_IS_MAX);

                    } else {
                        ParseObject favorObj = new ParseObject(ParseUtilsEx.Consts.FAVOR_CLASS);
                        favorObj = new ParseObject(ParseUtilsEx.Consts.FAVOR_CLASS);
                        favorObj.put(ParseUtilsEx.Consts.FAVOR_USER, ParseUser.getCurrentUser());
                        favorObj.put(ParseUtilsEx.Consts.FAVOR_PICTURE, pictureImage);
                        // target stores the picture's author pointer, or null when the picture has
                        // none.
                        favorObj.put(ParseUtilsEx.Consts.FAVOR_TARGET,
                                pictureImage.getParseObject(ParseUtilsEx.Consts.PICTURE_AUTHOR));
                        favorObj.save();

                        pictureImage.increment(ParseUtilsEx.Consts.PICTURE_FAVOR);
                        counted = true;
                        pictureImage.save();

                        // The map is updated only after both saves succeed, keyed by picture
                        // object id as in getMyFavors.
                        myFavors.put(pictureImage.getObjectId(), favorObj);
                    }

                } catch (ParseException e) {
                    pExp = e;

                    // Only a counted favor is undone; a failed Favor save left the counter as is.
                    if (counted) {
                        // The decrement changes only the local picture object; nothing here saves
                        // it.
                        pictureImage.increment(ParseUtilsEx.Consts.PICTURE_FAVOR, -1);
                    }
                }
                return pExp;
            }

            @Override
            protected void onPostExecute(ParseException result) {
                if (callback != null) {
                    callback.done(result);
                }
            };

        }.execute();
    }

    /**
     * お気に入りの削除
     * 
     * @param pictureImage
     * @param myFavors
     * @param callback
     */
    public static void removeFavor(final ParseObject pictureImage, final Map<String, ParseObject> myFavors,
            final SaveCallback callback) {

        new AsyncTask<Void, Void, ParseException>() {
            @Override
            protected ParseException doInBackground(Void... params) {
                ParseException pExp = null;
                boolean counted = false;
                try {
                    // The picture must already be in the map, since the looked-up Favor is used
                    // directly.
                    ParseObject favorObj = myFavors.get(pictureImage.getObjectId());
                    favorObj.delete();

                    pictureImage.increment(ParseUtilsEx.Consts.PICTURE_FAVOR, -1);
                    counted = true;
                    pictureImage.save();

                    // The entry is removed only after the delete and the save both succeed, so
                    // after a failure the map still holds the Favor.
                    myFavors.remove(pictureImage.getObjectId());
                } catch (ParseException e) {
                    pExp = e;

                    // Only a counted removal is undone; a failed delete left the counter as is.
                    if (counted) {
                        // Restores the local counter only; as in addFavor, this change is not
                        // saved.
                        pictureImage.increment(ParseUtilsEx.Consts.PICTURE_FAVOR);
                    }
                }
                return pExp;
            }

            @Override
            protected void onPostExecute(ParseException result) {
                if (callback != null) {
                    callback.done(result);
                }
            };

        }.execute();
    }

    /**
     * プロフィール画像を返す
     * 
     * @param user
     */
    public static final Bitmap getMyProfileImage(ParseUser user) throws ParseException {
        // A missing profileImage field gives a null ParseFile and so a null bitmap.
        ParseFile profileImage = user.getParseFile(Consts.USER_PROFILE_IMAGE);
        // getData() blocks until the bytes are available and passes a ParseException on to the
        // caller.
        byte[] data = profileImage != null ? profileImage.getData() : null;
        Bitmap myProfileImage = null;
        if (data != null) {
            // Stays null when there is no image, no data or BitmapFactory cannot decode the bytes.
            myProfileImage = BitmapFactory.decodeByteArray(data, 0, data.length);
        }

        return myProfileImage;
    }
}
