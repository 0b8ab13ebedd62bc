/*
 * Tests ResourceLocator, a shared singleton whose ordered entry list (directories, the working
 * directory, the classpath) sets where named resources are looked up and in what order. setUp
 * clears the live entries and the static resetRequested flag, so each test builds its own search
 * order from two temp directories. The tests also depend on two things outside the temp folder:
 * the classpath holds target/locator-shared.txt containing "classpath", and the working directory
 * is the project root, which holds pom.xml.
 */
package com.fs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fs.util.ResourceLocator.Entry;
import com.fs.util.ResourceLocator.Kind;
import com.fs.util.container.Pair;
import com.sun.management.UnixOperatingSystemMXBean;

public class ResourceLocatorTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private ResourceLocator locator;
	private String dirA;
	private String dirB;
	
	@Before
	public void setUp() throws IOException
	{
		locator = ResourceLocator.getInstance();
		// getEntries returns the live list, so clearing it removes entries added by earlier tests.
		locator.getEntries().clear();
		ResourceLocator.resetRequested = false;
		
		dirA = folder.newFolder("a").getPath();
		// dirB sits at mods/b under the temp root, so setPending("mods/b") can select it by that
		// relative path.
		dirB = folder.newFolder("mods","b").getPath();
	}
	
	private static File write(String path, String text) throws IOException
	{
		File f = new File(path);
		f.getParentFile().mkdirs();
		
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		
		return f;
	}
	
	private static String read(InputStream is) throws IOException
	{
		BufferedReader r = new BufferedReader(new InputStreamReader(is,"UTF-8"));
		// Each test file holds one line, so the first line is the whole content. Closing the
		// reader closes the stream.
		String line = r.readLine();
		r.close();
		return line;
	}
	
	@Test
	public void getInputStreamOpensTheFirstHit() throws IOException
	{
		write(dirA + "/x.txt","a");
		write(dirB + "/x.txt","b");
		
		locator.addDirectory(dirA);
		locator.addDirectory(dirB);
		locator.addClasspath();
		assertEquals("a",read(locator.getInputStream("x.txt")));
		// Neither temp directory has this file, so the hit must come from the classpath copy.
		assertEquals("classpath",read(locator.getInputStream("target/locator-shared.txt")));
		
		locator.setPending("mods/b");
		assertEquals("b",read(locator.getInputStream("x.txt")));
		// The pending directory applies to one lookup only. The next call searches from dirA
		// again.
		assertEquals("a",read(locator.getInputStream("x.txt")));
		
		// A front entry wins unless secondary entries are left out, or once after resetRequested.
		String front = folder.newFolder("front").getPath();
		write(front + "/x.txt","front");
		locator.addDirectory(front,true,null);
		assertEquals("front",read(locator.getInputStream("x.txt")));
		assertEquals("a",read(locator.getInputStream("x.txt",false)));
		ResourceLocator.resetRequested = true;
		assertEquals("a",read(locator.getInputStream("x.txt")));
		// resetRequested makes one lookup pass over the front entry and is then cleared, so the
		// following call finds "front" again.
		assertEquals("front",read(locator.getInputStream("x.txt")));
		
		try
		{
			locator.getInputStream("missing.txt");
			fail("missing resource");
		}
		catch (RuntimeException e)
		{
			// Entries are listed in search order: front before dirA because it was added as a
			// front entry, and the classpath as CLASSPATH.
			assertEquals("Error loading [missing.txt] resource, not found in [" + front + "," + dirA + "," + dirB + ",CLASSPATH]",e.getMessage());
		}
	}
	
	@Test
	public void openAllKeepsEveryDirectoryHitAndOneOtherHit() throws IOException
	{
		// The working directory is the project's root, where target/ also holds the classpath copy.
		String name = "target/locator-shared.txt";
		// This copy is reached through the working directory, and the finally block deletes it so
		// it doesn't linger in target/.
		File cwdFile = write(name,"cwd");
		
		try
		{
			write(dirA + "/" + name,"a");
			write(dirB + "/" + name,"b");
			
			locator.addDirectory(dirA);
			locator.addAbsoluteAndCwd();
			locator.addClasspath();
			locator.addDirectory(dirB);
			
			List<Pair<Entry,InputStream>> all = locator.openAll(name);
			
			// All four entries hold the file, but only three pairs are expected: both directory
			// hits, plus the working-directory hit. The later classpath hit at entry 2 is left
			// out, so the pairs point at entries 0, 1 and 3 in order.
			assertEquals(3,all.size());
			assertEquals(Arrays.asList("a","cwd","b"),Arrays.asList(read(all.get(0).second),read(all.get(1).second),read(all.get(2).second)));
			assertSame(locator.getEntries().get(0),all.get(0).first);
			assertSame(locator.getEntries().get(1),all.get(1).first);
			assertSame(locator.getEntries().get(3),all.get(2).first);
			
			// The classpath's stream is dropped, so once the kept ones are closed no file stays open.
			UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			// This bean is available only on Unix JVMs. The count before and after closing the
			// returned streams must match.
			long open = os.getOpenFileDescriptorCount();
			for (Pair<Entry,InputStream> p : locator.openAll(name))
				p.second.close();
			assertEquals(open,os.getOpenFileDescriptorCount());
		}
		finally
		{
			cwdFile.delete();
		}
		
		try
		{
			locator.openAll("missing.txt");
			fail("missing resource");
		}
		catch (RuntimeException e)
		{
			// The working-directory entry is expected to be absent from the list of places
			// searched.
			assertTrue(e.getMessage().endsWith("not found in [" + dirA + ",CLASSPATH," + dirB + "]"));
		}
	}
	
	@Test
	public void lastModifiedTakesTheFirstFileOnDisk() throws IOException
	{
		write(dirA + "/x.txt","a").setLastModified(1000000000000L);
		write(dirB + "/x.txt","b").setLastModified(2000000000000L);
		
		locator.addClasspath();
		locator.addDirectory(dirA,true,null);
		locator.addDirectory(dirB);
		
		// dirA is a front entry: true takes its time, false skips it and takes dirB's. The
		// classpath comes first but has no file, and a miss gives 0.
		assertEquals(1000000000000L,locator.lastModified("x.txt",true));
		assertEquals(2000000000000L,locator.lastModified("x.txt",false));
		assertEquals(0L,locator.lastModified("missing.txt",true));
	}
	
	@Test
	public void listFilesByExtension() throws IOException
	{
		write(dirA + "/data/x.csv","");
		write(dirA + "/data/y.txt","");
		write(dirB + "/data/x.csv","");
		write(dirB + "/data/z.csv","");
		
		locator.addDirectory(dirA);
		locator.addClasspath();
		locator.addDirectory(dirB);
		
		List<String> absolute = locator.listFiles("data",".csv",false);
		Collections.sort(absolute);
		// Extension filtering drops y.txt, while x.csv is kept once from each directory. The list
		// is sorted because its order isn't asserted.
		assertEquals(Arrays.asList(new File(dirA + "/data/x.csv").getAbsolutePath(),new File(dirB + "/data/x.csv").getAbsolutePath(),new File(dirB + "/data/z.csv").getAbsolutePath()),absolute);
		
		List<String> relative = locator.listFiles("data",".csv",true);
		// With relative names, x.csv is listed once even though two directories hold it. This list
		// is compared unsorted, so its order matters.
		assertEquals(Arrays.asList("data" + File.separator + "x.csv","data" + File.separator + "z.csv"),relative);
	}
	
	@Test
	public void listDirectoriesLeavesOutDotNames() throws IOException
	{
		new File(dirA + "/maps/one").mkdirs();
		new File(dirA + "/maps/.svn").mkdirs();
		write(dirA + "/maps/file","");
		new File(dirB + "/maps/one").mkdirs();
		new File(dirB + "/maps/two").mkdirs();
		
		locator.addDirectory(dirA);
		locator.addDirectory(dirB);
		
		List<String> dirs = locator.listDirectories("maps");
		Collections.sort(dirs);
		// The dot directory and the plain file are left out, "one" appears once across both
		// directories, and names are joined with "/".
		assertEquals(Arrays.asList("maps/one","maps/two"),dirs);
	}
	
	@Test
	public void getFileFindsTheFirstFileOnDisk() throws IOException
	{
		File a = write(dirA + "/x.txt","a");
		File b = write(dirB + "/x.txt","b");
		
		locator.addClasspath();
		locator.addDirectory(dirB);
		locator.addDirectory(dirA,true,null);
		
		// Asking for front entries finds dirA's file. The classpath is passed over because it
		// holds no files.
		assertEquals(a,locator.getFile("x.txt",true));
		assertEquals(b,locator.getFile("x.txt",false));
		
		try
		{
			locator.getFile("missing.txt",true);
			fail("missing file");
		}
		catch (RuntimeException e)
		{
			// Only the directory entries are named, front first.
			assertTrue(e.getMessage().endsWith("not found in [" + dirA + "," + dirB + "]"));
		}
		
		try
		{
			locator.fileFor("x.txt",new Entry(Kind.CLASSPATH,null));
			fail("a file on the classpath");
		}
		catch (RuntimeException e)
		{
			// The classpath has no files.
		}
	}
	
	@Test
	public void findFileNameNamesTheHoldingDirectory() throws IOException
	{
		String res = folder.newFolder("game","res").getPath();
		write(res + "/x.txt","res");
		write(dirB + "/x.txt","b");
		
		locator.addAbsoluteAndCwd();
		locator.addDirectory(res);
		locator.addDirectory(dirA);
		locator.addDirectory(dirB);
		
		// res is searched before dirB and also holds x.txt, yet the expected answer is "b", the
		// last component of dirB's path.
		assertEquals("b",locator.findFileName("x.txt"));
		assertNull(locator.findFileName("missing.txt"));
		
		assertTrue(locator.entryHasResource("x.txt",new Entry(Kind.DIRECTORY,dirB)));
		assertFalse(locator.entryHasResource("x.txt",new Entry(Kind.DIRECTORY,dirA)));
		// pom.xml is found through the working directory at the project root.
		assertTrue(locator.entryHasResource("pom.xml",new Entry(Kind.ABSOLUTE_AND_CWD,null)));
		assertTrue(locator.entryHasResource("target/locator-shared.txt",new Entry(Kind.CLASSPATH,null)));
		assertFalse(locator.entryHasResource("missing.txt",new Entry(Kind.CLASSPATH,null)));
	}
}
