package jp.co.vellato.android.collon;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Arrays;
import java.util.List;

import jp.co.vellato.android.collon.util.GetNewItems;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;

/**
 * タイトル画面（ランチャー）。各画面へのボタンを持ち、初期素材を自動ダウンロードする。
 */
public class ActivityTitle extends ActionBarActivity {

    /** ストアに出さない初期素材パック */
    private static final List<String> DEFAULT_PACKAGES = Arrays.asList("def", "frame", "bg");

    private SettingManager mSettingManager;
    private GuiHelper mGuiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);
        mSettingManager = SettingManager.getInstance(this);
        mGuiHelper = new GuiHelper(this);

        if (mSettingManager.isAutoDownload()) {
            downloadDefaultMaterials();
        }
    }

    /**
     * 初期素材パック（def / frame / bg）の Material_file 画像を取得する
     */
    private void downloadDefaultMaterials() {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Category");
        query.whereContainedIn("packageId", DEFAULT_PACKAGES);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> categories, ParseException e) {
                if (e != null) {
                    Logger.e(e.getMessage());
                    return;
                }
                if (isFinishing()) {
                    return;
                }
                for (ParseObject category : categories) {
                    new GetNewItems(category, ActivityTitle.this, mSettingManager, mGuiHelper)
                            .getForMaterialImage(false);
                }
            }
        });
    }
}
