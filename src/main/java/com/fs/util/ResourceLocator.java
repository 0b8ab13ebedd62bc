/*
 * Resolves resource names against an ordered list of search entries held by one shared instance:
 * named directories, plain paths taken as absolute or relative to the working directory, and the
 * classpath. Lookups try the entries in list order. getInputStream, getFile and lastModified
 * return the first hit, openAll returns every hit, and the listing methods merge directory
 * contents across entries. Every method locks the instance, and the one-shot settings pending and
 * resetRequested are consumed by the next getInputStream call.
 */
package com.fs.util;

import com.fs.util.container.Pair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This class is in charge of locating external application resources.
 * 
 *
 */
public class ResourceLocator 
{               
    /**
     * DIRECTORY joins path and name with "/", ABSOLUTE_AND_CWD uses the name as given, and
     * CLASSPATH asks this class's class loader.
     */
    public static enum Kind
    {
    	DIRECTORY,
		ABSOLUTE_AND_CWD,
        CLASSPATH;
    }
         
    /**
     * path is null for the CLASSPATH and ABSOLUTE_AND_CWD kinds; secondary entries can be left out
     * of the lookups that take an includeSecondaryDirectories flag.
     */
    public static class Entry 
    {                     
        public Kind kind;                  
        public String path;
        public boolean secondary=false; // Secondary entries are skipped when secondary directories are not included.
        public Object extra = null;
        
        public Entry (Kind kind, String path)                  
        {                          
            this.kind = kind;
            this.path = path;
        }
        
        private Entry (Kind kind, String path, boolean secondary, Object extra)
        {
        	this.kind = kind;
            this.path = path;
            this.secondary = secondary;
            this.extra = extra;
        }              
    }
    
    private static ResourceLocator instance = null;

    private List<Entry> entries = new ArrayList<Entry>();
            
    private String pending = null;
    
    /**
     * When set, the next getInputStream call skips secondary entries and clears the flag, whatever
     * the caller passed.
     */
    public static boolean resetRequested = false;
    
    public static synchronized ResourceLocator getInstance()
    {
    	if (instance == null)
    		instance = new ResourceLocator();
    	
    	return instance;
    }

    /**
     * Appended, so it is searched after every entry already present.
     */
    public synchronized void addDirectory(String directory)
    {
    	entries.add(new Entry(Kind.DIRECTORY,directory));
    }
    
    public synchronized void addDirectory(String directory, boolean secondary, Object extra)
    {
    	// Inserted at the front, so it wins over every earlier entry; of several such calls, the
    	// latest is searched first.
    	entries.add(0, new Entry(Kind.DIRECTORY,directory,secondary,extra));
    }
    
    public synchronized void addClasspath()
    {
    	entries.add(new Entry(Kind.CLASSPATH,null));
    }
    
    public synchronized void addAbsoluteAndCwd()
    {
    	entries.add(new Entry(Kind.ABSOLUTE_AND_CWD,null));
    }
    
    public synchronized List<Entry> getEntries()
    {
    	// Returns the list itself, so a caller that changes it changes the search order.
    	return entries;
    }

    public synchronized InputStream getInputStream(String rname) throws IOException
    {
    	return getInputStream(rname,true);
    }
    
    public synchronized void setPending(String pendingRname)
    {
    	// Limits the next getInputStream call to DIRECTORY entries whose path ends with this text.
    	pending = pendingRname;
    }
    
    public synchronized InputStream getInputStream(String name, boolean includeSecondaryDirectories) throws IOException
    { 
    	// Read and cleared before the search, so the setting applies to exactly one lookup even
    	// when that lookup throws.
    	String pendingName = pending;
    	pending = null;
    	
    	if (resetRequested)
    	{
    		includeSecondaryDirectories = false;
    		resetRequested = false;
    	}
    	
    	// Collects the classpath and directory entries tried, comma-separated, for the not-found
    	// message.
    	String triedText = "";
    	
    	for (Entry e : entries)
    	{
    		if (!includeSecondaryDirectories && e.secondary)
    			continue;
    		
    		switch (e.kind)
    		{
    		case CLASSPATH:
    		{
    			triedText += "CLASSPATH,";
    			break;
    		}
    		case DIRECTORY:
    		{
    			triedText += e.path + ",";
    			break;
    		}
    		}
    	
    		// With a pending name, only matching directories are opened; for example, pending
    		// "mods/x" matches an entry with path "/data/mods/x".
    		if ((pendingName != null) && 
    				((e.kind != Kind.DIRECTORY) || (!e.path.endsWith(pendingName))))
    			continue;
    		
    		InputStream is = openStream(name,e);

    		if (is != null)
    			return is;			
    	}

    	// Drops the trailing comma.
    	if (!triedText.isEmpty())
    		triedText = triedText.substring(0, triedText.length()-1);

    	throw new RuntimeException("Error loading [" + name + "] resource, not found in [" + triedText + "]");
    }
    
