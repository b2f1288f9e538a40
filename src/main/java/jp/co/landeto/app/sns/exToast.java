/*
 * Runnable that shows a centred toast with the given context, message and duration, which defaults
 * to LENGTH_SHORT, so showing it can be posted to a thread or handler for later.
 */
package jp.co.landeto.app.sns;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class exToast implements Runnable{
	

	private Context context;
	private String msg;
	private int time;
	
	public exToast(Context context_, String msg_, int time_){
		context = context_;
		msg = msg_;
		time = time_;
		
	}

	public exToast(Context context_, String msg_){
		context = context_;
		msg = msg_;
		time = Toast.LENGTH_SHORT;
	}

	@Override
	public void run() {
		Toast t = Toast.makeText(context, msg, time);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}
	
}
