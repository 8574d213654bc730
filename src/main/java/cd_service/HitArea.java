/*
 * Stores a rectangle and tests whether a point lies inside it, counting the right and bottom edges
 * as inside.
 */
package cd_service;

class HitArea
{
	int x, y, width, height;

	void setBounds(int x, int y, int width, int height)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	boolean contains(int x, int y)
	{
		return (x >= this.x) &&
			(x <= this.x+this.width) &&
			(y >= this.y) &&
			(y <= this.y+this.height);
	}
}