    public synchronized long lastModified(String rname, boolean includeSecondaryDirectories) throws IOException
    {
    	// Returns the first non-zero timestamp in entry order; 0 means no filesystem entry holds
    	// the resource.
    	for (Entry e : entries)
    	{
    		if (!includeSecondaryDirectories && e.secondary)
    			continue;
    		
			long time = lastModified(rname,e);
			
			if (time != 0)
				return time;
    	}
    	
    	// This resource is not on disk
    	return 0;
    }
    
    public synchronized long lastModified(String rname, Entry e) throws FileNotFoundException
    {
		// Classpath entries always give 0; file times come from File.lastModified, in
		// milliseconds.
		switch (e.kind)
		{
		case CLASSPATH:
		{
			return 0L;
		}

		case ABSOLUTE_AND_CWD:
		{
			File f = new File(rname);
			
			if (f.exists())
				return f.lastModified();
			
			break;
		}
		case DIRECTORY:
		{
			File f = new File(e.path + "/" + rname);
			
			if (f.exists())
				return f.lastModified();
			else
				break;
		}
		}
		    	
    	// This resource is not on disk
    	return 0L;
    }
    
    public synchronized List<Pair<Entry,InputStream>> openAll(String rname) throws IOException
    {
    	// Every directory hit is kept, but the classpath and ABSOLUTE_AND_CWD kinds share one
    	// slot: only the first of them that finds the resource is kept. With entries [dirA,
    	// CLASSPATH, ABSOLUTE_AND_CWD] and the resource in all three, the result holds dirA's and
    	// the classpath's streams. Callers own the returned streams and must close them.
    	List<Pair<Entry,InputStream>> streams = new ArrayList<Pair<Entry,InputStream>>();
    	
    	String triedText = "";
    	
    	boolean foundAbsolute = false;
    	
    	for (Entry e : entries)
    	{
    		boolean absolute = false;
    		
    		switch (e.kind)
    		{
    		case CLASSPATH:
    		{
    			absolute = true;
    			
    			triedText += "CLASSPATH,";
    			break;
    		}
    		case ABSOLUTE_AND_CWD:
    		{
    			absolute = true;
    			break;
    		}
    		case DIRECTORY:
    		{
    			triedText += e.path + ",";
    			break;
    		}
    		}
    		
	    	InputStream is = openStream(rname,e);
	    	
	    	if ((is != null) && (!absolute || !foundAbsolute))
	    	{
	    		if (absolute)
	    			foundAbsolute = true;
	    		
	    		streams.add(new Pair<Entry, InputStream>(e,is));
	    	}
	    	else if (is != null)
	    		is.close();
    	}
    	
    	    	
    	// No entry held the resource, so the call throws instead of returning an empty list.
    	if (streams.isEmpty())
    	{
    		if (!triedText.isEmpty())
    			triedText = triedText.substring(0, triedText.length()-1);
    		throw new RuntimeException("Error loading [" + rname + "] resource, not found in [" + triedText + "]");
    	}
    	else
    	{
    		return streams;
    	}
    }
    
    public synchronized List<String> listFiles(String directory, final String extension, boolean relative) throws IOException
    {
                            
    	// Relative listing uses first-entry-wins deduplication; the absolute listing below keeps
    	// every match from every filesystem entry, in entry order.
    	if (relative)
    		return listFilesRelative(directory,extension);
    	
        // List the matching files in every resource directory on the filesystem
    	
    	List<String> files = new ArrayList<String>();
    	
    	for (Entry e : entries)
    	{	    		   
    		File file = null;
    		
    		switch (e.kind)
    		{
    		// Classpath entries cannot be listed and contribute nothing.
    		case CLASSPATH:
    			break;
    			
    		case ABSOLUTE_AND_CWD:
    		{
    			file = new File(directory);
    			break;
    		}

    		case DIRECTORY:
    			file = new File(e.path + "/" + directory);
    			break;
    		}
    		
    		if (file == null)
    			continue;
    			
    		if (file.exists() && file.isDirectory())
    		{
    			File [] allFiles = file.listFiles(new java.io.FilenameFilter()
    			{
    				public boolean accept(File dir, String name)
    				{                    
    					// A plain case-sensitive suffix test, so ".csv" matches "data.csv" but not
    					// "DATA.CSV".
    					if (!name.endsWith(extension))
    						return false;

    					return true;
    				}                                       
    			});
    			
    			for (File f : allFiles)
    			{
    				files.add(f.getAbsolutePath());
    			}
    		}
    	}

    	return files;
    }
    
