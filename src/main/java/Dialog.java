/*
 * Reads scripted dialog from a binary stream and pages through it a few characters at a time.
 * select picks a group and rewinds it, draw renders the label and up to two rows of the current
 * line, and handleKey advances. The cursors current, lineIndex and charOffset are shared by all
 * three methods.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Dialog {
	public String[] names;
	public int[] counts;
	public String[] labels;
	public String[][] lines;
	public int[][] indices;
	private int current = 0;
	public int groupCount;
	private int charsPerLine = 10;
	public static final String[] itemNames = new String[] { "\u751f\u547d", "\u5b50\u5f39", "\u624b\u96f7" };
	private int lineIndex;
	private int charOffset;
	private int scrollOffset;

	/**
	 * Stream layout: a byte count of names, each a short length plus UTF-8 bytes, then labels in
	 * the same form. Next comes a byte group count, and each group has a byte entry count followed
	 * by entries of a byte label index and length-prefixed UTF-8 text. A read error is logged and
	 * leaves the tables filled only up to that point.
	 */
	public Dialog(DataInputStream dis) {
		this.lineIndex = 0;
		this.charOffset = 0;
		this.scrollOffset = 22;
		try {
			byte nameCount = dis.readByte();
			this.names = new String[nameCount];
			for (int i = 0; i < nameCount; ++i) {
				short nameLen;
				byte[] b = new byte[nameLen = dis.readShort()];
				dis.readFully(b, 0, nameLen);
				this.names[i] = new String(b, 0, nameLen, "UTF-8");
			}
			byte labelCount = dis.readByte();
			this.labels = new String[labelCount];
			for (int j = 0; j < labelCount; ++j) {
				short labelLen;
				byte[] b = new byte[labelLen = dis.readShort()];
				dis.readFully(b, 0, labelLen);
				this.labels[j] = new String(b, 0, labelLen, "UTF-8");
			}
			this.groupCount = dis.readByte();
			this.counts = new int[this.groupCount];
			this.lines = new String[this.groupCount][];
			this.indices = new int[this.groupCount][];
			for (int k = 0; k < this.groupCount; ++k) {
				this.counts[k] = dis.readByte();
				this.indices[k] = new int[this.counts[k]];
				this.lines[k] = new String[this.counts[k]];
				for (int l = 0; l < this.counts[k]; ++l) {
					// Picks the label shown while this entry is on screen; draw uses it as an
					// index into labels.
					this.indices[k][l] = dis.readByte();
					short textLen;
					byte[] b2 = new byte[textLen = dis.readShort()];
					dis.readFully(b2, 0, textLen);
					this.lines[k][l] = new String(b2, 0, textLen, "UTF-8");
				}
			}
		} catch (Exception e) {
			Log.printText(e.getMessage());
		}

	}

	/**
	 * Starts the given group at its first line and first character.
	 */
	public final void select(int index) {
		this.current = index;
		this.lineIndex = 0;
		this.charOffset = 0;
	}

	/**
	 * The label box sits at y 145 and the text box at y 170. With scrollOffset 22 the label is
	 * drawn at y 148 and the two text rows at y 175 and y 196.
	 */
	public final void draw(Graphics g) {
		drawFrameBox(g, 0, 145, 60, 25);
		g.setColor(2460211);
		g.drawString(this.labels[this.indices[this.current][this.lineIndex]], 30, 170 - this.scrollOffset,
				Graphics.TOP | Graphics.HCENTER);
		drawFrameBox(g, 0, 170, 176, 50);
		g.setColor(0);
		int start;
		int end;
		// A 15-character line at offset 0 draws characters 0 to 9 on the first row and 10 to 14 on
		// the second. When the rest fits in one row, the second row is skipped.
		if ((end = (start = this.charOffset) + this.charsPerLine) >= this.lines[this.current][this.lineIndex]
				.length()) {
			g.drawString(
					this.lines[this.current][this.lineIndex].substring(start,
							this.lines[this.current][this.lineIndex].length()),
					10, 195 - this.scrollOffset + 2, Graphics.TOP | Graphics.LEFT);
			return;
		}
		g.drawString(this.lines[this.current][this.lineIndex].substring(start, end), 10, 195 - this.scrollOffset + 2, Graphics.TOP | Graphics.LEFT);
		
		start = end;
		if ((end = end + this.charsPerLine) >= lines[this.current][this.lineIndex].length()) {
			g.drawString(this.lines[this.current][this.lineIndex].substring(start,
					this.lines[this.current][this.lineIndex].length()), 
					10, 220 - this.scrollOffset - 2, Graphics.TOP | Graphics.LEFT);
		} else {
			g.drawString(this.lines[this.current][this.lineIndex].substring(start, end), 10, 220 - this.scrollOffset - 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final boolean handleKey(int keyCode) {
		switch (keyCode) {
		case '5':
		case -5:
			// Only keys '5' and -5 advance, each time skipping the two rows just shown; a
			// 15-character line moves to offset 20 and so on to the next line.
			charOffset += charsPerLine * 2;
			if (this.charOffset >= lines[current][lineIndex].length()) {
				this.charOffset = 0;
				// Past the group's last line the cursors rewind, and true tells the caller the
				// group has been read through.
				if (++this.lineIndex >= this.lines[this.current].length) {
					this.lineIndex = 0;
					this.charOffset = 0;
					return true;
				}
			}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * Fills five nested rounded rectangles inset by 0, 1, 2, 4 and 5 px, so each colour shows as a
	 * border around the next.
	 */
	public static void drawFrameBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(0);
		g.fillRoundRect(x, y, w, h, 2, 2);
		g.setColor(8585216);
		g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, 2, 2);
		g.setColor(14014831);
		g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, 2, 2);
		g.setColor(16760512);
		g.fillRoundRect(x + 4, y + 4, w - 8, h - 8, 2, 2);
		g.setColor(13082194);
		g.fillRoundRect(x + 5, y + 5, w - 10, h - 10, 2, 2);
	}
}
