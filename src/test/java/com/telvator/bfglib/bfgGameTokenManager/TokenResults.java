/*
 * Recording the answers in call order lets tests compare the whole sequence, such as a cached
 * token followed by two fresh ones.
 */
package com.telvator.bfglib.bfgGameTokenManager;

import java.util.ArrayList;

/** A waiter that records each answer: the token, or "error " and the message. */
public class TokenResults extends ArrayList<String> implements bfgGameTokenManager.TokenListener
{
	public void onCompletion(String token)
	{
		add(token);
	}

	public void onError(Exception e)
	{
		add("error " + e.getMessage());
	}
}
