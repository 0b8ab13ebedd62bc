/*
 * Measures nested wall-clock durations. begin pushes a timed sample onto a stack; end pops it,
 * converts the elapsed ticks to seconds and merges it into the enclosing sample, so repeated call
 * paths collapse into one tree node with summed time and call count. Samples that end with nothing
 * open collect under a root node, and every sample is also totalled by name regardless of where it
 * was nested. report prints the tree, reportTotals prints the flat per-name totals, and all state
 * is static and shared by every caller, so begin and end calls must pair up.
 */
package com.fs.profiler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.lwjgl.Sys;

/**
 * A small, fast profiler. Use as follows:
 * <p>
 * <pre>
 * 	Profiler.setEnabled(true);
 * 
 * 	Profiler.begin("Top level method");
 *
 * 		for (int i=0;i<5;i++)
 * 		{
 * 			Profiler.begin("Main Loop");		
 * 	
 * 			Profiler.begin("Another Method");
 * 				...
 * 			Profiler.end(); // Another Method
 * 
 * 			Profiler.begin("Another Method");
 * 				...
 * 			Profiler.end(); // Another Method
 * 
 * 			Profiler.end(); // Main Loop
 * 		}
 * 	
 * 		Profiler.begin("Another Method 2");
 * 			...
 * 		Profiler.end(); // Another Method 2
 * 
 * 	Profiler.end(); // Top level method
 * 
 * 	Profiler.report();
 * 
 * </pre>
 */
public class Profiler
{	
	/**
	 * When false, begin, end and report return immediately, so no samples are recorded or printed.
	 */
	private static boolean enabled = false;
	
	/**
	 * Open samples, innermost last; a still-open sample receives its children as they finish.
	 */
	private static List<Node> stack = new ArrayList<Node>();
	
	/**
	 * Deepest nesting and longest name seen so far; together they size the report's name column at
	 * two spaces per level plus the name.
	 */
	private static int maxDepth = 0;
	private static int maxNameLength = 0;
	
	/**
	 * Parent of samples that end while nothing is open; previousRoot holds the single tree saved
	 * by pushRoot.
	 */
	private static Node root = new Node("root");
	private static Node previousRoot = null;
	/**
	 * Per-name totals across every nesting position, filled by accumulate and printed by
	 * reportTotals.
	 */
	private static Map<String,Node> nodes = new HashMap<String,Node>();
	
	/**
	 * One-shot: the next end() that pops a sample with this name discards that sample and clears
	 * the setting.
	 */
	private static String skipName = null;
	
	private static Logger log = Logger.getLogger(Profiler.class);
	
	/**
	 * One sample or, after merging, all samples with one name on one path; calls starts at 1
	 * because a fresh node is one call, and merging adds the counts.
	 */
	private static class Node
	{
		private Node(String name)
		{
			this.name = name;
		}
		
		String name;
		
		double startTime;
		double endTime;
		double time;
		int calls = 1;
		List<Node> children = new LinkedList<Node>();	
	}
	
	/**
	 * Ticks per second, used to turn Sys.getTime() ticks into seconds.
	 */
	private static double timerResolution;
	
	static
	{
		timerResolution = Sys.getTimerResolution();
	}
	
	public static void skip(String name)
	{
		skipName = name;
	}
	
	/**
	 * A second pushRoot before popRoot replaces the saved tree. The per-name totals in nodes keep
	 * growing across both trees.
	 */
	public static void pushRoot()
	{
		previousRoot = root;
		root = new Node("root");
	}
	
	public static void popRoot()
	{
		root = previousRoot;
		previousRoot = null;
	}
	
	public static void setEnabled(boolean enable)
	{				
		enabled = enable;
	}
	
	public static void begin(String name)
	{		
		if (!enabled)
			return;
		
		Node n = new Node(name);
		
		stack.add(n);
		
		// Catches begin calls that have no matching end; the message lists every open sample name,
		// outermost first.
		if (stack.size() > 50)
		{
			String contents = "";
			
			for (Node s : stack)
				contents += s.name + "\n";
			
			throw new RuntimeException("Nested samples > 50 - make sure all begin() and end() calls are matched up. Contents: " + contents);
		}
		
		if (stack.size() > maxDepth)
			maxDepth = stack.size();
		
		if (maxNameLength < name.length())
			maxNameLength = name.length();
		
		n.startTime = now();	
	}
	
	public static void end()
	{
		if (!enabled)
			return;
			
		if (stack.isEmpty())
			throw new RuntimeException("No sample to end - make sure all begin() and end() calls are matched up.");
		
		// end takes no name, so it always closes the most recent begin.
		Node n = stack.remove(stack.size()-1);
		
		// The skipped sample is dropped before timing, so it adds nothing to the totals or the
		// tree, and any children already merged into it are lost with it.
		if ((skipName != null) && skipName.equals(n.name))
		{
			skipName = null;
			return;
		}
		
		n.endTime = now();
		n.time = n.endTime - n.startTime;		
		
		// Records only this node's own time; its children were added to the totals when they
		// ended.
		accumulate(n);
		
		// Merging into the still-open parent means the parent carries its whole subtree when it
		// closes. In main, the ten "Sub 1" samples become one node with 10 calls, holding one "Sub
		// 1.1" node with 100 calls.
		if (!stack.isEmpty())
			mergeInto(stack.get(stack.size()-1),n);
		else
			mergeInto(root,n);
	}
	
