/*
 * Two values held together, such as a search entry and the stream opened from it.
 */
package com.fs.util.container;

public class Pair<A, B>
{
	public A first;
	public B second;
	
	public Pair(A first, B second)
	{
		this.first = first;
		this.second = second;
	}
}
