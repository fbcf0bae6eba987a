/**
 * Plays the game through its keys: walks the shortest way over the cells the hero may enter,
 * talks, picks up and fights. The hero moves a quarter cell per key press.
 */
public final class Pilot {
	private static final char[] KEYS = { '9', '7', '1', '3' }; // row + 1, col + 1, row - 1, col - 1
	/**
	 * Direction d moves DC[d] columns and DR[d] rows, in the order of KEYS; d and (d + 2) % 4 are
	 * opposite.
	 */
	private static final int[] DC = { 0, 1, 0, -1 }, DR = { 1, 0, -1, 0 };
	public final GameCanvas canvas;
	public final GameController game;
	public final GameScreen screen;

	public Pilot(GameCanvas canvas) throws Exception {
		this.canvas = canvas;
		this.game = Phone.game(canvas);
		this.screen = game.gameScreen;
	}

	public TileMap map() {
		return screen.board;
	}

	/** The first entity of a type on the current map. */
	public Enemy find(int type) {
		// Looks at every entity of the map, whatever its building or whether it still acts; the
		// lowest index wins.
		for (int i = 0; i < map().entities.length; i++) {
			if (map().entities[i].type == type) return map().entities[i];
		}
		return null;
	}

	public int state() throws Exception {
		return Phone.num(screen, "state");
	}

	/** New game from the title: main menu, story scroll skipped, stage 0's opening text read. */
	public static Pilot newGame() throws Exception {
		Pilot p = new Pilot(Phone.title());
		p.press('5');
		Phone.frames(p.canvas, 6);
		p.press('5');
		p.press(Phone.SOFT2);
		Phone.frames(p.canvas, 4);
		p.confirm();
		return p;
	}

	/** From the main menu: continue, with the story scroll skipped. */
	public void continueGame() {
		// '8' lands on continue only while the save lets it be chosen; with nothing saved it
		// reaches help instead.
		press('8');
		press('5');
		press(Phone.SOFT2);
		Phone.frames(canvas, 4);
	}

	/** Loads a stage the way the game's start and continue do, and waits until it is in play. */
	public Pilot stage(int level, int health, int ammo, int grenades) throws Exception {
		// Calls startLevel directly, past the menus, then lets three frames pass before confirm.
		screen.startLevel(level, health, ammo, grenades);
		Phone.frames(canvas, 3);
		confirm();
		return this;
	}

	public int col() {
		// cursorPos keeps the hero's column in its low 16 bits and its row in the bits above.
		return screen.cursorPos & 0xFFFF;
	}

	public int row() {
		return screen.cursorPos >> 16;
	}

	public void press(int key) {
		Phone.press(canvas, key);
	}

	/** Presses fire until the dialog or pickup box has closed. */
	public void confirm() throws Exception {
		for (int i = 0; i < 40 && state() != GameScreen.STATE_PLAYING; i++) {
			press('5');
		}
	}

	/** Moves back to the centre of the hero's cell. */
	public void center() {
		TileMap m = map();
		int dx = screen.posX - (m.cellToPixelX(col(), row()) + 16);
		int dy = screen.posY - (TileMap.cellToPixelY(col(), row()) + 8);
		// The formulas take a press toward row + 1 to move the hero 4 px right and 2 px down, and
		// one toward column + 1 4 px left and 2 px down, so dx = 4 × (rows − columns) and dy = 2 ×
		// (rows + columns); e.g. dx = 8, dy = 4 gives two presses of '1' and none along the
		// column.
		int alongRow = (dx / 4 + dy / 2) / 2, alongCol = (dy / 2 - dx / 4) / 2;
		for (; alongRow > 0; alongRow--) press('1');
		for (; alongRow < 0; alongRow++) press('9');
		for (; alongCol > 0; alongCol--) press('3');
		for (; alongCol < 0; alongCol++) press('7');
	}

	private boolean free(int c, int r) {
		TileMap m = map();
		if (c < 0 || r < 0 || c >= m.mapColumns || r >= m.mapRows) return false;
		// Cells are numbered column by column, column × mapRows + row; the bounds test above keeps
		// the index in range.
		int i = c * m.mapRows + r;
		if (m.cellFlagValue(i) >= 0 || m.cellEntityFlag(i) >= 0 || m.tileKind(i) == 0) return false;
		// A negative ground kind is entered only where every trigger of the map lets the hero in.
		if (m.tileKind(i) < 0) {
			for (int t = 0; t < m.triggers.length; t++) {
				if (!m.triggers[t].canEnter(c, r)) return false;
			}
		}
		return true;
	}

