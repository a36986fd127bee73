// Stand-in for the Tune SDK's event item (the SDK is not served here): a named item with one
// attribute, kept as JSON.
package com.tune;

import org.json.JSONObject;

public class TuneEventItem
{
	final JSONObject json = new JSONObject();

	public TuneEventItem(String name)
	{
		TuneEvent.put(json, "item", name);
	}

	public TuneEventItem withAttribute1(String value)
	{
		TuneEvent.put(json, "attribute_sub1", value);
		return this;
	}
}
