package com.fs.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Only lower bounds are checked, since a busy machine can make any frame later.
 */
public class FrameLimiterTest
{
	private static long elapsedMillis(long startNanos)
	{
		return (System.nanoTime() - startNanos) / 1000000L;
	}
	
	@Test
	public void framesTakeAtLeastTheirPeriods()
	{
		FrameLimiter limiter = new FrameLimiter();
		
		limiter.waitForNextFrame(50);
		
		long start = System.nanoTime();
		
		for (int i=0;i<5;i++)
			limiter.waitForNextFrame(50);
		
		// Five periods of 20 ms, less some timer rounding.
		assertTrue(elapsedMillis(start) >= 95);
	}
	
	@Test
	public void lateFrameRestartsTheSchedule() throws InterruptedException
	{
		FrameLimiter limiter = new FrameLimiter();
		
		limiter.waitForNextFrame(50);
		Thread.sleep(100);
		limiter.waitForNextFrame(50);
		
		// Had the schedule kept its old deadlines, this call would find itself late as well.
		long start = System.nanoTime();
		
		limiter.waitForNextFrame(50);
		
		assertTrue(elapsedMillis(start) >= 15);
	}
}
