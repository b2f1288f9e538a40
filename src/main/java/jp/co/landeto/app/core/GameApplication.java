/*
 * Application entry point. It creates Core, which registers itself as the global instance, then
 * initialises the notification SDK with a callback bound to this application.
 */
package jp.co.landeto.app.core;

import android.app.Application;
import android.util.Log;

import com.unicon_ltd.konect.sdk.IKonectNotificationsCallback;
import com.unicon_ltd.konect.sdk.KonectNotificationsAPI;

import jp.co.landeto.majika.magical_crash.NotificationsCallback;

public class GameApplication extends Application {
	private Core core;
	
	public Core getCore() { return core; }
	
	@Override
	public void onCreate() {
		super.onCreate();


		// This must run before any code calls Core.getInstance or Util, since those read the
		// instance set by this constructor.
		core = new Core(this);
		
		//KONECT
		Log.w("------", "magical_crash "+"GameApplication::onCreate()");
	
		// Create our Callback
		IKonectNotificationsCallback callback = new NotificationsCallback( this );
		// Initialise and Setup Notifications
		KonectNotificationsAPI.initialize(this, callback);
		// Called after initialize, which receives the context and callback this setup needs.
		KonectNotificationsAPI.setupNotifications();
		
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();
	}
}
