// Stand-in for the Tune SDK's deferred deep link listener (the SDK is not served here).
package com.tune;

public interface TuneDeeplinkListener
{
	void didReceiveDeeplink(String deeplink);

	void didFailDeeplink(String error);
}
