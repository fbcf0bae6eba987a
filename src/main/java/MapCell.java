/*
 * Models one building on the tile map. load reads its size, layer count and three tile sets from
 * map.buildingData, and draw renders it in isometric projection. canEnter, selectAt and contains
 * answer position queries in map columns and rows. The mode set by selectAt decides which tile set
 * draw uses and whether canEnter checks the interior flags. Tile arrays are column-major, indexed
 * col * rows + row.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class MapCell {
	private TileMap map;
	private int mapId;
	private int index;
	public int offsetX;
	public int offsetY;
	private int originCol;
	private int originRow;
	private int cols;
	private int rows;
	private int layers;
	private int cellCount;
	private byte[][] tiles;
	private byte[][] layerTiles;
	private byte[] flags;
	private int mode;

	/**
	 * worldIndex is column-major: with mapRows 40, worldIndex 125 gives originRow 5 and originCol
	 * 3. load must run before the offsets, since they depend on cols, rows and layers.
	 */
	public MapCell(int cellId, TileMap map, int worldIndex, int index) {
		this.mapId = 0;
		this.index = 0;
		this.mode = 0;
		this.map = map;
		this.mapId = cellId;
		this.index = index;
		this.load();
		this.offsetX = this.computeOffsetX();
		this.offsetY = this.computeOffsetY();
		this.originRow = worldIndex % this.map.mapRows;
		this.originCol = ((worldIndex - this.originRow) / this.map.mapRows);
	}

	/**
	 * Record layout: bytes cols, rows and layers; then, per cell, a tiles[0] byte followed by one
	 * byte per layer; then, per cell, a tiles[1] byte and a flag byte; then, per cell, a tiles[2]
	 * byte. Errors are logged and leave later arrays unfilled.
	 */
	private void load() {
		try {
			DataInputStream dis = this.map.buildingData.openStream(0 + this.mapId);
			this.cols = dis.readByte();
			this.rows = dis.readByte();
			this.layers = dis.readByte();
			this.cellCount = this.cols * this.rows;
			this.tiles = new byte[3][];
			for (int i = 0; i < 3; ++i) {
				this.tiles[i] = new byte[this.cellCount];
			}
			this.layerTiles = new byte[this.layers][];
			for (int j = 0; j < this.layers; ++j) {
				this.layerTiles[j] = new byte[this.cellCount];
			}
			this.flags = new byte[this.cellCount];
			for (int k = 0; k < this.cellCount; ++k) {
				this.tiles[0][k] = dis.readByte();
				for (int l = 0; l < this.layers; ++l) {
					this.layerTiles[l][k] = dis.readByte();
				}
			}
			for (int k = 0; k < this.cellCount; ++k) {
				this.tiles[1][k] = dis.readByte();
				this.flags[k] = dis.readByte();
			}
			for (int k = 0; k < this.cellCount; ++k) {
				this.tiles[2][k] = dis.readByte();
			}
			this.map.buildingData.close();
		} catch (Exception e) {
			Log.printText(new StringBuffer().append(e.getMessage()).append("buildbuildbuild").toString());
		}
	}

	private int computeOffsetX() {
		return 16 * (this.rows + this.cols + 1);
	}

	/**
	 * The 29 px per layer matches how far draw lifts each stacked layer; 3 columns, 2 rows and 1
	 * layer give 48 + 29 + 20 = 97.
	 */
	private int computeOffsetY() {
		return 8 * (this.rows + this.cols + 1) + 29 * this.layers + 20;
	}

	public final int getLayerHeight() {
		return 29 * this.layers;
	}

	public final int screenX(int x) {
		return x - (this.cols - 1) * 16;
	}

	public final void draw(Graphics g, int x, int y) {
		int posX;
		int posY;
		int col;
		int row;
		if (this.map.activeBuilding != this.index) {
			// When another building is active, redraws columns originCol-2 to originCol first.
			this.map.drawCellRange(g, this.originCol - 2, this.originRow, this.originCol, this.originRow + this.rows);
		}
		// Each row steps 16 px right and 8 down, and each column 16 left and 8 down, so cell (col
		// 1, row 2) is drawn at (x + 16, y + 24).
		for (row = 0; row < this.rows; ++row) {
			posX = x + row * 16;
			posY = y + row * 8;
			int posX2 = posX;
			int posY2 = posY;
			for (col = 0; col < this.cols; ++col) {
				int tileIndex = col * this.rows + row;
				byte tileId;
				// A negative tile id draws nothing.
				if ((tileId = this.tiles[this.mode][tileIndex]) >= 0) {
					if (this.map.isOnScreen(posX2, posY2)) {
						this.map.tileImages.setFrame(0 + tileId);
						g.drawImage(this.map.tileImages.image, this.map.toScreenX(posX2, false),
								this.map.toScreenY(posY2, false), Graphics.TOP | Graphics.LEFT);
					}
				}
				if (this.mode == 0) {
					// Mode 0 stacks the exterior layer sprites, from frame 33 upward, raising each
					// 29 px per layer and shifting it by the EnemyTypes offset for its id.
					for (int layer = 0; layer < this.layers; ++layer) {
						byte layerId;
						if ((layerId = this.layerTiles[layer][tileIndex]) >= 0) {
							this.map.tileImages.setFrame(33 + layerId);
							int layerWidth = this.map.tileImages.image.getWidth();
							int layerHeight = this.map.tileImages.image.getHeight();
							if (this.map.overlapsView(posX2 - EnemyTypes.spriteOffsetX[layerId],
									posY2 - EnemyTypes.spriteOffsetY[layerId] - layer * 29, layerWidth, layerHeight)) {
								g.drawImage(this.map.tileImages.image, this.map
										.toScreenX(posX2 - EnemyTypes.spriteOffsetX[layerId], false),
										this.map.toScreenY(
												posY2 - EnemyTypes.spriteOffsetY[layerId] - layer * 29,
												false), Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				} else if (this.mode == 1) {
					if (this.map.activeBuilding == this.index) {
						// cursorPos keeps the column in its low 16 bits and the row in the high
						// bits. The player is drawn before the prop and entity of the same cell,
						// so those cover it.
						int cursorX = this.map.game.cursorPos & 0xFFFF;
						int cursorY = this.map.game.cursorPos >> 16;
						if ((cursorX - this.originCol) * this.rows
								+ (cursorY - this.originRow) == tileIndex) {
							this.map.game.drawPlayer(g);
						}
					}
					byte propId;
					if ((propId = this.flags[tileIndex]) >= 0) {
						this.map.tileImages.setFrame(33 + propId);
						int propWidth = this.map.tileImages.image.getWidth();
						int propHeight = this.map.tileImages.image.getHeight();
						if (this.map.overlapsView(posX2 - EnemyTypes.spriteOffsetX[propId],
								posY2 - EnemyTypes.spriteOffsetY[propId], propWidth, propHeight)) {
							g.drawImage(this.map.tileImages.image, 
									this.map.toScreenX(posX2 - EnemyTypes.spriteOffsetX[propId],
											false), 
									this.map.toScreenY(posY2 - EnemyTypes.spriteOffsetY[propId],
											false), Graphics.TOP | Graphics.LEFT);
						}
					}
					// Converts the cell back to a column-major world index for the entity lookup.
					this.map.drawEntity(g, (this.originCol + col) * this.map.mapRows + this.originRow
							+ row);
				}
				posX2 -= 16;
				posY2 += 8;
			}
		}
	}

	// true if the given cell is walkable
	public final boolean canEnter(int col, int row) {
		// The first column and first row of the footprint are always blocked.
		if (col == this.originCol && row >= this.originRow && row < this.originRow + this.rows) {
			return false;
		}
		if (row == this.originRow && col >= this.originCol && col < this.originCol + this.cols) {
			return false;
		}
		// The last column and last row are open only where the first layer is empty. For example,
		// with origin (3, 5), 4 columns and 3 rows, cell (6, 6) reads layerTiles[0][3 * 3 + 1],
		// which is index 10.
		if (col == this.originCol + this.cols - 1 && row >= this.originRow && row <= this.originRow + this.rows) {
			int flag = (col - this.originCol) * this.rows + (row - this.originRow);
			if (this.layerTiles[0][flag] < 0) {
				return true;
			}
			return false;
		} else {
			if (row == this.originRow + this.rows - 1 && col >= this.originCol && col <= this.originCol + this.cols) {
				int flag = (col - this.originCol) * this.rows + (row - this.originRow);
				if (this.layerTiles[0][flag] < 0) {
					return true;
				}
				return false;
			}

			// In mode 1 a cell with a prop flag is blocked, and in other modes every remaining
			// cell is open; the index formula assumes the cell lies inside the building.
			if (this.mode == 1) {
				int flag = (col - this.originCol) * this.rows + (row - this.originRow);
				if (this.flags[flag] < 0) {
					return true;
				}
				return false;
			}

			return true;
		}
	}

	/**
	 * Mode 1 applies when the point is inside, past the first row and column, and it makes this
	 * cell's building active. Mode 2 applies within 2 * layers cells before the cell in either axis.
	 */
	public final void selectAt(int col, int row) {
		// With layers 2 the range is 4; for origin (10, 10) and 3 rows, col 7, row 8 is 3 columns
		// and 2 rows before the origin, so the mode is 2. Both mode-2 tests need col below
		// originCol or row below originRow, so they never overlap the mode-1 interior.
		int range = this.layers << 1;
		this.mode = 0;
		if (col > this.originCol && col < this.originCol + this.cols 
				&& row > this.originRow && row < this.originRow + this.rows) {
			this.map.activeBuilding = this.index;
			this.mode = 1;
		}
		if (this.originCol - col > 0 && this.originCol - col <= range 
				&& row < this.originRow + this.rows
				&& this.originRow - row <= range) {
			this.mode = 2;
		}
		if (this.originRow - row > 0 && this.originRow - row <= range 
				&& col < this.originCol + this.cols
				&& this.originCol - col <= range) {
			this.mode = 2;
		}
	}

	/**
	 * An inclusive footprint test that counts the border cells, unlike the strict interior test in
	 * selectAt.
	 */
	public final boolean contains(int col, int row) {
		if (col >= this.originCol && col <= this.originCol + this.cols - 1 
				&& row >= this.originRow
				&& row <= this.originRow + this.rows - 1) {
			return true;
		}
		return false;
	}
}
