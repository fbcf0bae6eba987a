/*
 * Holds one block of UTF-8 text and count+1 character offsets; getString returns the text between
 * offsets i and i+1.
 */
import java.io.DataInputStream;

public final class TextTable {
	private String text;
	public int count;
	private short[] offsets;

	public TextTable(DataInputStream dis) {
		try {

			this.count = dis.readUnsignedShort();
			this.offsets = new short[this.count + 1];
			for (int i = 0; i <= this.count; ++i) {
				this.offsets[i] = dis.readShort();
			}
			int length;
			byte[] b = new byte[length = dis.readInt()];
			dis.readFully(b, 0, length);
			this.text = new String(b, 0, length, "UTF-8");
		} catch (Exception e) {
			Log.printText(e.getMessage());
			this.count = 0;
		}
		System.gc();

	}

	public final String getString(int i) {
		if (i >= 0 && i < this.count) {
			// Offsets are unsigned 16-bit char positions, so with offsets {0, 5, 9} string 1 is
			// characters 5 to 8. An index out of range, or a failed load, gives an empty string.
			return this.text.substring(this.offsets[i] & 0xFFFF, this.offsets[i + 1] & 0xFFFF);
		}
		return "";
	}
}
