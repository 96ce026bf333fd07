/*
 * Holds a player's numeric id, display name and score as a mutable bean and renders them as a JSON
 * object string; toString is the only logic beyond plain accessors.
 */
package com.elravo.fzmobile.common;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerInfo
{
	/**
	 * Defaults used when a shorter constructor is called: id zero until set, an empty name and a
	 * zero score.
	 */
	private long userId = 0;
	private String username = "";
	private long scores = 0;

	public PlayerInfo(long userId)
	{
		this.userId = userId;
	}

	public PlayerInfo(long userId, String username)
	{
		this.userId = userId;
		this.username = username;
	}

	public PlayerInfo(long userId, String username, long scores)
	{
		this.userId = userId;
		this.username = username;
		this.scores = scores;
	}

	public long getScores()
	{
		return scores;
	}
	
	public long getUserId()
	{
		return userId;
	}

	public String getUsername()
	{
		return username;
	}

	public void setScores(long scores)
	{
		this.scores = scores;
	}

	public void setUserId(long userId)
	{
		this.userId = userId;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	@Override
	public String toString()
	{
		// A fresh JSON object is built on every call with keys id, username and scores; if a put
		// fails, the warning is logged and the keys added so far are still returned, so the result
		// is never null.
		JSONObject params = new JSONObject();
		try {
			params.put("id", this.userId);
			params.put("username", this.username);
			params.put("scores", this.scores);
		} catch (JSONException e) {
			Logger.getLogger(PlayerInfo.class.getCanonicalName()).log(Level.WARNING,
				"Error on json serialize player info " + e.getMessage(),
				e
			);
		}
		return  params.toString();
	}
}
