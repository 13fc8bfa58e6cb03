/*
 * Runs the launcher screen: onCreate routes all five buttons to onClick, which opens one screen
 * per button. It then starts two independent background Parse queries, and either may answer
 * first. One fills the information banner. The other runs only when auto download is on and hands
 * each default material category to GetNewItems. Both callbacks just log a ParseException and
 * stop. mSettingManager and mGuiHelper are set in onCreate before either query starts, so the
 * callbacks can use them.
 */
package jp.co.vellato.android.collon;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Arrays;
import java.util.List;

import jp.co.vellato.android.collon.util.GetNewItems;
import jp.co.vellato.android.extension.GuiHelper;
import jp.co.vellato.android.extension.Logger;
import jp.renrevex.apphelp.AppHelp;

/**
 * タイトル画面（ランチャー）。各画面へのボタンを持ち、初期素材を自動ダウンロードする。
 */
public class ActivityTitle extends ActionBarActivity implements View.OnClickListener {

    /** ストアに出さない初期素材パック */
    private static final List<String> DEFAULT_PACKAGES = Arrays.asList("def", "frame", "bg");

    /**
     * Shared settings instance, read for the auto-download switch and passed on to every
     * GetNewItems.
     */
    private SettingManager mSettingManager;
    private GuiHelper mGuiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_title);
        mSettingManager = SettingManager.getInstance(this);
        mGuiHelper = new GuiHelper(this);

        findViewById(R.id.btn_deco).setOnClickListener(this);
        findViewById(R.id.btn_gallery).setOnClickListener(this);
        findViewById(R.id.btn_saved).setOnClickListener(this);
        findViewById(R.id.btn_store).setOnClickListener(this);
        findViewById(R.id.btn_setting).setOnClickListener(this);

        // Installs AppHelp for this activity with the sender id and app key kept in string
        // resources.
        new AppHelp(getApplicationContext()).install(this,
                getString(R.string.apphelp_sender_id), getString(R.string.apphelp_app_key));

        showInformation();
        // Default materials are fetched only while the auto-download setting is on; the banner
        // query runs on every creation.
        if (mSettingManager.isAutoDownload()) {
            downloadDefaultMaterials();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each id picks one target screen; the default branch also catches btn_setting, so any
        // other view registered here would open the settings screen as well.
        switch (v.getId()) {
        case R.id.btn_deco:
            intent = new Intent(this, ActivityDeco.class);
            break;
        case R.id.btn_gallery:
            intent = new Intent(this, ActivityGallery.class);
            // Both gallery screens read the "gallery_type" extra to choose what to list.
            intent.putExtra("gallery_type", SettingManager.GALLERY_PUBLIC);
            break;
        case R.id.btn_saved:
            intent = new Intent(this, ActivityLocalGallery.class);
            intent.putExtra("gallery_type", 1);
            break;
        case R.id.btn_store:
            intent = new Intent(this, ActivityStore.class);
            break;
        default:
            intent = new Intent(this, ActivitySetting.class);
            break;
        }
        startActivity(intent);
    }

    /**
     * 最新のお知らせをバナーに表示する
     */
    private void showInformation() {
        // The fragment is looked up before the query starts, so the callback writes into the
        // banner of this layout.
        final FragmentInformation fragment = (FragmentInformation) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_information);
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Information");
        // include brings the pointed-to Category along with the row, so the fragment can read it
        // without a second query; newest-first order plus getFirst yields only the latest row.
        query.include("category");
        query.orderByDescending("createdAt");
        // NETWORK_ELSE_CACHE asks the server first and falls back to the last cached answer when
        // the network fails.
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject info, ParseException e) {
                // On failure the banner is left as it was and the error is only logged.
                if (e != null) {
                    Logger.e(e.getMessage());
                    return;
                }
                fragment.setParseData(info);
            }
        });
    }

    /**
     * 初期素材パック（def / frame / bg）の Material_file 画像を取得する
     */
    private void downloadDefaultMaterials() {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Category");
        // Matches every Category whose packageId is one of the default packs.
        query.whereContainedIn("packageId", DEFAULT_PACKAGES);
        query.setCachePolicy(ParseQuery.CachePolicy.NETWORK_ELSE_CACHE);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> categories, ParseException e) {
                if (e != null) {
                    Logger.e(e.getMessage());
                    return;
                }
                // The query may answer after the user has left this screen; no download is started
                // for a finishing activity.
                if (isFinishing()) {
                    return;
                }
                // Every matching category gets its own GetNewItems built from this activity, the
                // settings and the GUI helper; an empty list starts nothing.
                for (ParseObject category : categories) {
                    new GetNewItems(category, ActivityTitle.this, mSettingManager, mGuiHelper)
                            .getForMaterialImage(false);
                }
            }
        });
    }
}
