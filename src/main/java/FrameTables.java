/**
 * Holds constant lookup tables for the classes that implement it: menu tables whose rows each hold
 * five ints, two eight-entry offset tables, an eight-step fixed-point cosine and sine pair, and a
 * width table. Interface fields are implicitly static and final, but the arrays stay writable, so
 * a write to any element changes it for every user.
 */
public interface FrameTables {

	/**
	 * Each row holds five values.
	 */
	public static final int[][] practiceHoleMenu = { { 113, 0, 20, 67, 2 },
			{ 0, 1, 20, 81, 2 } };

	/**
	 * The fourth value rises by 15 per row, from 78 to 153, while the second value counts 0 to 5.
	 */
	public static final int[][] mainMenu = { { 25, 0, 22, 78, 34 },
			{ 2, 1, 20, 93, 34 }, { 3, 2, 20, 108, 34 }, { 4, 3, 20, 123, 34 },
			{ 5, 4, 20, 138, 34 }, { 85, 5, 20, 153, 34 } };

	/**
	 * Same 15-step spacing as mainMenu, but the first two rows carry 16 and 17 as second value
	 * before the count resumes at 1.
	 */
	public static final int[][] tourMainMenu = { { 1, 16, 20, 78, 34 },
			{ 20, 17, 20, 93, 34 }, { 2, 1, 20, 108, 34 },
			{ 3, 2, 20, 123, 34 }, { 4, 3, 20, 138, 34 }, { 5, 4, 20, 153, 34 },
			{ 85, 5, 20, 168, 34 } };

	public static final int[][] optionsMenu = { { 12, 0, 18, 78, 18 },
			{ 13, 1, 18, 93, 18 }, { 14, 2, 18, 108, 18 },
			{ 77, 3, 18, 123, 18 }, { 87, 4, 18, 138, 18 },
			{ 91, 5, 18, 153, 18 } };

	/**
	 * The second value skips 4, so it is not a plain row index here; the fourth value steps by 14
	 * from 67.
	 */
	public static final int[][] gameOptionsMenu = { { 12, 0, 20, 67, 18 },
			{ 13, 1, 20, 81, 18 }, { 14, 2, 20, 95, 18 },
			{ 77, 3, 20, 109, 18 }, { 91, 5, 20, 123, 18 } };

	public static final int[][] gameModeMenu = { { 115, 0, 18, 78, 34 },
			{ 116, 1, 18, 93, 34 }, { 18, 2, 18, 108, 34 } };

	public static final int[][] gameMenu = { { 28, 0, 20, 67, 34 },
			{ 29, 1, 20, 81, 34 }, { 30, 2, 20, 95, 34 },
			{ 32, 3, 20, 109, 34 }, { 5, 4, 20, 123, 34 },
			{ 4, 5, 20, 137, 34 } };

	public static final int[][] practiceMenu = { { 99, 0, 18, 78, 34 },
			{ 100, 1, 18, 93, 34 } };

	public static final int[][] roundMenu = { { 97, 0, 18, 78, 34 },
			{ 98, 1, 18, 93, 34 }, { 99, 2, 18, 108, 34 },
			{ 100, 3, 18, 123, 34 }, { 101, 4, 18, 138, 34 }, };

	public static final int[][] helpMenu = { { 81, 0, 21, 78, 34 },
			{ 2, 1, 21, 93, 34 } };

	public static final byte[] golferOffsetX = { -17, -22, -22, -16, -11, -2, -2, -7 };
	public static final byte[] golferOffsetY = { -30, -26, -23, -20, -18, -25, -32,
			-33 };
	/**
	 * Fixed point with 1 << 14 (16384) as one; index k is k eighth-turns, and the diagonals use 3
	 * << 12 (12288, that is 0.75).
	 */
	public static final int[] cosineTable = { 1 << 14, 3 << 12, 0, -3 << 12,
			-1 << 14, -3 << 12, 0, 3 << 12 };
	public static final int[] sineTable = { 0, 3 << 12, 1 << 14, 3 << 12, 0,
			-3 << 12, -1 << 14, -3 << 12 };

	/**
	 * One entry is zero.
	 */
	public static final int[] glyphWidths = { 4, 3, 6, 11, 11, 11, 9, 3, 6,
			6, 9, 9, 5, 9, 3, 10, 11, 5, 11, 11, 11, 11, 11, 11, 11, 11, 3, 5,
			7, 9, 7, 11, 11, 11, 11, 10, 11, 11, 11, 11, 11, 5, 11, 11, 11, 11,
			11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 0, 11, 12,
			12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 7, 12, 12, 12,
			12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12 };

}
