/**
 * Mutable integer coordinate pair with public fields.
 */
public final class Point {
	public int posX;
	public int posY;

}
