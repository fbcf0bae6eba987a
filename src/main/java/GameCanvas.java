/*
 * run repaints about every 70 ms until stop is called. paint steps a small state machine through
 * splash, resource loading, a sliding image, game init and a hold, then enters game mode.
 * keyPressed and keyReleased only record codes, which paint passes to the controller each frame.
 * drawHelp renders paged help text from textTable.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a loading sequence, then hands every frame to GameController. GameController.KEY_NONE in
 * the key fields means no key.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private int pendingKey;
	public int keyCode;
	public int releasedKey;
	public int idleTicks;
	private GameController controller;
	private boolean stopped;
	private int state = 0;
	private Image image;
	public TextTable textTable;
	public int page;
	public int pageCount;
	public int lineCount;
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public GameCanvas() {
		this.controller = new GameController(this);
		this.pendingKey = GameController.KEY_NONE;
		this.keyCode = GameController.KEY_NONE;
		this.releasedKey = GameController.KEY_NONE;
		this.idleTicks = 0;
		this.stopped = false;
		this.setFullScreenMode(true);
	}

	public final void stop() {
		this.stopped = true;
	}

	/**
	 * Each pass repaints synchronously, then yields until 70 ms after it began. Leaving the loop,
	 * whether normally or through an exception, ends the application with notifyDestroyed.
	 */
	public final void run() {
		try {
			while (!this.stopped) {
				long deadline = System.currentTimeMillis() + 70L;
				this.repaint();
				this.serviceRepaints();
				while (deadline > System.currentTimeMillis()) {
					Thread.yield();
				}
			}
		} catch (Exception ex) {
		}
		Gamelet.instance.notifyDestroyed();
	}

	public final void paint(Graphics g) {
		if (this.state < 0) {
			this.controller.changeState();
			// pendingKey is handed over once and cleared, so a press reaches the controller on a
			// single frame, while keyCode stays set until a release is seen.
			this.controller.keyCode = this.pendingKey;
			this.pendingKey = GameController.KEY_NONE;
			this.controller.paint(g);
			this.idleTicks++;
			if (this.releasedKey != GameController.KEY_NONE) {
				this.releasedKey = GameController.KEY_NONE;
				this.keyCode = GameController.KEY_NONE;
			}
			System.gc();
			return;
		}
		// The labelled blocks route the states: state 1 breaks out to the slide-in drawing below,
		// state 2 to the final hold, and every other state returns from inside the switch.
		lastFrames: {
			slideIn: {
				switch (this.state) {
				case 0: {
					Panel pack = new Panel('l', 0, 0);
					this.image = pack.readImage();
					this.controller.fillBackground(g, 16777215);
					pack.setFrame(0);
					GameController.drawClippedImage(g, this.image, 30, 26, 0, 0, 116, 77);
					GameController.drawClippedImage(g, this.image, 5, 129, 116, 0, 61, 77);
					this.image = pack.readImage();
					pack.close();
					// State 0 only draws the splash and reads the loading image, so initResources
					// runs on the following frame.
					this.state = 10;
					return;
				}
				case 1:
					break slideIn;
				case 2:
					break lastFrames;
				case 10:
					this.controller.frameCounter = 5;
					this.controller.initResources();
					this.state = 1;
					return;
				case 20:
					this.controller.initGame();
					this.state = 2;
					return;
				default:
					return;
				}
			}

			g.setColor(16777215);
			g.fillRect(75, 127, 101, 93);
			// frameCounter runs from 5 down to 0, moving the image from x 155 to x 75 in 16-pixel
			// steps over six frames before state 20.
			g.drawImage(this.image, 75 + (this.controller.frameCounter * 16), 127, Graphics.TOP | Graphics.LEFT);
			this.controller.frameCounter--;
			if (this.controller.frameCounter < 0) {
				this.state = 20;
			}
			return;
		}

		g.setColor(16777215);
		g.fillRect(75, 127, 101, 93);
		g.drawImage(this.image, 75, 127, Graphics.TOP | Graphics.LEFT);
		this.controller.loadFrames++;
		// When the hold ends, the loading image is released, the title state is queued, and a
		// negative state switches paint to game mode.
		if (this.controller.loadFrames == 10) {
			this.image = null;
			System.gc();
			this.controller.nextState = GameController.STATE_TITLE;
			this.pendingKey = GameController.KEY_NONE;
			this.state = -100;
		}
	}

	public final void drawHelp(Graphics g) {
		// Soft key 2 returns to the previous state; '6' or -4 and '4' or -3 move one page forward
		// or back within pageCount.
		switch (this.controller.keyCode) {
		case GameController.KEY_SOFT2:
			this.controller.nextState = this.controller.prevState;
			break;
		case -4:
		case '6':
			this.page = GameController.nextIndex(this.page, this.pageCount, false);
			break;
		case -3:
		case '4':
			this.page = GameController.prevIndex(this.page, this.pageCount, false);
			break;
		}
		g.setColor(16716049);
		g.fillRect(0, 0, 176, 220);
		g.setColor(16776960);
		g.drawRect(1, 1, 173, 217);
		g.setColor(16777215);
		if (this.page > 0) {
			g.drawLine(6, 110, 6, 104);
			g.drawLine(5, 110, 2, 107);
			g.drawLine(2, 107, 5, 104);
		}
		if (this.page < this.pageCount - 1) {
			g.drawLine(169, 110, 169, 104);
			g.drawLine(170, 110, 173, 107);
			g.drawLine(173, 107, 170, 104);
		}
		int y = 7;
		for (int i = this.page * 10, j = 0; j < 10 && i < this.lineCount; ++i, ++j) {
			g.drawString(this.textTable.getString(i), 10, y, Graphics.TOP | Graphics.LEFT);
			y += 18;
		}
		g.drawString(new StringBuffer().append("- ").append(this.page + 1).append("/").append(this.pageCount)
				.append(" -").toString(), 88, 217, Graphics.HCENTER | Graphics.BOTTOM);
		drawButton(g, "\u8fd4\u56de", 16777215);
	}

	public static void drawButton(Graphics g, String name, int textColor) {
		g.setColor(textColor);
		g.drawString(name, 173, 218, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 * Resetting idleTicks, which paint increments every game frame, makes it count frames since
	 * the last press.
	 */
	public final void keyPressed(int key) {
		this.pendingKey = key;
		this.keyCode = key;
		this.idleTicks = 0;
	}

	/**
	 * Only recorded here; the next game-mode paint clears both this and keyCode.
	 */
	public final void keyReleased(int key) {
		this.releasedKey = key;
	}
}