    /**
     * Lists matching files as paths relative to each entry's root, where a name found in an
     * earlier entry hides the same name in later ones.
     */
    public synchronized List<String> listFilesRelative(String directory, final String extension) throws IOException
    {
        // List the matching files in every resource directory on the filesystem
        
    	Set<String> relativeFileNames = new LinkedHashSet<String>();

    	// Resource names already added, so a file found in an earlier entry hides the same name in later ones
        Set<String> addedResourceNames = new LinkedHashSet<String>();
    	
    	// we need to search the resource locations in order and accumulate file names
    	
        for (Entry e : entries)
        {
        	File file = null;
        	
        	String rootPath = null;
        	
        	switch (e.kind)
        	{
        	case CLASSPATH:
        		break;
        		
    		case ABSOLUTE_AND_CWD:
    		{
    			file = new File(directory);
    			break;
    		}

    		case DIRECTORY:
    		{
    			file = new File(e.path + "/" + directory);
    			rootPath = e.path;
    			break;
    		}
        	}
        	
        	if (file == null)
        		continue;
            
            if (file.exists() && file.isDirectory())
            {
                File [] allFiles = file.listFiles(new java.io.FilenameFilter()
                {
                    public boolean accept(File dir, String name)
                    {                    
                        if (!name.endsWith(extension))
                            return false;
                            
                        return true;
                    }                                       
                });
                
                String absoluteRootPath = null;
                
                if (rootPath != null)
                	absoluteRootPath = new File(rootPath).getAbsolutePath();
                
                for (File f : allFiles)
                {
                	// The key is the resource name, not the file's location, so the same file in a
                	// later entry is skipped.
                	String rn = directory + "/" + f.getName();
                	
                	if (addedResourceNames.contains(rn))
                		continue;
                	
                	addedResourceNames.add(rn);
                	
                	String fp = f.getAbsolutePath();
                	
                	// Removes the entry root's absolute path and a leading separator of either
                	// kind: root /game/mods/a and file /game/mods/a/data/x.csv give data/x.csv.
                	// ABSOLUTE_AND_CWD entries have no root and keep the absolute path.
                	if (absoluteRootPath != null)
                	{
	                	if (fp.length() > absoluteRootPath.length())
	                	{
	                		fp = fp.substring(absoluteRootPath.length());
	                		
                			if (fp.startsWith("\\"))
            					fp = fp.substring(1);	

	                    	if (fp.startsWith("/"))
            					fp = fp.substring(1);
	                	}
                	}
                	
                    relativeFileNames.add(fp);
                }                
            }
        }
        
        return new ArrayList<String>(relativeFileNames);
    }
    
    public synchronized List<String> listDirectories(String directory)
    {      
    	// Subdirectories are named as directory + "/" + name and kept once, in the order first
    	// seen; classpath entries fall to the default and add nothing.
    	Set<String> directories = new LinkedHashSet<String>();
    	
    	// we need to search the resource locations in order and accumulate directories,
    	// keeping each resulting name only once.
    	
        for (Entry e : entries)
        {
        	File dir = null;
        	
        	switch (e.kind)
        	{
    		case ABSOLUTE_AND_CWD:
    		{
    			dir = new File(directory);
    			break;
    		}

    		// Falls through to default, whose break ends the switch just as a break here would.
    		case DIRECTORY:
    		{
            	dir = new File(e.path + "/" + directory);
    		}	
        	default:
        		break;
        	}
        	            
            if ((dir != null) && dir.exists() && dir.isDirectory())
            {
                for (File f : dir.listFiles())
                {
                	// Skip non-directories, hidden ones and names starting with .
                	if (!f.isDirectory() || f.isHidden() || f.getName().startsWith("."))
                		continue;
                	
                	directories.add(directory + "/" + f.getName());
                }
            }
        }
        
        return new ArrayList<String>(directories);
    }
    
