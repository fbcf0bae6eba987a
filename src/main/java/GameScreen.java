/*
 * Runs the in-game screen as a state machine. update() advances timed states once per tick,
 * paint() draws whatever the current state shows, and keyPressed()/handleGameKey() route input by
 * state. The player's pixel position (posX/posY) and packed cell (cursorPos) drive movement and
 * aiming. On every HUD paint, markAttackRange rebuilds the 9x9 occlusion grid in reachable and
 * picks target. Contacts recorded by setContact are acted on only when a move is blocked:
 * onBlocked masks the index and enters the dialog or pickup states, which read contactIndex until
 * play resumes.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	/**
	 * Current screen state, one of the STATE_ constants. It is changed only through setState so
	 * that each state's entry side effects run.
	 */
	private int state;
	public GameController controller;
	public TileMap board;
	public Panel panel;

	public static final int STATE_TITLE = 0;
	public static final int STATE_PLAYING = 1; // 游戏主画面
	public static final int STATE_MISSION_INTRO = 2; // 关卡介绍
	private static final int STATE_LOADING = 3; // 载入地图
	public static final int STATE_NOTIFY = 4; // 系统提示
	public static final int STATE_DIALOG = 5; // 精灵对话框
	public static final int STATE_ITEM_PICK = 6; // 地形物件选项
	public static final int STATE_INTRO = 7;
	public static final int STATE_GAME_OVER = 8; // 整游戏完成 (GAME OVER)
	public static final int STATE_MISSION_FAIL = 9;
	public static final int STATE_GRENADE = 16;
	private int level = 0;
	/**
	 * Muzzle-flash offsets for the first gun, indexed by n: n is dir (0-3) when not rotated,
	 * otherwise rotation+4 (4-7). Each offset is subtracted from posX/posY.
	 */
	public static final int[] shotOffsetX = new int[] { -10, 12, 14, -14, -15,
			4, 12, -5 };
	public static final int[] shotOffsetY = new int[] { 15, 15, 31, 31, 20,
			11, 20, 37 };
	/**
	 * Same eight-slot layout as shotOffsetX/Y, used when weapon is 2.
	 */
	public static final int[] secondGunOffsetX = new int[] { -13, 16, 17, -18,
			-17, 5, 18, -5 };
	public static final int[] secondGunOffsetY = new int[] { 13, 13, 32, 33, 21,
			8, 20, 42 };
	/**
	 * Set by damage() once health reaches 0. While set, movement, firing, grenades and pause are
	 * ignored, and paint closes black bars over the board before entering STATE_GAME_OVER.
	 */
	public boolean gameOver = false;
	/**
	 * One flag per weapon slot (0 means locked). Weapon cycling on key 0 skips locked slots.
	 */
	private int[] weaponUnlocked = new int[] { 1, 1, 1 };
	/**
	 * Index into board.entities of the enemy currently aimed at, or -1. markAttackRange resets and
	 * recomputes it on every HUD paint.
	 */
	public int target = -1;
	/**
	 * Raised by damage() and cleared by drawPlayer after it draws the hit marker once.
	 */
	private boolean hitFlash = false;
	/**
	 * Cursor cell seen on the previous playing tick, so board.refreshTriggers runs only when the
	 * player enters a new cell.
	 */
	private int lastCursor;
	/**
	 * Packed cell: column in the low 16 bits, row in bits 16-31, as unpacked by markAttackRange
	 * and inLineOfFire.
	 */
	public int cursorPos; // 坐标位置
	/**
	 * One move shifts posX by twice this and posY by this (2:1 diagonal steps). With 2, a step is
	 * (±4, ±2) pixels.
	 */
	public int stepSize = 2; // 移动步长
	public int posX = 0; // 游戏画面坐标
	public int posY = 0; // 游戏画面坐标
	/**
	 * Facing, 0-3. Key 9 sets 0, 7 sets 1, 1 sets 2, 3 sets 3. It selects sprite rows, move deltas
	 * and the aiming cone.
	 */
	private int dir = 0; // 方向
	/**
	 * -1 when not aiming with a gun, otherwise 0-3 from computeRotation. It overrides dir for the
	 * shooting sprite and muzzle flash.
	 */
	private int rotation = -1; // 旋转
	/**
	 * Walk cycle counter 0-3. drawPlayer maps 3 back to offset 1, so the cycle shows offsets
	 * 0,1,2,1.
	 */
	private int frame = 0; // 动画帧

	private int weapon = 0; // 武器
	/**
	 * 0 idle, 1 shooting, 2 throwing a grenade. stepAction advances it only while it is above 0.
	 */
	private int actionState = 0; // 动作状态
	/**
	 * Ticks spent in the current action. New shots and grenades start only when it is 0.
	 */
	private int actionTimer = 0; // 动作计时器
	public int health = 100; // 生命值
	private String message = ""; // 消息缓存
	private boolean messageIsError = false;// 是否为错误消息

	private int contactType = -1;
	private int contactIndex = -1;

	/**
	 * 9x9 window centred on the cursor cell, indexed column*9+row via cellIndex. 0 means a clear
	 * line of fire and 1 means blocked or shadowed. markArea rebuilds it.
	 */
	public int[] reachable = new int[81];

	/**
	 * Caps are 999 ammo and 99 grenades because the HUD shows three and two digits. keyPressed
	 * clamps to them after pickups.
	 */
	private int ammo = 999;
	private int grenades = 99;

	/**
	 * Shared tick/paint counter, reused by loading, notify, pickup, grenade and death-fade logic.
	 * setState zeroes it on entry to most of those states.
	 */
	private int timer = 0;
	private Image hudIcon;
	private Frame digitFont;
	/**
	 * Slot returned by claimSlot for a category 3 or 5 entity. The pickup box and the FIRE handler
	 * read the slot's kind and amount through it.
	 */
	private int selectedIndex = 0; // 当前选中item

	/**
	 * Entity hit by the last completed shot. update() clears it before stepAction, so it holds a
	 * value only until the next playing tick.
	 */
	public int lastTarget = -1;
	/**
	 * Board cell of the grenade target, captured when the throw starts so that the explosion stays
	 * put even if target changes.
	 */
	private int pendingTarget = -1;

	public GameScreen(GameController controller) {
		this.controller = controller;
		this.panel = new Panel('h', 46, 10);
		this.board = new TileMap(this);
		setState(STATE_TITLE);
	}

	/**
	 * Only stores the stats and shows the loading screen. The actual load happens in startPlaying
	 * after update() has counted two loading ticks, so the loading text is painted first.
	 */
	public final void startLevel(int lv, int HP, int ammo, int grenades) {
		level = lv;
		health = HP;
		this.ammo = ammo;
		this.grenades = grenades;
		setState(STATE_LOADING);
	}

	/**
	 * Entry actions run right after the state is stored, and some cases call setState again. For
	 * example, DIALOG with no dialog group falls into ITEM_PICK, which may fall back to PLAYING.
	 * The DIALOG and ITEM_PICK cases dereference board.entities[contactIndex], so contactIndex
	 * must be a valid masked index before either is entered.
	 */
	private void setState(int state) {
		this.state = state;
		switch (state) {
		case STATE_TITLE:
			break;
		case STATE_PLAYING:
			// Images are loaded lazily on first entry to play. reset() nulls them so they are
			// fetched again next time.
			if (hudIcon == null) {
				hudIcon = controller.resources.getImage(6);
			}

			if (digitFont == null) {
				digitFont = new Frame(controller.resources.getImage(5), 7, 10);
			}
			break;
		case STATE_MISSION_INTRO:
			break;
		case STATE_LOADING:
			timer = 0;
			break;
		case STATE_NOTIFY:
			timer = 0;
			break;
		case STATE_DIALOG:
			timer = 0;
			// contactIndex must already hold a masked entity index from onBlocked. An entity with no
			// dialog group skips the dialog and goes straight to the pickup.
			int n = board.entities[contactIndex].getDialogGroup();
			if (-1 == n) {
				setState(STATE_ITEM_PICK);
				return;
			} else {
				board.dialog.select(n);
				break;
			}
		// Decides whether the pickup box is needed at all. Categories 0, 1 and 4 and unclaimable
		// slots return straight to play. Otherwise the state stays in ITEM_PICK until FIRE or 5 is
		// pressed.
		case STATE_ITEM_PICK:
			timer = 0;
			switch (board.entities[contactIndex].category) {
			case 0:
			case 1:
				setState(STATE_PLAYING);
				break;
			case 2:
				// An item of kind -1 carries nothing, so it is removed at once. Any other kind
				// stays on screen for confirmation.
				if (board.entities[contactIndex].itemKind == -1) {
					board.entities[contactIndex].kill();
					setState(STATE_PLAYING);
				}
				break;
			case 3:
				// claimSlot gives -1 when nothing is left to claim. The slot is shown only when
				// its used count equals its item list length, and then its bounty (if positive)
				// advances the board's step.
				selectedIndex = board.entities[contactIndex].claimSlot();
				if (selectedIndex == -1) {
					setState(STATE_PLAYING);
					return;
				}
				if (board.entities[contactIndex].slotUsed[selectedIndex] != board.entities[contactIndex].slotItems[selectedIndex].length) { // 是否捡全
					setState(STATE_PLAYING);
					return;
				}
				if (board.entities[contactIndex].bounty[selectedIndex] > 0) {
					board.advanceStep(board.entities[contactIndex].bounty[selectedIndex]);
				}

				if (board.entities[contactIndex].slotKinds[selectedIndex] == -1) { // 空的物件
					setState(STATE_PLAYING);
					return;
				}
				break;
			case 4:
				// Category 4 just consumes a slot, with no box shown.
				board.entities[contactIndex].claimSlot();
				setState(STATE_PLAYING);
				break;
			case 5:
				selectedIndex = board.entities[contactIndex].claimSlot();
				if (selectedIndex == -1) {
					setState(STATE_PLAYING);
					return;
				}
				if (board.entities[contactIndex].slotUsed[selectedIndex] != board.entities[contactIndex].slotItems[selectedIndex].length) { // 是否捡全
					setState(STATE_PLAYING);
					return;
				}
				if (board.entities[contactIndex].bounty[selectedIndex] > 0) {
					board.advanceStep(board.entities[contactIndex].bounty[selectedIndex]);
				}
				break;
			}
			break;
		case STATE_INTRO:
			board.dialog.select(17);
			break;
		// The board is reset and level 0 reloaded before the ending text. Dialog 18 follows a
		// death and 19 a finished game, reached when startPlaying sees level 7 or higher.
		case STATE_GAME_OVER:
			board.reset();
			board.loadLevel(0);
			if (gameOver) {
				board.dialog.select(18);
			} else {
				board.dialog.select(19);
			}
			break;
		case STATE_GRENADE:
			timer = 0;
			break;
		}
	}

	/**
	 * Drawing may change state: the death fade and error-message timeout call setState from here.
	 * Coordinates assume a 176x220 screen.
	 */
	public final void paint(Graphics g) {
		switch (state) {
		case STATE_TITLE:
			break;
		case STATE_PLAYING:
			board.render(g);
			drawHud(g);

			// Each paint grows a top and a bottom black bar by 4 px. When timer reaches 31 the
			// bars are 124 px each (over 120), so the game-over screen starts.
			if (gameOver) {
				timer++;
				g.setColor(0);
				g.fillRect(0, 0, 176, timer * 4);
				g.fillRect(0, 220 - timer * 4, 176, timer * 4);
				if (timer * 4 > 120) {
					setState(STATE_GAME_OVER);
				}
			}
			break;
		case STATE_MISSION_INTRO:
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			g.setColor(0xFFFF00);
			g.drawString("第" + level + "关", 176 / 2, 92, Graphics.TOP
					| Graphics.HCENTER);

			break;
		case STATE_LOADING:
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			g.setColor(0xFFFF00);
			g.drawString("正在加载数据", 176 / 2, 92, Graphics.TOP
					| Graphics.HCENTER);
			g.drawString("请稍候...", 176 / 2, 115, Graphics.TOP
					| Graphics.HCENTER);
			break;
		case STATE_NOTIFY:
			Dialog.drawFrameBox(g, 8, 220 / 2 - 20, 176 - 16, 50 - 10);

			g.setColor(0x258A33); // 绿色

			g.drawString(message, 176 / 2, 220 / 2 - 20 + 11, Graphics.TOP | Graphics.HCENTER);
			// Error messages close by themselves after 10 paints. Any key also closes them through
			// keyPressed.
			if (messageIsError) {
				timer++;
				if (timer >= 10) {
					setState(STATE_PLAYING);
					timer = 0;
				}
			}
			break;
		case STATE_DIALOG:
			board.dialog.draw(g);
			break;
		case STATE_ITEM_PICK:
			// The first paint after entering ITEM_PICK draws the board and HUD once. Later paints
			// draw only the pickup box.
			if (timer < 1) {
				board.render(g);
				drawHud(g);
				timer++;
				return;
			}
			switch (board.entities[contactIndex].category) {
			case 2:
				Dialog.drawFrameBox(g, 0, 220 - 50, 176, 50);

				g.setColor(0x258A33); // 绿色
				g.drawString(
						"得到:" + board.dialog.names[board.entities[contactIndex].itemName],
						176 / 2, 220 - 50 + 4, Graphics.TOP | Graphics.HCENTER);
				// The amount line is drawn only when the kind indexes Dialog.itemNames. Higher
				// kinds show just the name.
				if (board.entities[contactIndex].itemKind < Dialog.itemNames.length) {
					g.drawString(
							Dialog.itemNames[board.entities[contactIndex].itemKind]
									+ ":+"
									+ board.entities[contactIndex].itemAmount,
							176 / 2, 220 - 50 + 25, Graphics.TOP
									| Graphics.HCENTER);
				}
				break;
			case 3:
				Dialog.drawFrameBox(g, 0, 220 - 50, 176, 50);

				g.setColor(0x258A33); // 绿色
				g.drawString(
						"得到:" + board.dialog.names[board.entities[contactIndex].slotNames[selectedIndex]],
						176 / 2, 220 - 50 + 4, Graphics.TOP | Graphics.HCENTER);
				if (board.entities[contactIndex].slotKinds[selectedIndex] < Dialog.itemNames.length) {
					g.drawString(
							Dialog.itemNames[board.entities[contactIndex].slotKinds[selectedIndex]]
									+ ":+"
									+ board.entities[contactIndex].slotAmounts[selectedIndex],
							176 / 2, 220 - 50 + 25, Graphics.TOP
									| Graphics.HCENTER);
				}
				break;
			}

			break;
		case STATE_GRENADE:
			board.render(g);
			drawHud(g);
			// The explosion frame counts up from effect frame 8 with timer. The sprite is centred
			// 16 px right of, and 2 px above, the target cell's pixel origin.
			board.effectImages.setFrame(8 + timer - 1);
			g.drawImage(
					board.effectImages.image,
					board.screenX(board.indexToPixelX(pendingTarget) + 16),
					board.screenY(board.indexToPixelY(pendingTarget) + 8 - 10),
					Graphics.HCENTER | Graphics.VCENTER);
			break;
		case STATE_INTRO:
		case STATE_GAME_OVER:
			g.setColor(0);
			g.fillRect(0, 0, 176, 220);
			board.dialog.draw(g);
			break;
		}
	}

	/**
	 * Draws the top bar with grenades (2 digits), health bar and digits, ammo (3 digits) and
	 * weapon icon, then the bottom enemy strip. Calling markAttackRange here means target is
	 * recomputed on every frame that shows the HUD.
	 */
	private void drawHud(Graphics g) {
		// - HUD --------------上方子弹生命值----------------------------------
		g.drawImage(hudIcon, 0, 0, Graphics.TOP | Graphics.LEFT);

		// 手雷数量
		digitFont.drawFrame(g, 17 + 39, 20, 0, this.grenades / 10);
		digitFont.drawFrame(g, 17 + 46, 20,
				0, this.grenades % 10);

		// Ammo splits into hundreds, tens and units. For example 245 gives 2, 4, 5, drawn 7 px
		// apart.
		digitFont.drawFrame(g, 17 + 61, 20,
				0, this.ammo / 100);
		digitFont.drawFrame(g, 17 + 68, 20,
				0, this.ammo % 100 / 10);
		digitFont.drawFrame(g, 17 + 75, 20,
				0, this.ammo % 10); // 弹药数量

		g.setColor(0xFF0000); // 红色生命数量
		// Bar width is 38 px at full health, capped at 100. For example, health 50 gives 38*50/100
		// = 19 px.
		g.fillRect(17 - 9, 21, 38 * (this.health > 100 ? 100 : this.health)
				/ 100, 8);

		digitFont.drawFrame(g, 17, 20,
				0, this.health / 100);
		digitFont.drawFrame(g, 17 + 7, 20,
				0, this.health % 100 / 10);
		digitFont.drawFrame(g, 17 + 14, 20,
				0, this.health % 10);
		// Only weapons 0 and 1 have an icon here. Weapon 2 leaves the slot empty.
		switch (weapon) {
		case 0:
			controller.resources.setFrame(8);
			g.drawImage(controller.resources.image, 100 + 2, 5, Graphics.TOP | Graphics.LEFT);
			break;
		case 1:
			controller.resources.setFrame(7);
			g.drawImage(controller.resources.image, 100 + 2, 5, Graphics.TOP | Graphics.LEFT);
			break;
		}

		g.setColor(0x6D8325);
		// 30 px strip at y=190, matching the bottom of the viewport set in startPlaying (36+154).
		g.fillRect(0, 220 - 30, 176, 30);
		
		g.setColor(0xFFFFFF); // 白色
		markAttackRange();
		if (target != -1) {
			if (level == 4 || level == 5) {
				g.drawString("东星社众:", 5, 190 + 5, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawString("洪兴帮众:", 5, 190 + 5, Graphics.TOP | Graphics.LEFT);
			}
			g.setColor(0xFFFFFF);
			g.fillRect(95, 190 + 10, 50, 10);
			g.setColor(0xFF0000);
			// Enemy bar width is 50*health/50 px. For example, health 30 gives 30 px.
			g.fillRect(95, 190 + 10, 50 * (board.entities[target].health) / 50,
					10);
		}
		// - HUD ------------------------------------------------
	}

	/**
	 * Picks the first aimable enemy in a cone ahead of the player. It scans distance i from 1 to
	 * range, the straight-ahead cell first and then sideways offsets ±j up to i. Cells are
	 * column-major (index = column*mapRows + row), so ±1 moves a row and ±mapRows moves a column.
	 * Directions 0-3 scan +row, +column, -row and -column. With range 1 and dir 0 it tests
	 * (x,y+1), then (x-1,y+1) and (x+1,y+1).
	 */
	private void markAttackRange() {
		target = -1;
		int mark = board.packedToIndex(cursorPos);
		// These locals shadow the pixel fields and hold the cursor's cell column and row.
		int posX = cursorPos & 0xFFFF;
		int posY = cursorPos >> 16 & 0xFFFF;
		// 持枪时瞄准距离为4格，否则为1格
		int range = weapon > 0 ? 4 : 1;
		// The occlusion grid must be built before the scan, because tryTarget rejects cells marked
		// 1 in reachable.
		markArea(mark, 4); // 标出攻击范围
		switch (dir) {
		case 0:
			for (int i = 1; i <= range; i++) {
				if (posY + i < board.mapRows) {
					if (tryTarget(mark + i, posX, posY)) {
						return;
					}
					for (int j = 1; j <= i; j++) {
						if (posX - j >= 0 && tryTarget(mark - j
								* board.mapRows + i, posX, posY)) {
							return;
						}

						if (posX + j < board.mapColumns && tryTarget(mark
								+ j * board.mapRows + i, posX, posY)) {
							return;
						}
					}
				}
			}
			break;
		case 1:
			for (int i = 1; i <= range; i++) {
				if (posX + i < board.mapColumns) {
					if (tryTarget(mark + i * board.mapRows, posX, posY)) {
						return;
					}
					for (int j = 1; j <= i; j++) {
						if (posY - j >= 0 && tryTarget(mark + i
								* board.mapRows - j, posX, posY)) {
							return;
						}

						if (posY + j < board.mapRows && tryTarget(mark + i
								* board.mapRows + j, posX, posY)) {
							return;
						}
					}
				}
			}
			break;
		case 2:
			for (int i = 1; i <= range; i++) {
				if (posY - i >= 0) {
					if (tryTarget(mark - i, posX, posY)) {
						return;
					}
					for (int j = 1; j <= i; j++) {
						if (posX - j >= 0 && tryTarget(mark - j
								* board.mapRows - i, posX, posY)) {
							return;
						}

						if (posX + j < board.mapColumns && tryTarget(mark
								+ j * board.mapRows - i, posX, posY)) {
							return;
						}
					}
				}
			}
			break;
		case 3:
			for (int i = 1; i <= range; i++) {
				if (posX - i >= 0) {
					if (tryTarget(mark - i * board.mapRows, posX, posY)) {
						return;
					}
					for (int j = 1; j <= i; j++) {
						if (posY - j >= 0 && tryTarget(mark - i
								* board.mapRows - j, posX, posY)) {
							return;
						}

						if (posY + j < board.mapRows && tryTarget(mark - i
								* board.mapRows + j, posX, posY)) {
							return;
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Succeeds only for an idle category 0 entity in an unshadowed cell. Otherwise target is put
	 * back to -1 so the scan can continue. The 9x9 index is safe because the cone never goes more
	 * than 4 cells from the cursor.
	 */
	private boolean tryTarget(int mark, int posX, int posY) {
		int n = cellIndex(posX, posY, mark);
		if (board.cellEntities[mark] >= 0) {
			// A non-negative cell entry holds an entity index in its low 14 bits.
			target = board.cellEntities[mark] & 0x3FFF;
			if (board.entities[target].category == 0
					&& board.entities[target].idle && reachable[n] == 0) {
				return true;
			}
			target = -1;
		}
		return false;
	}

	/**
	 * 标出攻击范围
	 */
	private void markArea(int p, int n) {
		for (int i = 0; i < reachable.length; i++) {
			reachable[i] = 0;
		}
		// Each call casts shadows into one quarter around p, up to 4 cells out. This range also
		// fits the 9x9 window.
		for (int i = 0; i < 4; i++) {
			spreadMark(p, i, n);
		}
	}

	/**
	 * Maps absolute cell p to the 9x9 window around (cursorx, cursory): mx = column - (cursorx-4),
	 * my = row - (cursory-4). Cursor (10,10) with p at column 12, row 9 gives mx=6, my=3, index
	 * 57. Only the row offset is range-checked here.
	 */
	private int cellIndex(int cursorx, int cursory, int p) {
		int mx = p / board.mapRows - (cursorx - 4);
		int my = p % board.mapRows - (cursory - 4);
		return my < 0 || my > 8 ? -1 : mx * 9 + my;
	}

	/**
	 * True when the cell falls inside the current 9x9 window and was not marked blocked by the
	 * last markArea. Cells outside the window count as not in line.
	 */
	public final boolean inLineOfFire(int cell) {
		int px = cursorPos & 0xFFFF;
		int py = cursorPos >> 16 & 0xFFFF;

		int index;
		if ((index = cellIndex(px, py, cell)) >= 0 && index < reachable.length) {
			if (reachable[index] == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 扩散标记，被挡住的格子及其后方记为1
	 * 
	 * @param mark
	 *            中心网格位置
	 * @param direction
	 *            扩张散方向
	 * @param range
	 *            显示宽度
	 */
	private void spreadMark(int mark, int direction, int range) {
		// Column and row of the centre cell. They also serve as the cursor for cellIndex.
		int px = mark / board.mapRows;
		int py = mark % board.mapRows;
		switch (direction) {
		case 0:
			for (int i = 1; i <= range; i++) {
				if (py + i < board.mapRows) {

					// Ring i covers the 2i+1 cells at distance i in this direction, with j as the
					// sideways offset.
					for (int j = -i; j <= i; j++) {
						int index;
						// Besides bounds, the row must equal py+i. This rejects indexes that
						// wrapped into a neighbouring column.
						if ((index = mark + j * board.mapRows + i) >= 0
								&& index < board.cellCount
								&& (index % board.mapRows) == py + i) {
							int n = cellIndex(px, py, index);
							int obj = board.cellEntityFlag(index);
							// A cell blocks when its tile kind is negative, when it is already
							// shadowed (so shadows extend ring by ring), when it has a
							// non-negative flag value, or when it holds an entity whose category
							// is neither 0 nor 2. Enemies and items therefore do not block.
							if (board.tileKind(index) < 0
									|| reachable[n] == 1
									|| board.cellFlagValue(index) >= 0
									|| obj >= 0
									&& board.entities[board.cellEntities[index] & 0x3FFF].category != 2
									&& board.entities[board.cellEntities[index] & 0x3FFF].category != 0) {
								// Marks the blocker and the cell one row further out. A blocker to
								// the side (j≠0) also shadows the diagonal cell beyond it, one
								// column further on its own side.
								reachable[n] = 1;
								if (((index % board.mapRows) < board.mapRows - 1)) {
									int indexof = n + 1;
									if (indexof >= 0
											&& indexof < reachable.length) {
										reachable[indexof] = 1;
										if (j < 0 && indexof - 9 >= 0
												&& indexof - 9 < reachable.length) {
											reachable[indexof - 9] = 1;
										}
										if (j > 0 && indexof + 9 >= 0
												&& indexof + 9 < reachable.length) {
											reachable[indexof + 9] = 1;
										}
									}
								}
							}

						}
					}
				}
			}
			break;
		case 1:
			// Same as direction 0 with rows and columns swapped: the ring runs along +column,
			// sideways means ±row, and the window steps are +9 outward and ±1 sideways.
			for (int i = 1; i <= range; i++) {
				if (px + i < board.mapColumns) {

					for (int j = -i; j <= i; j++) {
						int index;
						if ((index = mark + i * board.mapRows + j) >= 0
								&& index < board.cellCount
								&& (index / board.mapRows) == px + i) {
							int n = cellIndex(px, py, index);
							int obj = board.cellEntityFlag(index);
							if (board.tileKind(index) < 0
									|| reachable[n] == 1
									|| board.cellFlagValue(index) >= 0
									|| obj >= 0
									&& board.entities[board.cellEntities[index] & 0x3FFF].category != 2
									&& board.entities[board.cellEntities[index] & 0x3FFF].category != 0) {
								reachable[n] = 1;
								if (((index / board.mapRows) < board.mapColumns - 1)) {
									int indexof = n + 9;
									if (indexof >= 0
											&& indexof < reachable.length) {
										reachable[indexof] = 1;
										if (j < 0 && indexof - 1 >= 0
												&& indexof - 1 < reachable.length) {
											reachable[indexof - 1] = 1;
										}
										if (j > 0 && indexof + 1 >= 0
												&& indexof + 1 < reachable.length) {
											reachable[indexof + 1] = 1;
										}
									}
								}
							}

						}
					}
				}
			}
			break;
		case 2:
			// Mirror of direction 0 toward lower rows. The shadow goes to n-1.
			for (int i = 1; i <= range; i++) {
				if (py - i >= 0) {

					for (int j = -i; j <= i; j++) {
						int index;
						if ((index = mark + j * board.mapRows - i) >= 0
								&& index < board.cellCount
								&& (index % board.mapRows) == py - i) {
							int n = cellIndex(px, py, index);
							int obj = board.cellEntityFlag(index);
							if (board.tileKind(index) < 0
									|| reachable[n] == 1
									|| board.cellFlagValue(index) >= 0
									|| obj >= 0
									&& board.entities[board.cellEntities[index] & 0x3FFF].category != 2
									&& board.entities[board.cellEntities[index] & 0x3FFF].category != 0) {
								reachable[n] = 1;
								if ((index % board.mapRows) > 0) {
									int indexof = n - 1;
									if (indexof >= 0
											&& indexof < reachable.length) {
										reachable[indexof] = 1;
										if (j < 0 && indexof - 9 >= 0
												&& indexof - 9 < reachable.length) {
											reachable[indexof - 9] = 1;
										}
										if (j > 0 && indexof + 9 >= 0
												&& indexof + 9 < reachable.length) {
											reachable[indexof + 9] = 1;
										}
									}
								}
							}

						}
					}
				}
			}
			break;
		case 3:
			// Mirror of direction 1 toward lower columns. The shadow goes to n-9.
			for (int i = 1; i <= range; i++) {
				if (px - i >= 0) {
					for (int j = -i; j <= i; j++) {
						int index;
						if ((index = mark - i * board.mapRows + j) >= 0
								&& index < board.cellCount
								&& (index / board.mapRows) == px - i) {
							int n = cellIndex(px, py, index);
							int obj = board.cellEntityFlag(index);
							if (board.tileKind(index) < 0
									|| reachable[n] == 1
									|| board.cellFlagValue(index) >= 0
									|| obj >= 0
									&& board.entities[board.cellEntities[index] & 0x3FFF].category != 2
									&& board.entities[board.cellEntities[index] & 0x3FFF].category != 0) {
								reachable[n] = 1;
								if ((index / board.mapRows) > 0) {
									int indexof = n - 9;
									if (indexof >= 0
											&& indexof < reachable.length) {
										reachable[indexof] = 1;
										if (j < 0 && indexof - 1 >= 0
												&& indexof - 1 < reachable.length) {
											reachable[indexof - 1] = 1;
										}
										if (j > 0 && indexof + 1 >= 0
												&& indexof + 1 < reachable.length) {
											reachable[indexof + 1] = 1;
										}
									}
								}
							}
						}
					}
				}
			}
			break;
		}
	}

	/**
	 * Discrete key presses. Movement and firing arrive through handleGameKey instead.
	 */
	public final void keyPressed(int key) {
		switch (state) {
		case STATE_PLAYING:
			switch (key) {
			case Canvas.KEY_NUM0: // 切换武器
				if (gameOver) {
					return;
				}
				// The do-while needs an unlocked slot besides the current one. This check
				// guarantees at least slot 1 or 2 qualifies, so the loop ends.
				if (weaponUnlocked[1] == 0 && weaponUnlocked[2] == 0) {
					showMessage("尚未获得其他武器！", true);
					break;
				}
				do {
					weapon++;
					weapon %= 3;
				} while (weaponUnlocked[weapon] == 0);
				actionTimer = 0;
				frame = 0;
				actionState = 0;
				break;
			case Canvas.KEY_STAR: // 扔手雷
				if (gameOver) {
					return;
				}
				// A throw starts only when no action is running, a grenade is left and an enemy is
				// aimed. stepAction later moves to STATE_GRENADE.
				if (actionTimer == 0) {
					if (this.grenades <= 0) {
						showMessage("目前还没有手雷", true);
						return;
					} else {
						if (target == -1) {
							showMessage("必须先瞄准目标！", true);
							return;
						}
					}
					pendingTarget = board.entities[target].getCellIndex();
					actionState = 2;
					frame = 0;
					this.grenades--;
				}
				break;
			case GameController.KEY_SOFT1:
				if (gameOver) {
					return;
				}
				// Music is stopped before the controller switches to its pause state.
				MusicPlayer.stopAll();
				controller.nextState = GameController.STATE_PAUSE;
				break;
			}
			break;
		case STATE_MISSION_INTRO:
			switch (key) {
			case GameController.KEY_SOFT1:
			case GameController.KEY_FIRE:
			case Canvas.KEY_NUM5:
				setState(STATE_LOADING);
				break;
			}
			break;
		case STATE_NOTIFY:
			if (key != GameController.KEY_NONE) {
				setState(STATE_PLAYING);
				return;
			}
			break;
		case STATE_DIALOG:
			// handleKey returning true means the dialog has finished, so the pickup for the same
			// contact follows.
			if (board.dialog.handleKey(key)) {
				setState(STATE_ITEM_PICK);
				return;
			}
			break;
		case STATE_ITEM_PICK:
			switch (key) {
			case GameController.KEY_FIRE:
			case Canvas.KEY_NUM5:
				// Item kinds 0, 1 and 2 add health, ammo or grenades. Kinds past Dialog.itemNames
				// are removed from the board. Every picked item is deactivated.
				if (board.entities[contactIndex].category == 2) {
					switch (board.entities[contactIndex].itemKind) {
					case 0:
						health += board.entities[contactIndex].itemAmount;
						break;
					case 1:
						ammo += board.entities[contactIndex].itemAmount;
						break;
					case 2:
						grenades += board.entities[contactIndex].itemAmount;
						break;
					}
					if (board.entities[contactIndex].itemKind >= Dialog.itemNames.length) {
						board.entities[contactIndex].kill();
					}

					board.entities[contactIndex].deactivate();
					setState(STATE_PLAYING);
				} else if (board.entities[contactIndex].category == 3) { // 替它加物件
					switch (board.entities[contactIndex].slotKinds[selectedIndex]) {
					case 0:
						health += board.entities[contactIndex].slotAmounts[selectedIndex];
						break;
					case 1:
						ammo += board.entities[contactIndex].slotAmounts[selectedIndex];
						break;
					case 2:
						grenades += board.entities[contactIndex].slotAmounts[selectedIndex];
						break;
					}
					setState(STATE_PLAYING);
				}
				break;
			}

			// The clamps run after any key in this state, keeping values within the HUD's 3/3/2
			// digit display.
			if (health > 999) {
				health = 999;
			}
			if (ammo > 999) {
				ammo = 999;
			}
			if (grenades > 99) {
				grenades = 99;
			}

			break;
		case STATE_INTRO:
			if (board.dialog.handleKey(key)) {
				setState(STATE_PLAYING);
			}
			break;
		case STATE_GAME_OVER:
			// A finished ending dialog clears all per-game state and returns to the menu.
			if (board.dialog.handleKey(key)) {
				reset();
				controller.nextState = GameController.STATE_MENU;
			}
			break;
		}
	}

	/**
	 * Walking and firing are ignored in every other state and after death.
	 */
	public final void handleGameKey(int key) {
		switch (state) {
		case STATE_PLAYING:
			if (gameOver) {
				return;
			}
			handleMoveKey(key);
			break;
		}
	}

	/**
	 * Runs once per level load, called from update() after the loading delay.
	 */
	private void startPlaying() {
		board.reset();
		// The player's stats are saved before the level loads. Levels from 7 up go straight to the
		// ending, and level 0 opens with its intro text.
		controller.saveData.setValue(level, 0x40010000);
		controller.saveData.setValue(health, 0x40010004);
		controller.saveData.setValue(ammo, 0x40010008);
		controller.saveData.setValue(grenades, 0x4001000C);
		controller.saveData.save();
		if (level >= 7) {
			setState(STATE_GAME_OVER);
		} else {
			board.loadLevel(level);
			// The viewport starts 36 px down, below the top HUD, and is 154 px tall, ending at
			// y=190 where the bottom strip starts.
			board.setViewport(0, 18 * 2, 176, 154, 5, 5);
			if (level == 0) {
				setState(STATE_INTRO);
			} else {
				setState(STATE_PLAYING);
			}
		}
	}

	private void advanceFrame() {
		frame++;
		if (frame > 3) {
			frame = 0;
		}
	}

	/**
	 * Shots resolve on the second tick: damage uses the weapon number as power, and lastTarget
	 * records the hit. A grenade throw enters STATE_GRENADE on the second tick.
	 */
	private void stepAction() {
		actionTimer++;
		if (actionState == 1) {
			// 射击中
			if (actionTimer >= 2) {
				actionState = 0;
				actionTimer = 0;
				if (target != -1) {
					board.entities[target].damage(weapon);
					lastTarget = target;
				}
			}
		} else if (actionState == 2) {
			// 投掷过程
			if (actionTimer > 1) {
				setState(STATE_GRENADE);
			}
		} else if (actionTimer >= 1) {
			actionState = 0;
			actionTimer = 0;
		}
	}

	/**
	 * X step is twice the Y step. Dirs 0 and 3 move right, 1 and 2 move left. In moveDy, dirs 0
	 * and 1 move down and 2 and 3 move up.
	 */
	private int moveDx() {
		switch (dir) {
		case 0:
			return stepSize + stepSize;
		case 1:
			return -(stepSize + stepSize);
		case 2:
			return -(stepSize + stepSize);
		case 3:
			return stepSize + stepSize;
		default:
			return 0;
		}
	}

	private int moveDy() {
		switch (dir) {
		case 0:
			return stepSize;
		case 1:
			return stepSize;
		case 2:
			return -stepSize;
		case 3:
			return -stepSize;
		default:
			return 0;
		}
	}

	/**
	 * Turns the target's aim direction by two quarter turns, so an aim of 3 becomes rotation 1. It
	 * stays -1 without a gun or target.
	 */
	private void computeRotation() {
		rotation = -1;
		if (target != -1 && weapon > 0) {
			rotation = board.entities[target].getAimDirection();
			if (rotation != -1) {
				rotation += 2;
				rotation %= 4;
			}
		}
	}

	/**
	 * Chooses a sprite frame from weapon, dir, actionState and frame, then draws the hero anchored
	 * bottom-centre at its pixel position. A dead hero always uses frame 40.
	 */
	public final void drawPlayer(Graphics g) {
		if (gameOver) {
			panel.setFrame(40);
			g.drawImage(panel.image, board.screenX(posX),
					board.screenY(posY), Graphics.HCENTER
							| Graphics.BOTTOM);
			return;
		}
		// 画英雄图片
		computeRotation();
		int imgFrame = -1;

		switch (weapon) {
		case 0:
			imgFrame = 0;
			// Unarmed frames come in blocks of 5 per direction: walk offsets 0-2, shooting 3 plus
			// actionTimer. For example, dir 2 with walk frame 3 gives 10+1 = 11.
			imgFrame += dir * 5;
			switch (actionState) {
			case 0:
				if (frame == 3) {
					imgFrame++;
				} else {
					imgFrame += frame;
				}
				break;
			case 1:
				imgFrame += 3 + actionTimer;
				break;
			case 2:
				imgFrame = 32;
				imgFrame += dir * 2;
				// Throw frames are 32+dir*2, plus 1 while the explosion state is active.
				imgFrame += ((state == STATE_GRENADE) ? 1 : 0);
				break;
			}
			break;
		case 1:
		case 2:
			// Gun frames come in blocks of 3 per direction. An aimed shot uses 42+rotation
			// instead.
			imgFrame = 20;
			imgFrame += dir * 3;
			switch (actionState) {
			case 0:
				if (frame == 3) {
					imgFrame++;
				} else {
					imgFrame += frame;
				}
				break;
			case 1:
				if (rotation != -1) {
					imgFrame = 42 + rotation;
				}
				break;
			case 2:
				imgFrame = 32;
				imgFrame += dir * 2;
				imgFrame += ((state == STATE_GRENADE) ? 1 : 0);
				break;
			}
			break;
		}

		panel.setFrame(imgFrame);

		// Tells the board the hero has been drawn for this frame.
		board.heroDrawn = true;
		// 人物图像
		g.drawImage(panel.image, board.screenX(posX),
				board.screenY(posY), Graphics.HCENTER | Graphics.BOTTOM);
		// 武器特效
		if (weapon > 0) {
			// The muzzle flash shows only on the first tick of a shot. Its frame is 4+dir, or
			// 17+rotation when aiming, and n picks the matching offset pair.
			if (actionState == 1 && actionTimer == 0) {
				int n = dir;
				if (rotation != -1) {
					n = rotation + 4;
					board.effectImages.setFrame(13 + n);
				} else {
					board.effectImages.setFrame(4 + n);
				}
				// 枪子弹
				if (weapon == 1) {
					g.drawImage(board.effectImages.image,
							board.screenX(posX - shotOffsetX[n]),
							board.screenY(posY - shotOffsetY[n]),
							Graphics.HCENTER | Graphics.VCENTER);
				} else {
					g.drawImage(board.effectImages.image,
							board.screenX(posX - secondGunOffsetX[n]),
							board.screenY(posY - secondGunOffsetY[n]),
							Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
		if (hitFlash) {
			controller.resources.setFrame(2);
			g.drawImage(controller.resources.image, board.screenX(posX) - 3,
					board.screenY(posY) - 18, Graphics.HCENTER
							| Graphics.VCENTER);
			hitFlash = false;
		}
	}

	/**
	 * Only contact type 2 (an object) reacts. Items open the pickup, categories 3-5 open a dialog,
	 * and categories 0 and 1 do nothing.
	 */
	private void onBlocked() {
		switch (contactType) {
		case 2: // 物件
			if (contactIndex < 0)
				return;
			// The index is masked to 14 bits here. Later dialog and pickup code uses it unmasked.
			contactIndex &= 0x3FFF;
			switch (board.entities[contactIndex].category) {
			case 0:
				break;
			case 1:
				break;
			case 2: // 道具
				setState(STATE_ITEM_PICK);
				break;
			case 3:
				setState(STATE_DIALOG);
				break;
			case 4:
				setState(STATE_DIALOG);
				break;
			case 5:
				setState(STATE_DIALOG);
				break;
			}
			break;
		}
	}

	private void handleMoveKey(int key) {
		switch (key) {
		case GameController.KEY_FIRE:
		case Canvas.KEY_NUM5:
			if (actionTimer == 0) {
				if (weapon == 0) {
					actionState = 1;
					frame = 0;
				} else if (weapon > 0) {
					// Unarmed attacks are free. Weapon 1 costs 1 ammo per shot and weapon 2 costs
					// 2, and a shot starts only with enough ammo.
					int cost = weapon == 1 ? 1 : 2;
					if (this.ammo >= cost) {
						actionState = 1;
						frame = 0; // 开枪
						// 扣弹药
						this.ammo -= cost;
					} else {
						showMessage("没有子弹!", true);
					}
				}
			}
			break;
		// Each diagonal key sets dir first, because board.canMove and moveDx/moveDy both read it.
		// A blocked step triggers onBlocked instead of moving.
		case Canvas.KEY_NUM1:
			dir = 2;
			if (board.canMove(posX, posY, dir)) {
				posX += moveDx();
				posY += moveDy();
				cursorPos = board.cellAt(posX, posY);
			} else {
				onBlocked();
			}
			// The walk animation advances even when the step is blocked.
			advanceFrame();
			break;
		case Canvas.KEY_NUM7:
			dir = 1;
			if (board.canMove(posX, posY, dir)) {
				posX += moveDx();
				posY += moveDy();
				cursorPos = board.cellAt(posX, posY);
			} else {
				onBlocked();
			}
			advanceFrame();
			break;
		case Canvas.KEY_NUM9:
			dir = 0;
			if (board.canMove(posX, posY, dir)) {
				posX += moveDx();
				posY += moveDy();
				cursorPos = board.cellAt(posX, posY);
			} else {
				onBlocked();
			}
			advanceFrame();
			break;
		case Canvas.KEY_NUM3:
			dir = 3;
			if (board.canMove(posX, posY, dir)) {
				posX += moveDx();
				posY += moveDy();
				cursorPos = board.cellAt(posX, posY);
			} else {
				onBlocked();
			}
			advanceFrame();
			break;
		}
	}

	/**
	 * Per-tick logic. Only the playing, loading and grenade states advance here.
	 */
	public final void update() {
		switch (state) {
		case STATE_PLAYING: // 走动
			board.tick();
			if (lastCursor != cursorPos) {
				lastCursor = cursorPos;
				// Triggers are refreshed only when the cursor enters a new cell, not on every
				// tick.
				board.refreshTriggers();
			}
			lastTarget = -1;
			if (actionState > 0) {
				stepAction(); // 执行动作
			}
			break;
		case STATE_LOADING: // 加载地图
			timer++;
			if (timer >= 2) {
				timer = 0;
				startPlaying();
			}
			break;
		case STATE_GRENADE:
			timer++;
			// The explosion lasts 6 ticks. Then the action is cleared, neighbours of the target
			// cell are activated, and play resumes.
			if (timer > 5) {
				actionTimer = 0;
				actionState = 0;
				board.activateNeighbors(pendingTarget);
				setState(STATE_PLAYING);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns to a fresh game: board, position, stats and action state are cleared, and ammo and
	 * grenades drop to 0.
	 */
	public final void reset() {
		target = -1;
		gameOver = false;
		hitFlash = false;
		board.reset();
		cursorPos = lastCursor = 0;
		posX = 0;
		posY = 0;
		dir = 0;
		frame = 0;
		health = 100;
		setState(STATE_MISSION_FAIL);
		controller.resources.clear();
		panel.clear();
		controller.resources.clear();
		weapon = 0;
		actionState = 0;
		actionTimer = 0;
		message = "";
		messageIsError = false;
		contactIndex = contactType = -1;
		ammo = grenades = 0;
		timer = 0;
		selectedIndex = 0;

		// Nulling the cached images makes setState(STATE_PLAYING) reload them.
		digitFont = null;
		hudIcon = null;
	}

	/**
	 * The message is stored before the state switch, because paint draws it in STATE_NOTIFY.
	 */
	private void showMessage(String msg, boolean isError) {
		this.message = msg;
		this.messageIsError = isError;
		setState(STATE_NOTIFY);
	}

	public final void setContact(int type, int index) {
		this.contactType = type;
		this.contactIndex = index;
		// Contact type 100 with index 96 moves on to the next level.
		if (contactType == 100 && contactIndex == 96) {
			level++;
			setState(STATE_LOADING);
		}
	}

	public final void clearContact() {
		contactIndex = contactType = -1;
	}

	/**
	 * Power 0, 1 and 2 remove 2, 3 and 5 health. Other values only flash. Health is floored at 0,
	 * which sets gameOver and starts the closing-bar fade in paint.
	 */
	public final void damage(int power) {
		hitFlash = true;
		switch (power) {
		case 0:
			this.health -= 2;
			break;
		case 1:
			this.health -= 3;
			break;
		case 2:
			this.health -= 5;
			break;
		}

		if (this.health <= 0) {
			this.health = 0;
			gameOver = true;
		}
	}
}
