package com.garlalix.analytics.dto;

import java.util.Date;

/**
 * Fields are public and mutable; the constructor stamps the current time.
 */
public class SessionInfo {
	
	//Time when this session info was created
	public Date pauseTime;
	
	//Session length in seconds
	public long sessionTime;
		
	public SessionInfo(long sessionTimeInSeconds)
	{
		pauseTime = new Date();
		this.sessionTime = sessionTimeInSeconds;
	}
}