	public static void report()
	{			
		if (!enabled)
			return;
		
		// For example, depth 3 and a longest name of 11 characters give a 17-column name field.
		int idSpacing = maxDepth*2 + maxNameLength;
		
		printHeader(idSpacing);
		
		sortByTime(root.children);
		
		// Each top-level node is passed as its own total, so the percentages in each subtree are
		// relative to that sample.
		for (Node n : root.children)
			printNode(0,idSpacing,n,n.time,true);
	}
	
	public static void reportTotals()
	{	
		List<Node> totals = new LinkedList<Node>(nodes.values());
		
		sortByTime(totals);
		
		// A nested name's time also lies inside its ancestors' totals, so this percentage column
		// can add up to more than 100.
		double totalTime = 0.0;
		
		for (Node n : root.children)
			totalTime += n.time;
		
		int idSpacing = maxNameLength;
		
		printHeader(idSpacing);
		
		for (Node n : totals)
			printNode(0,idSpacing,n,totalTime,false);
	}
	
	/**
	 * A child with the same name absorbs source's time and calls, and source's children are merged
	 * into that child recursively; otherwise source becomes a new child with its subtree intact.
	 */
	private static void mergeInto(Node into, Node source)
	{			
		for (Node sub : into.children)
			if (sub.name.equals(source.name))
			{
				sub.time += source.time;
				sub.calls += source.calls;
				
				for (Node n : source.children)
					mergeInto(sub,n);
				
				return;
			}
		
		into.children.add(source);
	}
	
	private static void accumulate(Node node)
	{
		Node acc = nodes.get(node.name);
		
		if (acc == null)
		{
			// A copy is stored rather than node itself, because node goes into the tree and later
			// merges would add to it, counting that time twice in the totals.
			acc = new Node(node.name);
			acc.time = node.time;
			acc.calls = node.calls;
			
			nodes.put(acc.name,acc);
		}
		else
		{
			acc.time += node.time;
			acc.calls += node.calls;
		}
	}
	
	private static void printHeader(int idSpacing)
	{
		String line = "";
		
		// 32 is the width of the three headings: 10 for Calls and 11 each for Duration and
		// Percent.
		for (int i=0;i<idSpacing+32;i++)
			line += "-";
		
		String id = "ID";
		String spacing = "";
		
		for (int i=0;i<idSpacing - id.length();i++)
			spacing += " ";	
		
		log.info(String.format("%s%s%s%s%s",id,spacing,"     Calls","   Duration","    Percent"));
		log.info(line);
	}
	
	private static void printNode(int level, int idSpacing, Node node, double totalTime, boolean recurse)
	{
		String levelSpacing = "";
		
		for (int i=0;i<level;i++)
			levelSpacing += "  ";
		
		String spacing = "";
		
		// Indent, name and padding together fill idSpacing, so the number columns line up.
		for (int i=0;i<idSpacing - levelSpacing.length() - node.name.length();i++)
			spacing += " ";
		
		double percent = 0.0;
		
		if (totalTime != 0.0)
			percent = (node.time / totalTime)*100.0;
		
		printLine(levelSpacing,node.name,spacing,node.time,percent,node.calls);
		
		if (recurse)
		{
			Node other = null;
			
			if (!node.children.isEmpty())
			{
				// "Other" is the part of node's time not spent in any child; its calls of 0 print
				// as "-". It is added before sorting so it ranks among its siblings, and removed
				// afterwards so later merges and reports see the tree unchanged.
				double timeLeft = node.time;
				
				for (Node n : node.children)
					timeLeft -= n.time;
				
				other = new Node("Other");
				other.calls = 0;
				other.time = timeLeft;
				
				node.children.add(other);
			}
			
			sortByTime(node.children);
			
			for (Node sub : node.children)
				printNode(level+1,idSpacing,sub,totalTime,true);		
			
			node.children.remove(other);
		}
	}
	
	private static void sortByTime(List<Node> nodes)
	{
		// Sorts by descending time; Collections.sort is stable, so equal times keep their order.
		Collections.sort(nodes, new Comparator<Node>()
		{

			@Override
			public int compare(Node o1, Node o2) 
			{
				if (o1.time > o2.time)
					return -1;
				else if (o1.time < o2.time)
					return 1;
				else 
					return 0;
			}	
			
		});
	}
	
	private static void printLine(String levelSpacing, String name, String spacing, double time, double percent, int calls)
	{
		String callsStr = String.format("% 10d",calls);
		
		if (calls == 0)
			callsStr = "         -";
		
		// The time column is 10 digits plus "s" and the percent column 10 plus "%", matching the
		// 11-wide headings.
		String line = String.format("%s%s%s%s% 10.2fs% 10.2f%%",levelSpacing,name,spacing,callsStr,time,percent);
		
		log.info(line);
	}

	private static double now()
	{
		return Sys.getTime() / timerResolution;
	}
	
	private static void sleep(long msec)
	{
		try 
		{
			Thread.sleep(msec);
		} 
		catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * "Sub 1.1" runs both inside "Sub 1" and directly under "Main", so report shows two separate
	 * nodes while reportTotals shows one entry with 101 calls.
	 */
	public static void main(String[] args)
	{
		setEnabled(true);
		
		begin("Main");
		
		for (int i=0;i<10;i++)
		{
			begin("Sub 1");
	
			for (int j=0;j<10;j++)
			{
				begin("Sub 1.1");
				
				sleep(10);
				
				end();		
			}
			
			end();
			
		}		
		
		begin("Sub 2");
		
		sleep(10);
		
		end();		
		
		begin("Sub 1.1");
		
		sleep(1);
		
		end();				
		
		end();
		
		report();
		
		System.out.println();
		
		reportTotals();
	}
}
