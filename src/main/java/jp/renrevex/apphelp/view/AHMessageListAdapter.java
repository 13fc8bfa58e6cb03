/*
 * Renders messages as chat rows. Each row inflates the admin or the user layout according to the
 * entity's user type, then fills in the message text and send date. Rows are display-only.
 */
package jp.renrevex.apphelp.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.renrevex.apphelp.database.MessageEntity;
import jp.renrevex.apphelp.util.AHResourceUtils;

/**
 * メッセージリストアダプター
 *
 */
class AHMessageListAdapter extends ArrayAdapter<MessageEntity> {

    /** レイアウトインフレータ */
    private LayoutInflater mLayoutInflater;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param resource リソースID
     * @param data データリスト
     */
    public AHMessageListAdapter(Context context,
                                int resource,
                                List<MessageEntity> data) {
        super(context, resource, data);
        // The inflater is fetched once here and reused for every row.
        mLayoutInflater = (LayoutInflater)context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEnabled(final int position) {
    	// Every row reports itself disabled, so no row can be clicked or selected.
    	return false;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        final MessageEntity item = getItem(position);
        View v;
        TextView text;
        TextView time;

        // 利用者種別 1: 管理者
        if (MessageEntity.MESSAGE_USER_TYPE_ADMIN == item.getUserType()) {
            // A new row is inflated on every call and convertView is never reused. Passing null as
            // the parent means the root's layout parameters from the row XML are not applied.
            v = mLayoutInflater.inflate(
                AHResourceUtils.getResourceIdForAhMessagesListItemAdmin(getContext()), null);

            text = (TextView) v.findViewById(
                    AHResourceUtils.getResourceIdForAhMessagesListItemAdminText(getContext()));
            time = (TextView) v.findViewById(
                    AHResourceUtils.getResourceIdForAhMessagesListItemAdminTime(getContext()));
        } else {
            // Any user type other than the admin constant gets the user layout.
            v = mLayoutInflater.inflate(
                AHResourceUtils.getResourceIdForAhMessagesListItemUser(getContext()), null);

            text = (TextView) v.findViewById(
                    AHResourceUtils.getResourceIdForAhMessagesListItemUserText(getContext()));
            time = (TextView) v.findViewById(
                    AHResourceUtils.getResourceIdForAhMessagesListItemUserTime(getContext()));
        }

        // text and time come from the row inflated above, so each row sets its own views.
        text.setText(item.getMessage());
        time.setText(item.getSendDate());

        return v;
    }
}
