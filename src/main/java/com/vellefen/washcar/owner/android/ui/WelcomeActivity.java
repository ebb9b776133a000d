/*
 * Shows a splash screen for two seconds and, if a stored account has not expired, starts a login
 * for it. Then it moves to MainSwitchActivity. runHandler waits for that login by rescheduling
 * itself, and it shares testCount and handler with onCreate and onDestroy.
 */
package com.vellefen.washcar.owner.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;

import com.vellefen.washcar.owner.android.AppContext;
import com.vellefen.washcar.owner.android.BaseActivity;
import com.vellefen.washcar.owner.android.R;
import com.vellefen.washcar.owner.android.service.LoginService;
import com.testin.agent.TestinAgent;

public class WelcomeActivity extends BaseActivity {
    LoginService loginSvc;
    int testCount = 0;
    Handler handler = new Handler();
    AppContext app = null;
    
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TestinAgent.init(this, "YOUR_TESTIN_APP_KEY");
        setContentView(R.layout.activity_welcome);
		app = (AppContext) getApplication();
        if(app.getAccount() != null) {
			// getExpireIn is compared with the current time in milliseconds. An expired account is
			// cleared, so no login starts.
			if(app.getAccount().getExpireIn() >= System.currentTimeMillis()) {
		        loginSvc = new LoginService(app);
		        loginSvc.LoginForUserId(app.getAccount().getUserId().toString(), 
		        		app.getAccount().getToken());
			} else {
				app.clearAccount();
			}
        }
        handler.postDelayed(runHandler, 2000);
    }

    /**
     * Field initializers run before onCreate, so runHandler is already set when onCreate posts it.
     */
    Runnable runHandler = new Runnable() {
		@Override
		public void run() {
			// A first registration skips the wait for the login.
			if(app.isFirstRegister()) {
				Intent intent = new Intent(WelcomeActivity.this, MainSwitchActivity.class);
				startActivity(intent);
				WelcomeActivity.this.finish();
			} else {
				// wait for the login to finish, retrying a few times before moving on
				if (!app.isLogined() && testCount <= 2) {
					testCount++;
					handler.postDelayed(runHandler, 2000);
				} else {
					Intent intent = new Intent(WelcomeActivity.this, MainSwitchActivity.class);
					startActivity(intent);
					WelcomeActivity.this.finish();
				}
			}
		}
    };
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Removes any pending run so that a closed splash screen does not open MainSwitchActivity.
        handler.removeCallbacks(runHandler);
        super.onDestroy();
    }
}
