/*
 * Sends form-encoded POST requests to a game server and hands the JSON result to native code
 * through two native callbacks. Each public request method first resets the shared static result,
 * then builds its parameters and passes them to exe. exe sets up an async client with basic auth,
 * a user agent and an SSL socket factory, then posts. The response handler records the outcome in
 * the static fields, and onFinish uses them to call either onSuccess or onFailure. Because the
 * result fields are static and reset at the start of each request, they hold only one request's
 * outcome at a time.
 */
package jp.co.landeto.app.APIRequest;

import android.os.Message;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIRequest {
	private static final String LOGTAG = "--- APIRequest --- : ";
	private static final String SERVER_ID = "YOUR_SERVER_ID";
	private static final String SERVER_PASS = "YOUR_SERVER_PASSWORD";
	private static final String USER_AGENT = "jp.co.landeto.app.MagicaPop-ver1.0";
	/**
	 * Result flag read by onFinish. It starts as failure (1) and becomes success (0) only when a
	 * JSON object reply arrives.
	 */
	private static int state = 1;
	/**
	 * Text of the last JSON object reply. It stays empty unless onSuccess(JSONObject) runs, and is
	 * passed unchanged to the native success callback.
	 */
	private static String jsondata = "";
	
	private static final int API_REQUEST_SUCCESS = 0;
	private static final int API_REQUEST_FAILURE = 1;
	
	//通信を始める前の値準備
	private static void initValues(){
		// Resetting to failure means any request whose handler never sees a JSON object reply ends
		// in onFailure. This covers errors and array replies.
		state = API_REQUEST_FAILURE;
		jsondata = "";
	}
	
	/**
	 * Account-creation request with id, password, time and hash fields. Appending "" turns a null
	 * password or timeStamp into the text "null", not an absent field.
	 */
	public static void create(String api, String id, String password, String timeStamp, String hashKey){
		Log.i(LOGTAG,LOGTAG+"create");		
		//通信に必要な値の準備
		initValues();
		//form入力
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("password", password + "");
		params.put("time", timeStamp + "");
		params.put("hash", hashKey);
		
		//postの実行
		exe(api, params);
	}

	/**
	 * The int userId and version are sent as decimal strings, for example 42 becomes "42".
	 */
	public static void auth(String api, int userId, int version, String hashKey){
		Log.i(LOGTAG,LOGTAG+"auth");
		//通信に必要な値の準備
		initValues();
		//form入力
		RequestParams params = new RequestParams();
		params.put("userId", userId + "");
		params.put("version", version + "");
		params.put("hash", hashKey);
		
		//postの実行
		exe(api,params);
	}

	public static void userInfo(String api, int userId, int version,String hashKey){
		Log.i(LOGTAG,LOGTAG+"userInfo");
		//通信に必要な値の準備
		initValues();
		//form入力
		RequestParams params = new RequestParams();
		params.put("userId", userId + "");
		params.put("version", version + "");
		params.put("hash", hashKey);
		
		//postの実行
		exe(api,params);
	}

	/**
	 * Same fields as auth, with the coupon code carried in the cdata field.
	 */
	public static void ticket(String api, int userId, int version, String hashKey, String couponCode){
		Log.i(LOGTAG,LOGTAG+"ticket");
		//通信に必要な値の準備
		initValues();
		//form入力
		RequestParams params = new RequestParams();
		params.put("userId", userId + "");
		params.put("version", version + "");
		params.put("hash", hashKey);
		params.put("cdata",couponCode);
		
		//postの実行
		exe(api,params);
	}
	
	public static void ticketTrade(String api, int userId, int version, String hashKey, String couponCode){
		Log.i(LOGTAG,LOGTAG+"ticketTrade");
		Log.d(LOGTAG,LOGTAG + "api:" + api + "userId:" + userId + "version:" + version + "hash:" + hashKey + "cdata:" + couponCode);
		//通信に必要な値の準備
		initValues();
		//form入力
		RequestParams params = new RequestParams();
		params.put("userId", userId + "");
		params.put("version", version + "");
		params.put("hash", hashKey);
		params.put("cdata",couponCode);
		
		//postの実行
		exe(api,params);
	}
	
	public static void heartTrade(String api, int userId, int version, String hashKey){
		Log.i(LOGTAG,LOGTAG+"heartTrade");
		//通信に必要な値の準備
		initValues();
		//form入力
		RequestParams params = new RequestParams();
		params.put("userId", userId + "");
		params.put("version", version + "");
		params.put("hash", hashKey);
		
		//postの実行
		exe(api,params);
	}

	/**
	 * The score is passed as a string and sent in cdata, like the coupon code in ticket.
	 */
	public static void score(String api, int userId, int version, String hashKey, String score){
		Log.i(LOGTAG,LOGTAG+"score");
		//通信に必要な値の準備
		initValues();
		//form入力
		RequestParams params = new RequestParams();
		params.put("userId", userId + "");
		params.put("version", version + "");
		params.put("hash", hashKey);
		params.put("cdata",score);
		
		//postの実行
		exe(api,params);
	}
	
	public static void ping(String api, int userId, int version, String hashKey, String cdata){
		Log.i(LOGTAG,LOGTAG+"ping");
		//通信に必要な値の準備
		initValues();
		//form入力
		RequestParams params = new RequestParams();
		params.put("userId", userId + "");
		params.put("version", version + "");
		params.put("hash", hashKey);
		params.put("cdata",cdata);
		
		//postの実行
		exe(api,params);
	}
	
	public static void joint(String api, int userId, int version, String hashKey) {
		Log.i(LOGTAG,LOGTAG+"joint");
		//通信に必要な値の準備
		initValues();
		//form入力
		RequestParams params = new RequestParams();
		params.put("userId", userId + "");
		params.put("version", version + "");
		params.put("hash", hashKey);
		
		//postの実行
		exe(api,params);
	}
	
	/**
	 * Returns a random type-4 UUID in its 36-character hyphenated text form.
	 */
	public static String createUuid(){
		Log.i(LOGTAG,LOGTAG+"createUuid");
		return UUID.randomUUID().toString();
	}
	
	/*
	 * 基本HashKeyの作成Method
	 * 0,作成
	 * 1,userId　+ Verison + uuid値を作成
	 * 2,SHA-1形式に作成
	 */
	public static String encodeSHA1(int userId,int version,String uuid) throws NoSuchAlgorithmException{
		// The plain text is decimal userId, then decimal version, then uuid, with no separators.
		// For example, userId 12, version 3 and uuid "ab" give "123ab".
		String sHashKey = "";
		
		//0,作成
		String plainText = String.format("%d%d%s", userId, version, uuid);
		
		//1,SHA-1形式に作成
        MessageDigest md = MessageDigest.getInstance("SHA1");
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        md.update(plainText.getBytes(), 0, plainText.getBytes().length);
        byte[] mdByte = md.digest();
 
        // Each of the 20 SHA-1 bytes becomes two lowercase hex digits, giving 40 characters. A
        // negative byte such as -1 is formatted unsigned, as "ff".
        for (int i = 0; mdByte.length > i; i++){
            sHashKey += String.format("%02x", mdByte[i]);
        }
        
		return sHashKey;
	}

	/*
	 * cdata内容付きHashKeyの作成Method
	 * 0,作成
	 * 1,userId　+ Verison + cdata + uuid値を作成
	 * 2,SHA-1形式に作成
	 */
	public static String encodeSHA1(int userId,int version,String uuid,String cdata) throws NoSuchAlgorithmException{
		String sHashKey = "";
		
		//0,作成
		String plainText = String.format("%d%d%s%s", userId, version, cdata, uuid);
		
		//1,SHA-1形式に作成
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(plainText.getBytes(), 0, plainText.getBytes().length);
        byte[] mdByte = md.digest();
 
        for (int i = 0; mdByte.length > i; i++){
            sHashKey += String.format("%02x", mdByte[i]);
        }
        
		return sHashKey;
	}
	
	//WebPostDataメソッド
	private static void exe(String api, RequestParams params){
		// A new client is created for every request, so settings such as auth and SSL apply only
		// to this call.
		AsyncHttpClient client = new AsyncHttpClient();	
		client.setBasicAuth(SERVER_ID, SERVER_PASS);
		client.setUserAgent(USER_AGENT);
		
		//SSL化
		try {
			// keyStoreを作る
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null initialises an empty keystore of the default type. The store
			// cannot be used before load is called.
			trustStore.load(null, null);
			
			// Android-async-http用のSSLSocketFactoryに設定
			AuthSSLSocketFactory sslSocketFactory = new AuthSSLSocketFactory(trustStore);
			sslSocketFactory.setHostnameVerifier(AuthSSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			
			client.setSSLSocketFactory(sslSocketFactory);
			
		} catch (KeyStoreException e) {
			// If SSL setup throws, the trace is printed and the client keeps its default socket
			// factory. The post below still runs.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try{
			// post returns at once. The handler methods run later, when the response or error
			// arrives.
			client.post(api,params, new JsonHttpResponseHandler() {
				@Override
				public void onStart(){
					Log.i(LOGTAG,"onStart");
				}
				
				@Override
				public void onFinish(){
					Log.i(LOGTAG,"onFinish");
					// onFinish runs after the success or failure callbacks, so state is already
					// settled when it is read here.
					if (state == API_REQUEST_SUCCESS) {
						onSuccessed(jsondata);
					} else {
						onFailured();
					}
				}
				
				@Override
				public void onSuccess(JSONObject response){
					Log.i(LOGTAG,"onSuccess");
					Log.v(LOGTAG, response.toString());
					state = API_REQUEST_SUCCESS;
					jsondata = response.toString();
				}
				
				@Override
				protected void handleSuccessJsonMessage(int statusCode,Object jsonResponse){
					// This and the following overrides call super so the library's normal dispatch
					// still runs; they only add logging.
					super.handleSuccessJsonMessage(statusCode,jsonResponse);					
					Log.i(LOGTAG,"handleSuccessJsonMessage"+jsonResponse.toString());
				}
				
				@Override
				public void onSuccess(int statusCode, JSONObject response){
					super.onSuccess(statusCode,response);
					Log.i(LOGTAG,"onSuccess:arg1:"+response.toString());
				}
				
				@Override
				public void onSuccess(JSONArray response){
					super.onSuccess(response);
					Log.i(LOGTAG,"onSuccess"+response.toString());
				}
				
				@Override
				public void onSuccess(int statusCode,JSONArray response){
					super.onSuccess(statusCode,response);
					Log.i(LOGTAG,"onSuccess");
				}
				
				
				@Override
				public void onFailure(Throwable error,String content){
					Log.i(LOGTAG,"onFailure");
					Log.v(LOGTAG, "" + content);
					// Sets failure explicitly. A success flag from this request cannot reach here
					// in practice, because the flag was reset in initValues.
					state = API_REQUEST_FAILURE;
				}
				
				@Override
				public void onFailure(Throwable error, JSONArray errorResponse){
					super.onFailure(error, errorResponse);
					Log.i(LOGTAG,"onFailure");
					Log.v(LOGTAG, "Array *" + error.toString() + "*" + errorResponse.toString());
					state = API_REQUEST_FAILURE;
				}
				
				@Override
				public void onFailure(Throwable error, JSONObject errorResponse){
					super.onFailure(error, errorResponse);
					Log.i(LOGTAG,"onFailure");
					// Concatenating errorResponse, rather than calling toString, lets a null body
					// log as "null".
					Log.v(LOGTAG, "Object *" + error.toString() + "*" + errorResponse);
					state = API_REQUEST_FAILURE;
				}
				
				@Override
				protected void handleFailureMessage(Throwable error,String responseBody){
					super.handleFailureMessage(error, responseBody);
					Log.i(LOGTAG,"handleFailureMessage" + responseBody);
				}
				
				@Override
				protected Object parseResponse(String responseBody) throws JSONException {
					Log.i(LOGTAG,"parseResponse"+responseBody);
					return super.parseResponse(responseBody);
				}	
				
				@Override
				protected void sendSuccessMessage(int statusCode,String responseBody){
					Log.i(LOGTAG,"sendSuccessMessage:"+responseBody);
					super.sendSuccessMessage(statusCode,responseBody);
				}
				
				@Override
				protected void handleMessage(Message msg){
					super.handleMessage(msg);
					Log.i(LOGTAG,"handleMessage"+msg.toString());
				}
			});
		} catch(Exception e){
			// If post itself throws, the trace is printed and neither native callback is called
			// for this request.
			e.printStackTrace();
		}	
	}
	
	private static void onSuccessed(String jsonData){
		//成功時処理の呼び出し
		onSuccess(jsonData);
	}
	/**
	 * Implemented in native code through JNI. A matching native implementation must be registered
	 * before the first call, or the call throws UnsatisfiedLinkError.
	 */
	public static native void onSuccess(String jsonData);
	private static void onFailured(){
		//失敗時処理呼び出し
		onFailure();
	}
	public static native void onFailure();
	
}