	/** First direction of a shortest way to a cell next to (c, r), or -1 when already there. */
	private int firstStep(int c, int r) {
		TileMap m = map();
		int n = m.cellCount;
		// from keeps each reached cell's predecessor: -2 not reached yet, -1 for the start.
		int[] from = new int[n];
		int[] queue = new int[n];
		java.util.Arrays.fill(from, -2);
		int start = col() * m.mapRows + row(), head = 0, tail = 0;
		from[start] = -1;
		queue[tail++] = start;
		while (head < tail) {
			int cell = queue[head++];
			int cc = cell / m.mapRows, cr = cell % m.mapRows;
			// Breadth-first order makes the first cell found beside the target one of the nearest;
			// the target itself need not be free.
			if (Math.abs(cc - c) + Math.abs(cr - r) == 1) {
				if (cell == start) return -1;
				while (from[cell] != start) cell = from[cell];
				for (int d = 0; d < 4; d++) {
					// cc is reused as scratch: each neighbour of the start is compared with that
					// cell to find the direction.
					if ((cc = start / m.mapRows + DC[d]) * m.mapRows + start % m.mapRows + DR[d] == cell) return d;
				}
			}
			for (int d = 0; d < 4; d++) {
				int nc = cc + DC[d], nr = cr + DR[d], next = nc * m.mapRows + nr;
				if (free(nc, nr) && from[next] == -2) {
					from[next] = cell;
					queue[tail++] = next;
				}
			}
		}
		throw new AssertionError("no way to " + c + "," + r + " from " + col() + "," + row());
	}

	/** One cell along a direction: presses until the cell changes, then once more to its centre. */
	private void step(int d) {
		int cell = screen.cursorPos;
		// Four quarter-cell presses cross a whole cell, so at most four are tried for the cell to
		// change.
		for (int i = 0; i < 4 && screen.cursorPos == cell; i++) press(KEYS[d]);
		press(KEYS[d]);
	}

	/** Walks next to (c, r) and presses toward it until the hero is stopped or the state changes. */
	public void bump(int c, int r) throws Exception {
		center();
		for (int d; (d = firstStep(c, r)) != -1;) {
			step(d);
		}
		for (int d = 0; d < 4; d++) {
			if (col() + DC[d] == c && row() + DR[d] == r) {
				// Stops early once the state leaves STATE_PLAYING, as when a dialog or pickup box
				// opens.
				for (int i = 0; i < 3 && state() == GameScreen.STATE_PLAYING; i++) press(KEYS[d]);
			}
		}
	}

	public void talk(Enemy e) throws Exception {
		int cell = e.getCellIndex();
		bump(cell / map().mapRows, cell % map().mapRows);
		confirm();
		center();
	}

	private Enemy nearestFighter() {
		TileMap m = map();
		Enemy best = null;
		int bestDistance = 999;
		for (int i = 0; i < m.cellCount; i++) {
			int id = m.cellEntities[i], distance = Math.abs(i / m.mapRows - col()) + Math.abs(i % m.mapRows - row());
			// Cell values from 0 below 0x4000 are taken as entity indices; only fighters of the
			// active building count, and on a tie the lower cell index stays.
			if (id >= 0 && id < 0x4000 && m.entities[id].category == 0 && m.entities[id].building == m.activeBuilding && distance < bestDistance) {
				best = m.entities[id];
				bestDistance = distance;
			}
		}
		return best;
	}

	/** Walks toward and faces the nearest fighter until it is aimed at; false once none is left. */
	public boolean aim() throws Exception {
		for (int i = 0; i < 300; i++) {
			Enemy e = nearestFighter();
			if (e == null) return false;
			if (state() != GameScreen.STATE_PLAYING) {
				press('5');
				continue;
			}
			while (Phone.num(screen, "ammo") == 0 && Phone.num(screen, "weapon") != 0) press('0');
			// By now bare hands are chosen if the ammo is out, as a gun without rounds only shows
			// a message; one frame then passes before the fighter and target are checked.
			Phone.frame(canvas);
			if (!e.idle) continue;
			if (screen.target != -1) return true;
			int cell = e.getCellIndex(), dc = cell / map().mapRows - col(), dr = cell % map().mapRows - row();
			int x = screen.posX, y = screen.posY;
			// Picks the longer axis, rows on a tie; e.g. dc = 3, dr = -3 gives d = 2, key '1'.
			int d = Math.abs(dr) >= Math.abs(dc) ? (dr > 0 ? 0 : 2) : (dc > 0 ? 1 : 3);
			// Faces the enemy along the longer axis, so that it stands in the aim's cone, but not into a
			// building's edge: through its door the hero would wake the enemies inside.
			if (Math.max(Math.abs(dc), Math.abs(dr)) <= 4 && map().tileKind((col() + DC[d]) * map().mapRows + row() + DR[d]) >= 0) {
				press(KEYS[d]);
			}
			// Too far, kept off an edge, or blocked without a target (a wall's shadow or a person between
			// them): a step on the way round.
			if (screen.target == -1 && screen.posX == x && screen.posY == y) {
				confirm();
				// -1 means the hero already stands beside the fighter, so no step is taken.
				d = firstStep(col() + dc, row() + dr);
				if (d != -1) {
					center();
					step(d);
				}
			}
		}
		return false;
	}

	/** Fights with the gun, or bare hands once out of ammo, until no fighter of the hero's area is left. */
	public void fight() throws Exception {
		if (Phone.num(screen, "weapon") == 0) press('0');
		for (int i = 0; i < 300 && aim(); i++) {
			press(Phone.FIRE);
			Phone.frames(canvas, 2);
		}
	}
}
