/*
 * Shows the settings layout and handles its back and language buttons. The language button logs an
 * analytics event and opens LanguageSelectionActivity; when that returns, a registered user's
 * profile is sent to the server with the language now chosen through LocaleManager, serialized
 * with Gson on a background task.
 */
package dalrotro.xtaxer.tp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.tp.network.cmds.ChangeProfileRequest;
import com.dranodor.core.tp.preferences.TPProfile;
import com.dranodor.core.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.util.Map;

import dalrotro.xtaxer.DranoDorApplication;
import dalrotro.xtaxer.R;
import dalrotro.xtaxer.ga.GA_Events;
import dalrotro.xtaxer.utils.LocaleManager;

public class SettingsActivity extends Activity {
	private final String TAG = SettingsActivity.class.getSimpleName();
	
	/**
	 * Request code that onActivityResult matches to the language picker's return.
	 */
	private static final int RQ_CODE_LANG = 4;
	
	@Override
	protected void attachBaseContext(Context base) {
		// Wraps the base context through LocaleManager.setLocale so this screen's resources follow
		// the locale it sets.
		super.attachBaseContext(LocaleManager.setLocale(base));
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.settings);
    }

    @Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		finish();
	}
	
	public void click_btnBack(View view){
		Log.d(TAG, "click_btnBack()");
		
		finish();
	}
	
	public void click_btnLanguage(View view){
		Log.d(TAG, "click_btnLanguage()");
		sendGoogleAnalyticsEvent(GA_Events.SET_LANG_CHANGE);
		startActivityForResult(new Intent(this, LanguageSelectionActivity.class), RQ_CODE_LANG);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			// Runs for every result code, including a cancelled selection, so the profile may be
			// sent with an unchanged language.
			case RQ_CODE_LANG:{
				// For unregistered users the language changes only locally; nothing is sent to the
				// server.
				if(TPProfile.isRegistered()){//logged-in
					ChangeProfileRequest chgProf = new ChangeProfileRequest();
					// Copies each cached TPProfile field so the request carries the whole current
					// profile along with the language.
					chgProf.Name = TPProfile.Name;            
					chgProf.Surname = TPProfile.Surname;          
					chgProf.Email = TPProfile.Email;           
					chgProf.FacebookToken = TPProfile.FacebookToken;
					// Reads the locale chosen through LocaleManager; this screen's own resources
					// still hold the one it was opened with.
					chgProf.Language = LocaleManager.getLocale(LocaleManager.setLocale(this).getResources()).getLanguage();
					new SendCmdTask().execute(chgProf);
				}
				break;
			}
		}
	}
    
    private void sendGoogleAnalyticsEvent(String action){
    	Log.d(TAG, String.format("sendGoogleAnalyticsEvent(%s)", action));
    	Tracker t = ((DranoDorApplication)getApplication()).getDefaultTracker();
    	t.setScreenName(SettingsActivity.class.getSimpleName());
    	Map<String, String> params = new HitBuilders.EventBuilder()
		    	.setCategory(GA_Events.ACTION_SETTINGS)
		    	.setAction(action)
		    	.build();
    	t.send(params);
    }
    
    /**
     * Serializes the command to JSON with Gson and sends it off the UI thread; no reply is handled
     * on this screen.
     */
    private class SendCmdTask extends AsyncTask<CtMessage, Void, Void> { 
		@Override
        protected Void doInBackground(CtMessage... msg){
			Gson gson = new Gson();
			String strCmd = gson.toJson(msg[0]);
			CommandHandler.sendCmd(strCmd);			
			return null;
		}
	}
}
