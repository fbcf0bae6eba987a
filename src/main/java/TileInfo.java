/**
 * Ground tiles 0..32 and map objects 0..47. kinds: 0 blocks, above 0 is walkable. flagValues and
 * entityFlags: 0 or more blocks. Objects are drawn from tile-pack frame 33 + id, offsetX and
 * offsetY to the left of and above their cell.
 */
public final class TileInfo {
	/**
	 * Ground tile 0 is the only blocking kind; tiles 1 to 32 are all walkable.
	 */
	public static final int[] kinds = new int[] { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	public static final int[] flagValues = new int[48];
	public static final int[] widths = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	/**
	 * The widths array itself, so every object stays one cell each way.
	 */
	public static final int[] heights = widths;
	public static final int[] offsetX = new int[48];
	/**
	 * The same array as EnemyTypes.spriteOffsetY: all 48 objects are drawn 29 px above their cell.
	 */
	public static final int[] offsetY = EnemyTypes.spriteOffsetY;
	public static final int[] originCol = new int[48];
	public static final int[] entityFlags = new int[25];
}
