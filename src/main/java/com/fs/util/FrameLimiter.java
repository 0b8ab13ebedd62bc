/*
 * Paces a loop to a target frame rate by yielding until one frame period, in timer ticks, has
 * passed since the previous frame's deadline.
 */
package com.fs.util;

import org.lwjgl.Sys;

/**
 * A rudimentary frame limiter implementation
 * 
 *
 */
public class FrameLimiter
{
	private long nextFrameTime = Sys.getTime() & Long.MAX_VALUE;
	
	/**
	 * Wait for the next frame according to the given frames per second
	 * @param desiredFps
	 */
	public void waitForNextFrame(int desiredFps)
	{		
		long now = Sys.getTime() & Long.MAX_VALUE;
		
		if (now < nextFrameTime)
			nextFrameTime = now;
		
		long nextEvent = (nextFrameTime + Sys.getTimerResolution() / desiredFps) & Long.MAX_VALUE;
				
		// A frame that is already late returns at once and restarts the schedule from now, so
		// missed frames are never made up.
		if (nextEvent < now)
		{
			nextFrameTime = now;
			return;
		}
				
		do
		{
			Thread.yield();
			now = Sys.getTime() & Long.MAX_VALUE;
			
		} while (now < nextEvent);
						
		nextFrameTime = nextEvent;
	}
}
