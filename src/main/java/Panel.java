/*
 * Keeps the whole pack as raw byte arrays and decodes an entry into an Image only when it is first
 * asked for, caching it by index; streams are opened over the same arrays, which
 * ByteArrayInputStream does not copy. Every accessor goes through load, which does nothing once
 * entries is set. The cursor that readImage and readData share survives clear, so after a clear
 * the sequential reads continue with the following entry.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A resource pack: the resource "/" + name holds its entries one after another, each an int length
 * followed by its bytes; images are PNG. The first imageCount entries are reached by index, and
 * readImage and readData go on in order after them. The pack is read on load or on first use;
 * clear drops it with its decoded images, and the next use reads it again. The
 * cache size that callers pass is not needed here.
 */
public final class Panel {
	public Image image;
	private String name;
	private byte[][] entries;
	private Image[] images;
	private int next;

	public Panel(char name, int imageCount, int cacheSize) {
		this.name = "/" + name;
		this.next = imageCount;
	}

	public final void load() {
		if (this.entries != null) {
			return;
		}
		Vector list = new Vector();
		try {
			DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(this.name));
			try {
				// Only an EOFException ends this loop; an entry cut short there is left out.
				while (true) {
					byte[] b = new byte[dis.readInt()];
					dis.readFully(b);
					list.addElement(b);
				}
			} catch (EOFException e) {
			}
			dis.close();
		} catch (Exception e) {
			// Any other failure keeps whatever was read so far; a missing resource leaves the pack
			// empty.
			Log.printText(e + " in pack " + this.name);
		}
		this.entries = new byte[list.size()][];
		list.copyInto(this.entries);
		this.images = new Image[this.entries.length];
	}

	public final Image getImage(int n) {
		this.load();
		if (this.images[n] == null) {
			this.images[n] = Image.createImage(this.entries[n], 0, this.entries[n].length);
		}
		return this.images[n];
	}

	public final void setFrame(int n) {
		this.image = this.getImage(n);
	}

	public final Image readImage() {
		return this.getImage(this.next++);
	}

	public final DataInputStream openStream(int n) {
		this.load();
		return new DataInputStream(new ByteArrayInputStream(this.entries[n]));
	}

	public final DataInputStream readData() {
		return this.openStream(this.next++);
	}

	public final void releaseData() {
		System.gc();
	}

	public final void close() {
	}

	public final void clear() {
		this.image = null;
		this.images = null;
		this.entries = null;
	}
}
