/*
 * An app-wide singleton that stores arbitrary values under string keys, built on CoreManager's
 * application and front-context tracking.
 */
package jp.co.landeto.app.core;

import java.util.HashMap;

public class Core extends CoreManager<GameApplication> {
	public static CoreManager getInstance() {return getCoreInstance();}
	/**
	 * Returns the same instance as getInstance, typed as Core through the generic cast in
	 * CoreManager.
	 */
	public static Core getCoreInstance() {return CoreManager.getInstance();}
	
	
	/**
	 * Keyed store; a repeated name overwrites the earlier value, and a missing name returns null.
	 */
	private HashMap<String, Object> userData = new HashMap<String, Object>();
	
	public Core(GameApplication application) {
		super(application);
	}
	
	public void clearUserData() {
		userData.clear();
	}
	
	public void setUserData(String name, Object data) {
		userData.put(name,data);
	}
	
	public Object getUserData(String name) {
		return userData.get(name);
	}
}
