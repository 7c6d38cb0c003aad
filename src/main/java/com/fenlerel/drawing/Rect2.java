/*
 * Integer rectangle stored by its edges, where right is left plus width and bottom is top plus
 * height. The width/height constructor, moveTo and setSize all keep that relation.
 */
package com.fenlerel.drawing;

public class Rect2
{
	public int left, top;
	public int right, bottom;

	@SuppressWarnings("unused")
	public Rect2()
	{
	}

	public Rect2(int x, int y, int w, int h)
	{
		left = x;
		top = y;
		right = x + w;
		bottom = y + h;
	}

	public Rect2(Rect2 r)
	{
		left = r.left;
		top = r.top;
		right = r.right;
		bottom = r.bottom;
	}

	public int width()
	{
		return right - left;
	}

	/**
	 * Rectangles that only touch still overlap and give a zero-width or zero-height result, while
	 * fully separate ones give an all-zero Rect2. For example, (0,0)-(10,10) with (5,5)-(20,20)
	 * clamps to (5,5)-(10,10).
	 */
	public Rect2 intersect(int left1, int top1, int right1, int bottom1)
	{
		if (this.left > right1 || this.top > bottom1
				|| this.right < left1
				|| this.bottom < top1) return new Rect2();

		if (left1 <= left) left1 = left;
		if (top1 <= top) top1 = top;
		if (right1 >= right) right1 = right;
		if (bottom1 >= bottom) bottom1 = bottom;

		return new Rect2(left1, top1, right1 - left1, bottom1 - top1);
	}

	public boolean contains(int x, int y)
	{
		// All four edges are inclusive, so points on the right and bottom edges count as inside.
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	public int height()
	{
		return bottom - top;
	}

	public void moveTo(int newLeft, int newTop)
	{
		int w = width();
		int h = height();

		left = newLeft;
		top = newTop;
		right = newLeft + w;
		bottom = newTop + h;
	}

	public Point2 getLocation()
	{
		return new Point2(left, top);
	}

	public void setSize(int width, int height)
	{
		right = left + width;
		bottom = top + height;
	}

	public Point2 getBottomRight()
	{
		return new Point2(right, bottom);
	}
}
