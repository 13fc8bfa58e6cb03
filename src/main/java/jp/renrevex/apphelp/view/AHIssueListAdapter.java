/*
 * Shows each issue as a single truncated line of its message text. It reuses ArrayAdapter's row
 * creation and overrides only the text.
 */
package jp.renrevex.apphelp.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.renrevex.apphelp.database.IssueEntity;

/**
 * 問い合わせ一覧リストビューアダプター
 *
 */
class AHIssueListAdapter extends ArrayAdapter<IssueEntity > {

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param textViewResourceId リソースID
     * @param objects ユーザデータオブジェクト
     */
    public AHIssueListAdapter(final Context context,
                              final int textViewResourceId,
                              final List<IssueEntity > objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(final int position,
                        final View convertView,
                        final ViewGroup parent) {
        // ArrayAdapter builds or reuses the row from the layout given to the constructor and fills
        // it with toString(). The cast below needs that layout to be a bare TextView.
        View v = super.getView(position, convertView, parent);
        final TextView t = (TextView) v;
        // Replaces the toString() text with the message. Single line with an end ellipsis keeps
        // long messages to one row.
        t.setText(getItem(position).getMessage());
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setSingleLine(true);
        return v;
    }
}
