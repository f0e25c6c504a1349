package pl.obberel.inappbilling;

/**
 * The outcome of a billing step: the in-app billing API's response code (0 is success, negative
 * codes are IabHelper's own) and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }

	@Override
	public String toString() { return "IabResult: " + mMessage; }
}
