/*
 * Mutable integer x, y pair, which Rect2 returns for its corners.
 */
package com.fenlerel.drawing;

public class Point2
{
	public int x;
	public int y;

	public Point2()
	{
	}

	public Point2(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
