/**
 * Per-type data of the entities that levels hold, indexed by type 0..24, and sprite offsets of the
 * object frames (tile-pack frame 33 + id) indexed by id 0..47. Types 0, 1 and 2 are the fighters;
 * categories: 0 fighter, 1 static figure, 2 item, 3 person who talks and gives, 4 one-shot
 * trigger, 5 standing one.
 */
public final class EnemyTypes {
	/**
	 * Type 3 is the only talker; 8 to 11 are items, 12 to 16 one-shot triggers, 6, 7, 17 and 18
	 * standing ones, and 4, 5 and 19 to 24 static figures.
	 */
	public static final int[] categories = new int[] { 0, 0, 0, 3, 1, 1, 5, 5, 2, 2, 2, 2, 4, 4, 4, 4, 4, 5, 5,
			1, 1, 1, 1, 1, 1 };
	public static final int[] widthCells = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1 };
	/**
	 * Height and depth are the width array itself, so changing one entry changes all three sizes
	 * of that type.
	 */
	public static final int[] heightCells = widthCells;
	public static final int[] depthCells = widthCells;
	// Object frames are 32 wide and 45 high, so they stand on their 32x16 cell.
	public static final int[] spriteOffsetX = new int[48];
	/**
	 * TileInfo.offsetY is this same array, so an edit here reaches both.
	 */
	public static final int[] spriteOffsetY = new int[] { 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29,
			29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29, 29,
			29, 29, 29, 29, 29, 29, 29, 29, 29, 29 };
}
