/*
 * Tests Profiler's static sample tree by sending the log4j logger for Profiler to a StringWriter
 * and checking the printed reports with line-anchored regexes. capture enables profiling before
 * every test, and printed() empties the buffer on each read, so each assertion sees only output
 * produced since the last one. Most tests open their own tree with pushRoot and restore the shared
 * one with popRoot, so samples from other tests stay out of the reports.
 */
package com.fs.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Profiler's state is static, so each test uses its own sample names and ends what it begins.
 */
public class ProfilerTest
{
	private StringWriter output;
	private WriterAppender appender;
	
	@Before
	public void capture()
	{
		output = new StringWriter();
		// The "%m%n" layout prints only the message and a line break, so patterns can anchor on
		// line starts without timestamps or levels.
		appender = new WriterAppender(new PatternLayout("%m%n"),output);
		Logger.getLogger(Profiler.class).addAppender(appender);
		// The flag is static and one test turns it off, so each test resets it here to start
		// enabled.
		Profiler.setEnabled(true);
	}
	
	@After
	public void release()
	{
		// Removing the appender keeps it from collecting later tests' output on the shared static
		// logger.
		Logger.getLogger(Profiler.class).removeAppender(appender);
	}
	
	/**
	 * Returns what has been printed since the last call.
	 */
	private String printed()
	{
		String text = output.toString();
		output.getBuffer().setLength(0);
		return text;
	}
	
	private static int count(String text, String regex)
	{
		// MULTILINE makes ^ match after every line break, so the count is the number of matching
		// lines.
		Matcher m = Pattern.compile(regex,Pattern.MULTILINE).matcher(text);
		int found = 0;
		
		while (m.find())
			found++;
		
		return found;
	}
	
	private static void sample(String name)
	{
		Profiler.begin(name);
		Profiler.end();
	}
	
	@Test
	public void mainPrintsTreeAndTotals()
	{
		Profiler.pushRoot();
		Profiler.main(new String[0]);
		Profiler.popRoot();
		
		// Text before the first "ID " header lands in reports[0], so a length of 3 means exactly
		// two reports were printed: the tree, then the totals.
		String[] reports = printed().split("(?m)^ID ");
		assertEquals(3,reports.length);
		String tree = reports[1];
		String totals = reports[2];
		
		assertEquals(1,count(tree,"^  Sub 1 +10 .*\\n    Sub 1\\.1 +100 "));
		assertEquals(1,count(tree,"^  Sub 1\\.1 +1 "));
		assertEquals(2,count(tree,"^ +Other +- "));
		assertEquals(1,count(totals,"^Sub 1\\.1 "));
		// Totals merge both tree positions of Sub 1.1: 100 nested under Sub 1 plus 1 at top level
		// gives 101.
		assertEquals(1,count(totals,"^Sub 1\\.1 +101 "));
	}
	
	@Test
	public void skipDropsOneSampleWithItsChildren()
	{
		Profiler.pushRoot();
		
		Profiler.begin("Kept");
		Profiler.begin("Skipped");
		sample("Skipped child");
		// skip names the sample still open, and the test expects that sample and its child to
		// vanish from the report.
		Profiler.skip("Skipped");
		Profiler.end();
		Profiler.end();
		sample("Skipped");
		Profiler.report();
		
		Profiler.popRoot();
		
		String tree = printed();
		assertEquals(1,count(tree,"^Kept "));
		assertEquals(0,count(tree,"Skipped child"));
		assertEquals(1,count(tree,"Skipped "));
	}
	
	@Test
	public void pushRootStartsAnEmptyTreeAndPopRootRestores()
	{
		sample("Before push");
		Profiler.pushRoot();
		sample("After push");
		Profiler.report();
		
		String pushed = printed();
		assertTrue(pushed.contains("After push"));
		assertFalse(pushed.contains("Before push"));
		
		Profiler.popRoot();
		Profiler.report();
		
		String popped = printed();
		assertTrue(popped.contains("Before push"));
		assertFalse(popped.contains("After push"));
	}
	
	@Test
	public void disabledRecordsAndPrintsNothing()
	{
		Profiler.setEnabled(false);
		sample("While disabled");
		Profiler.report();
		// While disabled, report prints nothing at all, not even a header.
		assertEquals("",printed());
		
		Profiler.setEnabled(true);
		Profiler.report();
		Profiler.reportTotals();
		// Re-enabling does not bring back samples begun while disabled.
		assertFalse(printed().contains("While disabled"));
	}
	
	@Test
	public void unmatchedCallsThrow()
	{
		try
		{
			Profiler.end();
			fail("end with nothing open");
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getMessage().startsWith("No sample to end"));
		}
		
		Profiler.pushRoot();
		
		try
		{
			// The 51st begin must throw, with a message listing the open samples from Nested 0 to
			// Nested 50, each on its own line.
			for (int i=0;i<51;i++)
				Profiler.begin("Nested " + i);
			
			fail("more than 50 nested samples");
		}
		catch (RuntimeException e)
		{
			assertTrue(e.getMessage().contains("Nested 0\n"));
			assertTrue(e.getMessage().contains("Nested 50\n"));
		}
		
		// Ending 51 times requires the overflowing begin to have left its sample open as well, or
		// the last end would throw.
		for (int i=0;i<51;i++)
			Profiler.end();
		
		Profiler.popRoot();
	}
}
