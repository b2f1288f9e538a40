package jp.co.landeto.app.InAppBilling.utils;

/**
 * Thrown by IabHelper's synchronous calls when they fail; it carries the failed IabResult.
 */
public class IabException extends Exception {
	private IabResult mResult;

	public IabException( IabResult result )
	{
		// The message is the result's text, so the code shows in logs.
		super( result.toString() );
		mResult = result;
	}

	public IabResult getResult()
	{
		return mResult;
	}
}
