/*
 * Builds the settings screen: one button for each entry in the setting_menu string array, each
 * carrying its array index as its view id, plus the app's version name. A single shared click
 * listener switches on that id to open a browser page, a mail composer, a policy or license dialog
 * from DialogCustom, or the AppHelp screen. onCreate must create mAppHelp and the action bar
 * before the content view is set, and call initViews after it.
 */
package jp.co.vellato.android.collon;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.renrevex.apphelp.AppHelp;

public class ActivitySetting extends ActionBarActivity{
	/**
	 * Created in onCreate from the application context before any button can be clicked. The
	 * index-4 menu button is its only user here.
	 */
	private AppHelp mAppHelp;
	
	private void initViews(){
		//設定メニューのボタンを並べる
		String[] settingMenu = getResources().getStringArray(R.array.setting_menu);
		LinearLayout layout = (LinearLayout)findViewById(R.id.scrollContaintsLayout);
		
		// Each row is inflated on its own and its button id is overwritten with f, so the ids run
		// from 0 to n-1 and must line up with the cases in mSettingButtonClickListener. Reordering
		// the string array changes which action each label triggers.
		for(int f=0; f<settingMenu.length; f++){
			View v = getLayoutInflater().inflate(R.layout.cell_setting, null);
			Button button = (Button)v.findViewById(R.id.button_setting);

			//メニューの番号をidとして使う
			button.setId(f);
			button.setText(settingMenu[f]);
			button.setOnClickListener(mSettingButtonClickListener);
			layout.addView(v);
		}			
		
		// バージョン情報の設定
        try {
            // Flag 0 is enough because only versionName is read. If the lookup throws, the version
            // text is left as the layout has it.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            ((TextView)findViewById(R.id.versionText)).setText("Version " + versionName);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
	    
	}
	
	/**
	 * Shared by every menu button. It depends only on the view id set in initViews, not on the
	 * button text.
	 */
	OnClickListener mSettingButtonClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v){
			// Positions 0..5 map to the Facebook page, the Twitter page, the support mail, the
			// policy dialog, the help desk and the license page. Any further menu entries do nothing.
			switch(v.getId()){
			
				case 0:
					callBrowser("https://www.facebook.com/examplepage/");
					break;		
				case 1:
					callBrowser("https://twitter.com/exampleaccount/");
					break;
				
				case 2:
				callMailer();
					break;
					
				case 3:
					DialogCustom.showPolicyDialog(ActivitySetting.this);
					break;				
				case 4:
					mAppHelp.showAppHelp(ActivitySetting.this);
					break;
				case 5:
					DialogCustom.showLicenseDialog(ActivitySetting.this);
					break;
				default:
					break;
			}
		}
	};
	
	/**
	 * ACTION_SENDTO with a mailto Uri keeps the receivers to mail apps. The subject and body are
	 * filled in beforehand, and the chooser, which has a null title, lets the user pick the mail
	 * app each time.
	 */
	private void callMailer(){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SENDTO);
        intent.setType("text/plain");
        intent.setData(Uri.parse("mailto:support@mail.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "[Support]Collon");
        intent.putExtra(Intent.EXTRA_TEXT, "タイトルはそのままでお送りください。");
        startActivity(Intent.createChooser(intent, null));
    }

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// AppHelp is built with the application context, while showAppHelp later receives the
		// activity itself.
		mAppHelp = new AppHelp(getApplicationContext());
        // initActionBar requests a window feature, which must happen before setContentView.
        // initViews comes after it because it looks up views in the inflated layout.
        initActionBar();
		setContentView(R.layout.activity_setting);

        initViews();
    }

	@Override
	protected void onStart(){
		super.onStart();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}	

    /**
     * カスタムアクションバーの定義
     */

    private void initActionBar() {

        //アクションバーを有効化
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_action_bar));
        actionBar.setDisplayHomeAsUpEnabled(false);//左矢印
        actionBar.setHomeButtonEnabled(false);//左矢印
        actionBar.setIcon(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
        View actionBarView = getLayoutInflater().inflate(R.layout.actionbar_custom, null);

            //カスタムアクションバーのタイトル，および，左ボタン
            actionBarView.findViewById(R.id.action_bar_back).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the saved-image screen, the back button here closes the settings at
                    // once, without a confirmation dialog.
                    finish();
                }
            });
            ((TextView)actionBarView.findViewById(R.id.action_title_text)).setText(R.string.title_setting);
            actionBar.setCustomView(actionBarView);
            actionBar.setDisplayShowCustomEnabled(true);
    }
    /**
     * Opens the given URL with ACTION_VIEW. If no app handles the URL, startActivity throws
     * ActivityNotFoundException.
     */
    private void callBrowser(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }
	/**
	 * Starts the account screen on top of the settings without finishing them.
	 */
	public void showAccountActivity(){
        Intent intent = new Intent(this, ActivityAccount.class);
        this.startActivity(intent);
    }
}