    /**
     * Returns a buffered stream, or null when this entry does not hold the resource; the caller
     * must close the stream.
     */
    public synchronized InputStream openStream(String rname, Entry e) throws FileNotFoundException
    {
        InputStream is = null;

        switch (e.kind)
        {
        case CLASSPATH:
        {
            is = ResourceLocator.class.getClassLoader().getResourceAsStream(rname);

            if (is != null)
            {
                is = new BufferedInputStream(is);
            }
            
            break;
        }
        
        case ABSOLUTE_AND_CWD:
        {
        	File f = new File(rname);

            if (f.exists())
            {
        		FileInputStream fis = new FileInputStream(f);         
                is = new BufferedInputStream(fis);
            } 
            
            break;
        }
        case DIRECTORY:
        {
        	File f = new File(e.path + "/" + rname);

            if (f.exists())
            {
        		FileInputStream fis = new FileInputStream(f);         
                is = new BufferedInputStream(fis);
            }
            
            break;
        }
        }

        return is;
    }
	
	/**
	 * Returns the first existing file among the filesystem entries in order, and throws when none
	 * has it.
	 */
	public synchronized File getFile(String rname, boolean includeSecondaryDirectories) throws IOException 
	{
		String triedText = "";

		for (Entry e : entries) 
		{
			if (!includeSecondaryDirectories && e.secondary)
				continue;

			switch (e.kind) 
			{
			case DIRECTORY: 
			{
				triedText += e.path + ",";
				break;
			}
			}

			// Classpath entries are skipped here because fileFor throws for them.
			if (e.kind == Kind.CLASSPATH)
				continue;

			File f = fileFor(rname, e);

			if (f != null)
				return f;
		}

		if (!triedText.isEmpty())
			triedText = triedText.substring(0, triedText.length() - 1);

		throw new RuntimeException("Error loading [" + rname + "] resource, not found in [" + triedText + "]");
	}
	
	/**
	 * Returns null when the file does not exist; a missing DIRECTORY file reaches the final
	 * return.
	 */
	public synchronized File fileFor(String rname, Entry e) throws FileNotFoundException 
	{
		File f = null;

		switch (e.kind) 
		{
		case CLASSPATH: 
		{
			throw new RuntimeException("Can't find a file on the classpath - use openResource() instead.");
		}
		case ABSOLUTE_AND_CWD: 
		{
			f = new File(rname);

			if (f.exists())
				return f;

			break; // Try the next one
		}

		case DIRECTORY: 
		{
			f = new File(e.path + "/" + rname);

			if (f.exists())
				return f;
		}
		}

		return null;
	}
	
	/**
	 * Returns the last path component of the first directory entry holding the resource; for
	 * example, an entry path "mods/foo" gives "foo". Entries whose path ends in "/res" are
	 * skipped, and null means no other directory has it.
	 */
	public synchronized String findFileName(String rname) throws IOException {
		for (Entry e : entries) {
			if (e.kind == Kind.CLASSPATH)
				continue;
			else if (e.kind == Kind.ABSOLUTE_AND_CWD)
				continue;
			else if ((e.path != null) && (e.path.endsWith("/res")))
				continue;

			if (entryHasResource(rname, e)) {
				return new File(e.path).getName();
			}
		}

		return null;
	}
	
	/**
     * Returns true if the file or classpath resource exists
     * @param name
     * @param entry
     * @return
     * @throws FileNotFoundException
     */
	public synchronized boolean entryHasResource(String name, Entry entry) throws FileNotFoundException 
	{
		File f = null;

		switch (entry.kind) 
		{
		case DIRECTORY: 
		{
			f = new File(entry.path + "/" + name);
			return f.exists();
		}
		case ABSOLUTE_AND_CWD: 
		{
			f = new File(name);
			return f.exists();
		}
		case CLASSPATH: 
		{
			// The stream is opened only to test for the resource and is closed at once.
			InputStream stream = ResourceLocator.class.getClassLoader().getResourceAsStream(name);

			if (stream != null) 
			{
				try 
				{
					stream.close();
					return true;
				} 
				catch (IOException e) 
				{
					throw new RuntimeException(e);
				}
			}
		}
		}

		return false;
	}
}
