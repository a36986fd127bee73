// Stand-in for the Tune SDK's listener (the SDK is not served here): the calls Tune makes back.
package com.tune;

import org.json.JSONObject;

public interface TuneListener
{
	void enqueuedActionWithRefId(String refId);

	void enqueuedRequest(String url, JSONObject data);

	void didSucceedWithData(JSONObject data);

	void didFailWithError(JSONObject error);
}
