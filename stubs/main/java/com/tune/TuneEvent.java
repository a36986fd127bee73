// Stand-in for the Tune SDK's event (the SDK is not served here): a named event whose builder
// calls record each value as JSON.
package com.tune;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.List;

public class TuneEvent
{
	final JSONObject json = new JSONObject();

	public TuneEvent(String name)
	{
		put(json, "name", name);
	}

	public TuneEvent withRevenue(double revenue)
	{
		return with("revenue", revenue);
	}

	public TuneEvent withCurrencyCode(String currencyCode)
	{
		return with("currency_code", currencyCode);
	}

	public TuneEvent withAdvertiserRefId(String refId)
	{
		return with("advertiser_ref_id", refId);
	}

	public TuneEvent withAttribute1(String value)
	{
		return with("attribute_sub1", value);
	}

	public TuneEvent withAttribute2(String value)
	{
		return with("attribute_sub2", value);
	}

	public TuneEvent withAttribute3(String value)
	{
		return with("attribute_sub3", value);
	}

	public TuneEvent withDate1(Date date)
	{
		return with("date1", date.getTime());
	}

	public TuneEvent withEventItems(List<TuneEventItem> items)
	{
		JSONArray array = new JSONArray();
		for (TuneEventItem item : items)
		{
			array.put(item.json);
		}
		return with("event_items", array);
	}

	private TuneEvent with(String key, Object value)
	{
		put(json, key, value);
		return this;
	}

	static void put(JSONObject json, String key, Object value)
	{
		try
		{
			json.put(key, value);
		}
		catch (JSONException e)
		{
			// JSON rejects NaN and infinite numbers, so withRevenue with one of these throws here,
			// whereas the real builder stores any double.
			throw new IllegalArgumentException(e);
		}
	}
}
