/*
 * Holds the Application and tracks which Context is currently in front. The constructor registers
 * the new object as the process-wide instance, so the most recently constructed manager is the one
 * returned by getInstance.
 */
package jp.co.landeto.app.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class CoreManager <T extends Application > {
	private static CoreManager<?> sInstance = null;
	private T		 application;
	private Context frontContext;
	private Context frontActivity;
	private int lockCount;
	
	@SuppressWarnings("unchecked")
	public static <T extends CoreManager<?>> T getInstance() {
		return (T) sInstance;
	}
	
	public CoreManager(T application) {
		this.application = application;
		sInstance = this;
	}
	
	public void lock(Context context) {
		// Only a change of front context counts. Locking the same context twice in a row
		// increments lockCount once.
		if ( context != this.frontContext ) {
			this.frontContext = context;
			if ( context instanceof Activity ) {
				// Non-Activity contexts update frontContext but leave the previous frontActivity
				// in place.
				this.frontActivity = context;
			}
			this.lockCount++;
		}
	}
	
	public void unlock(Context context) {
		// Decrements on every call, whether or not the context was locked. Each context's front
		// reference is cleared only if it still matches.
		this.lockCount--;
		if ( this.frontActivity == context ) {
			this.frontActivity = null;
		}
		if ( this.frontContext == context ) {
			this.frontContext = null;
		}
	}
	
	public T getApplication()			{ return application; }
	public Activity getFrontActivity()	{ return (Activity)frontActivity; }
	public Context getFrontContext()	{ return frontContext;  }
}
