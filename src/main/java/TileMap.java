/*
 * Holds one isometric level: it reads a level stream into per-cell tile, object and entity arrays,
 * draws tiles, objects, entities and the player back to front, tests hero steps against the map,
 * and runs a per-stage script that shows and hides entities. Cells are stored column-major as col
 * * mapRows + row, while cursorPos and cellAt results pack col in the low 16 bits and row in the
 * high 16 bits. loadLevel must run first, because it calls reset, fills every array, runs step 0
 * of the script and places the camera; setViewport comes after it, since reset zeroes the
 * viewport. tick moves the camera and updates entities, render draws, and onEvent counts down
 * pendingA, pendingB and pendingC to move the script on.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
	//  RESOURCES  ---------------------------------------------------
    
    public GameScreen game;
    /**
     * Holds ground tiles at frame 0 + tileId and object images at frame 33 + objectIdx; render
     * selects frames from both ranges.
     */
    public Panel tileImages;  
    public Panel buildingData;  
    public Panel entityImages;
    public Panel effectImages;
    /**
     * Opened with the stage number as stream index by loadLevel and cleared once the level is
     * read.
     */
    private Panel levelData;  
    public Dialog dialog;
    
    //	MAP/TILE DATA  ---------------------------------------------------
    
    private int[] tileIds;
    /**
     * Per-cell object word: -1 means empty, 0..0x3fff is an object type at its origin cell, type |
     * 0x4000 marks another cell of a multi-cell object's footprint, and triggerIndex | 0x10000
     * marks a trigger cell.
     */
    private int[] cellFlags;
    /**
     * Per-cell entity index, -1 when empty; values with bit 14 or higher set are skipped by the
     * draw methods and masked with 0x3fff by the lookups.
     */
    public int[] cellEntities;  
    public MapCell[] triggers;
    /**
     * Raw placement words; they exist only between loadLevel and linkMultiCellSprites, which drops
     * the array.
     */
    private int[] placements;
    public Enemy[] entities;
    private int entityCount = 0, placementCount = 0, triggerCount = 0;
	/**
	 * canMove refuses the goal cell once stepCount has reached stepLimit; the alt cell only sets
	 * contact 100/97 and does not block.
	 */
	private int startCol, startRow, goalCol, goalRow, altCol, altRow, stepLimit;  
    
    //	VIEW MANAGEMENT  ---------------------------------------------------
    
    private int scrollX, scrollY, viewX = 0, viewY = 0, mapPixelWidth = 0, mapPixelHeight = 0, viewWidth, viewHeight;
    public int mapColumns, mapRows, cellCount;
    /**
     * Level number; it chooses the stream to read and the branch of advanceStep and onEvent.
     */
    private int stage = 0;  
    public int stepCount = 0;
    public boolean heroDrawn;
    /**
     * -1 means none; otherwise render draws no player, no entities and no ranges under objects,
     * and drawCell only draws entities whose building equals this value.
     */
    public int activeBuilding = -1;  
    
    //	CAMERA  ---------------------------------------------------
    
    private boolean autoScrollX = true;
    private boolean autoScrollY = true;
    /**
     * Half-open column and row ranges the render loops visit; -1 until updateScroll or setViewport
     * sets them.
     */
    private int firstCol = -1, firstRow = -1, endCol = -1, endRow = -1;  
    
    /**
     * Extra columns and rows walked before firstCol/firstRow in the object pass, so objects and
     * entities anchored before the visible range still get drawn; clamped at 0 in render.
     */
    private int preloadCols = 0;
    private int preloadRows = 0;
    /**
     * Countdowns lowered by onEvent events 0, 1 and 2; reset zeroes them, so with no other setter
     * any first event already counts as done.
     */
    public int pendingA = 0;
    public int pendingB = 0;
    public int pendingC = 0;
    
    /**
     * Loads each Panel once; reset, which loadLevel calls, runs clear on every one of them.
     */
    public TileMap( GameScreen g )
    {
        game = g;
        tileImages = new Panel( 'p', 81, 81 );
        tileImages.load();
        buildingData = new Panel( 'b', 7, 0 );
        buildingData.load();
        levelData = new Panel( 'm', 7, 0 );
        levelData.load();
        entityImages = new Panel( 'e', 64, 58 );
        entityImages.load();
        effectImages = new Panel( 'f', 21, 16 );
        effectImages.load();
    }
    
    /**
     * Returns the index of the first trigger whose contains accepts the cell, or -1; triggers must
     * already exist, so a level has to be loaded.
     */
    public final int findTrigger( int col, int row )
    {
        for ( int t = 0; t < triggers.length; t++ )
        {
            if ( triggers[ t ].contains( col, row ) )
                return t;
        }
        return -1;
    }
    
    public final void loadLevel( int level )
    {
    	stepCount = 0;
        stepLimit = 0;
        reset();
        stage = level;
        try
        {
            // Stream layout: column and row bytes, one tile byte per cell, trigger count,
            // placement count, placement word plus type byte each, start, two unused bytes, goal,
            // step limit, alt cell, dialog, then entities.
            DataInputStream in = levelData.openStream( 0 + stage );
            // readByte is signed, so sizes and tile ids range -128..127; a negative tile id means
            // no ground tile.
            mapColumns = in.readByte();
            mapRows = in.readByte();
            cellCount = mapColumns * mapRows;
            tileIds = new int[ cellCount ];
            cellFlags = new int[ cellCount ];
            cellEntities = new int[ cellCount ];
            for ( int cell = 0; cell < cellCount; cell++ )
            {
                tileIds[ cell ] = in.readByte();
                // -1 marks an empty cell in both arrays until placements and entities fill them.
                cellFlags[ cell ] = -1;
                cellEntities[ cell ] = -1;
            }
            triggerCount = in.readShort();
            triggers = new MapCell[ triggerCount ];
            placementCount = in.readShort();
            placements = new int[ placementCount ];
            int triggerIndex = 0;
            for ( int p = 0; p < placementCount; p++ )
            {
                placements[ p ] = in.readShort();
                byte typeIndex = in.readByte();
                // Only the low 14 bits address a cell, so placements reach at most the first 16384
                // cells.
                int placementCell = placements[ p ] & 0x3fff;
                //  Bit 14 marks a trigger; its cell keeps the trigger index with bit 16 set
                if ( ( placements[ p ] >> 14 & 0x1 ) == 1 )
                {
                    cellFlags[ placementCell ] = triggerIndex;
                    cellFlags[ placementCell ] |= 0x10000;
                    triggers[ triggerIndex ] = new MapCell( typeIndex, this, placementCell, triggerIndex );
                    triggerIndex++;
                }
                else
                {
                    // A plain object stores its type only at its origin cell; linkMultiCellSprites
                    // marks the remaining footprint afterwards.
                    cellFlags[ placementCell ] = typeIndex;
                }
            }
            startCol = in.readByte();
            startRow = in.readByte();
            // These two bytes are read only to keep the stream position; their values are dropped.
            in.readByte();
            in.readByte();
            goalCol = in.readByte();
            goalRow = in.readByte();
            stepLimit = in.readByte();
            altCol = in.readByte();
            altRow = in.readByte();
            // Dialog consumes its own part of the stream, so the entity count is read from
            // wherever it stops.
            dialog = new Dialog( in );
            entityCount = in.readByte();
            entities = new Enemy[ entityCount ];
            for ( int e = 0; e < entityCount; e++ )
            {
                entities[ e ] = new Enemy( in, this, e );
            }
            levelData.clear();
        }
        catch ( Exception ex )
        {
            // The error is only logged; the steps below still run on whatever arrays were filled
            // before it.
            Log.printText( ex.getMessage() + "mapmapmapmap" );
        }
        // Order matters: linking needs placements and cellFlags, advanceStep(0) needs the
        // entities, and the pixel size must be set before the camera is clamped against it.
        linkMultiCellSprites();
        advanceStep( 0 );
        mapPixelWidth = 16 * ( mapColumns + mapRows + 1 );
        mapPixelHeight = 8 * ( mapColumns + mapRows + 1 );
        // The hero starts at the middle of its 32x16 tile box, e.g. with 10 columns start (2,3)
        // gives x = 144 - 32 + 48 + 16 = 176 and y = 16 + 24 + 8 = 48.
        game.posX = cellToPixelX( startCol, startRow ) + 16;
        game.posY = cellToPixelY( startCol, startRow ) + 8;
        game.cursorPos = cellAt( game.posX, game.posY );
        centerCameraOnHero();
    }
    
    /**
     * For each non-trigger placement, marks every other cell of its widths x heights footprint
     * with type | 0x4000, growing toward higher columns and rows; e.g. width 2, height 1 at (3,5)
     * marks (4,5), while (3,5) keeps the plain type so render draws the image there once.
     */
    private void linkMultiCellSprites()
    {
        int anchorCol, anchorRow;
        int objectIdx;
        for ( int p = 0; p < placementCount; p++ )
        {
            int placementCell = placements[ p ] & 0x3fff;
            // The type byte stored by loadLevel is read back from the origin cell.
            objectIdx = cellFlags[ placementCell ];
            if ( ( placements[ p ] >> 14 & 0x1 ) == 0 )
            {
                anchorCol = placementCell / mapRows;
                anchorCol += TileInfo.widths[ objectIdx ] - 1;
                anchorRow = placementCell % mapRows;
                anchorRow += TileInfo.heights[ objectIdx ] - 1;
                for ( int col = 0; col < TileInfo.widths[ objectIdx ]; col++ )
                {
                    for ( int row = 0; row < TileInfo.heights[ objectIdx ]; row++ )
                    {
                        // Skips the pair that maps back to the origin cell, anchor minus (width-1,
                        // height-1).
                        if ( col != TileInfo.widths[ objectIdx ] - 1 || row != TileInfo.heights[ objectIdx ] - 1 )
                        {
                            cellFlags[ ( anchorCol - col ) * mapRows + ( anchorRow - row ) ] = objectIdx | 0x4000;
                        }
                    }
                }
            }
        }
        // Placements are released here, so this can run only once per loadLevel.
        placements = null;
    }
    
    /**
     * Calls place on every entity whose category matches; the ByGroup and ByType variants do the
     * same on group and type, and the hide variants call unplace.
     */
    private void showByCategory( int index )
    {
        for ( int e = 0; e < entityCount; e++ )
        {
            if ( entities[ e ].category == index )
            {
                entities[ e ].place();
            }
        }
    }
    
    private void showByGroup( int index )
    {
        for ( int e = 0; e < entities.length; e++ )
        {
            if ( entities[ e ].group == index )
            {
                entities[ e ].place();
            }
        }
    }
    
    private void hideByGroup( int index )
    {
        for ( int e = 0; e < entities.length; e++ )
        {
            if ( entities[ e ].group == index )
            {
                entities[ e ].unplace();
            }
        }
    }
    
    private void hideByCategory( int index )
    {
        for ( int e = 0; e < entityCount; e++ )
        {
            if ( entities[ e ].category == index )
            {
                entities[ e ].unplace();
            }
        }
    }
    
    private void hideByType( int v )
    {
        for ( int e = 0; e < entityCount; e++ )
        {
            if ( entities[ e ].type == v )
            {
                entities[ e ].unplace();
            }
        }
    }
    
    private void showByType( int index )
    {
        for ( int e = 0; e < entityCount; e++ )
        {
            if ( entities[ e ].type == index )
            {
                entities[ e ].place();
            }
        }
    }
    
    /**
     * Recomputes only the axes that did not fit in setViewport, whose fixed ranges are otherwise
     * kept.
     */
    private void updateScroll()
    {
        if ( autoScrollX )
        {
        	updateColumnRange();
        }
        if ( autoScrollY )
        {
        	updateRowRange();
        }
    }
    
    
    
    /**
     * Column boundary g lies on y = (x - 16 * mapColumns) / 2 + 16g and falls to the right, so it
     * is tested at the view's right edge for the first column and at its left edge for the end;
     * the first boundary at or below the view top gives firstCol, the first at or below the view
     * bottom gives endCol.
     */
    private void updateColumnRange()
    {
        int v = 0;
        firstCol = -1;
        endCol = -1;
        int offset = 16 * mapColumns;
        for ( int col = 0; col <= mapColumns; col++ )
        {
            if ( firstCol == -1 )
            {
                v = 8 * ( scrollX + viewX + viewWidth - offset ) / 16 + 16 * col;
                if ( v >= viewY + scrollY )
                {
                    // A hit at column 0 gives -1, the same as not found, so the next column sets
                    // firstCol to 0; firstCol never ends below 0.
                    firstCol = col - 1;
                }
            }
            else
            {
            	// Once firstCol is known the same loop goes on looking for endCol, so the scan
            	// stops at the first column fully below the view.
            	v = 8 * ( scrollX + viewX - offset ) / 16 + 16 * col;
                if ( v >= scrollY + viewY + viewHeight )
                {
                    endCol = col;
                    break;
                }
            }
        }
        
        //  Set bounds
        if ( firstCol == -1 )
        {
            firstCol = 0;
        }
        if ( endCol == -1 )
        {
            // endCol is exclusive and capped at mapColumns, because the loop stops at col ==
            // mapColumns.
            endCol = mapColumns;
        }
    }
    
    /**
     * Row boundary g lies on y = 16g - (x - 16 * mapColumns) / 2 and falls to the left, so the
     * first-row test uses the view's left edge and the end test its right edge; otherwise this
     * mirrors updateColumnRange.
     */
    private void updateRowRange()
    {
        int v = 0;
        firstRow = -1;
        endRow = -1;
        int offset = 16 * mapColumns;
        for ( int row = 0; row <= mapRows; row++ )
        {
            if ( firstRow == -1 )
            {
                v = -8 * ( scrollX + viewX - offset ) / 16 + row * 8 * 2;
                if ( v >= scrollY + viewY )
                {
                    firstRow = row - 1;
                }
            }
            else
            {
            	v = -8 * ( scrollX + viewX + viewWidth - offset ) / 16 + row * 8 * 2;
                if ( v >= scrollY + viewY + viewHeight )
                {
                    endRow = row;
                    break;
                }
            }
        }
        
        //  Set bounds
        if ( firstRow == -1 )
        {
            firstRow = 0;
        }
        if ( endRow == -1 )
        {
            endRow = mapRows;
        }
    }
    
    /**
     * Two passes: ground tiles inside the visible range first, then, in the same row-by-row order,
     * the player, entities, triggers and object images, so later cells paint over earlier ones.
     */
    public final void render( Graphics g )
    {
        g.setColor( 986895 );
        g.fillRect( viewX, viewY, viewWidth, viewHeight );
        int startX = 0;
        int tx = 0;
        int x0 = 0;
        int y0 = 0;
        // This is cellToPixelX(0, 0); from it each row start is shifted by its row and by
        // firstCol.
        startX = 16 * mapColumns - 16;
        updateScroll();

        for (int row = firstRow; row < endRow; ++row) {
			// tx and y0 equal cellToPixelX/Y(firstCol, row), the top-left of the tile's 32x16 box.
			tx = startX + row * 16 - firstCol * 16;
			y0 = 0 + row * 8 + firstCol * 8;

			for (int col = firstCol; col < endCol; ++col) {
				int tileIndex = col * mapRows + row;
				int tileId = tileIds[tileIndex];

				// Negative tile ids draw nothing, and tiles outside the view are skipped by their
				// box.
				if (tileId >= 0 && isOnScreen(tx, y0)) {
					tileImages.setFrame(0 + tileId);
					g.drawImage(
							tileImages.image,
							toScreenX(tx, false),
							toScreenY(y0, false), Graphics.TOP | Graphics.LEFT);
				}

				// The next column sits 16 px left and 8 px down, matching cellToPixelX/Y.
				tx -= 16;
				y0 += 8;
			}
		}
        
        // Drawn flags are cleared so the checks in drawCell and drawEntity start fresh this frame.
        heroDrawn = false;
        for ( int e = 0; e < entities.length; e++ )
        {
            entities[ e ].drawn = false;
        }
        int startRow;
        startRow = firstRow - preloadRows;
        if ( startRow < 0 )
        {
        	startRow = 0;
        }
        int startCol;
        startCol = firstCol - preloadCols;
        if ( startCol < 0 )
        {
        	startCol = 0;
        }
        // Rows run to endRow and columns to endCol as in the first pass; only the start is moved
        // back by the preload amounts.
        for ( int row = startRow; row < endRow; row++ )
        {
            tx = startX + row * 16 - startCol * 16;
            y0 = 0 + row * 8 + startCol * 8;
            for ( int col = startCol; col < endCol; col++ )
            {
                int tileIndex = col * mapRows + row;
                //  Draw player
                if ( !heroDrawn && activeBuilding == -1 && ( game.cursorPos & 65535 ) * mapRows + ( game.cursorPos >> 16 ) == tileIndex )
                {
                	game.drawPlayer( g );
                }
                if ( activeBuilding == -1 )
                {
                    drawCell( g, tileIndex );
                }
                int objectIdx = cellFlags[ tileIndex ];
                // Negative words are empty, and words with bits from 14 up are either footprint
                // cells, which draw nothing, or trigger cells.
                if ( objectIdx < 0 || objectIdx >> 14 != 0 )
                {
                    if ( objectIdx >= 0 )
                    {
                        if ( ( objectIdx >> 16 & 0x1 ) == 1 )
                        {
                        	// The low 14 bits hold the trigger index stored by loadLevel.
                        	MapCell sprite = triggers[ objectIdx & 0x3fff ];
                            if ( overlapsView( sprite.screenX( tx ), y0 - sprite.getLayerHeight(), sprite.offsetX, sprite.offsetY ) )
                            {
                                sprite.draw( g, tx, y0 );
                            }
                        }
                    }
                }
                else
                {
                    //  Draw multi cell item
                    tileImages.setFrame( 33 + objectIdx );
                    // The image is placed by the type's offsets from the cell's box and drawn only
                    // if that rectangle touches the view.
                    if ( overlapsView( tx - TileInfo.offsetX[ objectIdx ], y0 - TileInfo.offsetY[ objectIdx ], tileImages.image.getWidth(), tileImages.image.getHeight() ) )
                    {
                        if ( activeBuilding == -1 )
                        {
                            if ( TileInfo.widths[ objectIdx ] > 1 || TileInfo.heights[ objectIdx ] > 1 )
                            {
                                // Entities and the player in the cells the object covers are drawn
                                // first so the object image lands on top of them; the range is
                                // columns col - originCol .. col - 1 and rows row + 1 .. row +
                                // height - 1.
                                drawCellRange( g, col - TileInfo.originCol[ objectIdx ], row, col, row + TileInfo.heights[ objectIdx ] );
                            }
                        }
                        g.drawImage( tileImages.image, toScreenX( tx - TileInfo.offsetX[ objectIdx ], false ), toScreenY( y0 - TileInfo.offsetY[ objectIdx ], false ), Graphics.TOP | Graphics.LEFT );
                    }
                }
                tx -= 16;
                y0 += 8;
            }
        }
    }
    
    /**
     * Unlike drawCell, draws the cell's entity with no building filter and without first drawing
     * the cells around it.
     */
    public final void drawEntity( Graphics g, int cellIndex )
    {
        int entityIdx = cellEntities[ cellIndex ];
        if ( entityIdx < 0 || entityIdx >> 14 != 0 || entities[ entityIdx ].drawn )
        {
            return;
        }
        entities[ entityIdx ].draw( g );
    }
    
    /**
     * Draws this cell's entity only if its building matches activeBuilding; for an entity wider
     * than one cell, the cells in its range are drawn first.
     */
    private void drawCell( Graphics g, int cellIndex )
    {
        int entityIdx = cellEntities[ cellIndex ];
        if ( entityIdx < 0 || entityIdx >> 14 != 0 || entities[ entityIdx ].drawn || entities[ entityIdx ].building != activeBuilding )
        {
            return;
        }
        int width = entities[ entityIdx ].getSizeX();
        int height = entities[ entityIdx ].getSizeY();
        int col;
        int row;
        if ( width > 1 )
        {
            cellIndex = entities[ entityIdx ].getCellIndex();
            col = cellIndex / mapRows;
            row = cellIndex % mapRows;
            // Draws columns col - height .. col - 1 and rows row + 1 .. row + width - 1 first, so
            // the wide entity is painted over its neighbours.
            drawCellRange( g, col - height, row, col, row + width );
        }
        entities[ entityIdx ].draw( g );
    }
    
    /**
     * Visits columns startCol .. endCol - 1 and rows startRow + 1 .. endRow - 1, skipping cells
     * off the map; at the cursor cell the player is drawn instead of that cell's entity until
     * heroDrawn is set.
     */
    public final void drawCellRange( Graphics g, int startCol, int startRow, int endCol, int endRow )
    {
        int ptrCol = game.cursorPos & 65535;
        int ptrRow = game.cursorPos >> 16;
        int ptrIndex = ptrCol * mapRows + ptrRow;
        int cellIdx;
        for ( int col = startCol; col < endCol; col++ )
        {
            if ( col >= 0 && col < mapColumns )
            {
                for ( int row = startRow + 1; row < endRow; row++ )
                {
                    if ( row >= 0 && row < mapRows )
                    {
                        cellIdx = col * mapRows + row;
                        if ( cellIdx == ptrIndex && !heroDrawn )
                        {
                        	game.drawPlayer( g );
                        }
                        else
                        {
                            drawCell( g, cellIdx );
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Tests a map-space rectangle against the view in screen space; the comparisons are strict, so
     * a rectangle only touching an edge counts as outside.
     */
    public final boolean overlapsView( int x, int y, int w, int h )
    {
        if ( x - scrollX < viewX + viewWidth && x - scrollX + w > viewX && y - scrollY < viewY + viewHeight && y - scrollY + h > viewY )
        {
            return true;
        }
        return false;
    }
    
    /**
     * 32x16 is the size of one tile's box.
     */
    public final boolean isOnScreen( int x, int y )
    {
        return overlapsView( x, y, 32, 16 );
    }
    
    /**
     * With clamp, the result stays within -viewX .. viewX + viewWidth; e.g. viewX 0, width 176
     * turns 200 into 176 and -5 into 0.
     */
    public final int toScreenX( int x, boolean clamp )
    {
        int s = x - scrollX;
        if ( !clamp )
        {
            return s;
        }
        if ( s > viewX + viewWidth )
        {
            return viewX + viewWidth;
        }
        if ( s < -viewX )
        {
            return -viewX;
        }
        return s;
    }
    
    public final int screenX( int x )
    {
        return toScreenX( x, false );
    }
    
    public final int screenY( int v )
    {
        return toScreenY( v, false );
    }
    
    /**
     * The clamp here stops at viewY + viewHeight - 1, one pixel inside, unlike toScreenX which
     * allows viewX + viewWidth.
     */
    public final int toScreenY( int y, boolean clamp )
    {
        int s = y - scrollY;
        if ( !clamp )
        {
            return s;
        }
        if ( s > viewY + viewHeight - 1 )
        {
            return viewY + viewHeight - 1;
        }
        if ( s < -viewY )
        {
            return -viewY;
        }
        return s;
    }
    
    /**
     * Must follow loadLevel, which resets these fields and sets mapColumns and mapRows that the
     * fit checks below read.
     */
    public final void setViewport( int viewX, int viewY, int width, int height, int preloadCols, int preloadRows )
    {
        this.viewX = viewX;
        this.viewY = viewY;
        viewWidth = width;
        viewHeight = height;
        this.preloadCols = preloadCols;
        this.preloadRows = preloadRows;
        // If all columns plus two spare tiles fit, e.g. 8 columns need 160 <= 176 px, the column
        // range is fixed to the whole map.
        if ( 16 * ( mapColumns + 2 ) <= viewWidth )
        {
            autoScrollX = false;
            firstCol = 0;
            endCol = mapColumns;
        }
        if ( 8 * ( mapRows + 2 ) <= viewHeight )
        {
            autoScrollY = false;
            firstRow = 0;
            endRow = mapRows;
        }
    }
    
    /**
     * Clamps scrollX to -viewX .. mapPixelWidth - viewWidth - viewX; the upper clamp runs last, so
     * it wins when the map is narrower than the view.
     */
    private void scrollHorizontal( int delta )
    {
        scrollX += delta;
        if ( scrollX < -viewX )
        {
            scrollX = -viewX;
        }
        if ( scrollX >= mapPixelWidth - viewWidth - viewX )
        {
            scrollX = mapPixelWidth - viewWidth - viewX;
        }
    }
    
    private void scrollVertical( int delta )
    {
        scrollY += delta;
        if ( scrollY < -viewY )
        {
            scrollY = -viewY;
        }
        if ( scrollY >= mapPixelHeight - viewHeight - viewY )
        {
            scrollY = mapPixelHeight - viewHeight - viewY;
        }
    }
    
    /**
     * Finds the tile under a map pixel by scanning column boundaries, then row boundaries, for the
     * first one at or below the point. E.g. 10 columns, (176, 48): tileX 16, column test 8 + 16g
     * >= 48 first holds at g = 3, giving col 2; row test -96 + 32g >= 16 first holds at g = 4,
     * giving row 3.
     */
    public final int cellAt( int x, int y )
    {
        int tileX = x - 16 * mapColumns;
        int tileY = y - 0;
        int v = 0;
        int col = -1;
        int row = -1;
        for ( int g = 0; g <= mapColumns; g++ )
        {
            // 8 * tileX / 16 truncates toward zero, so points left of the map origin can round by
            // one pixel.
            v = 8 * tileX / 16 + 16 * g;
            if ( v >= tileY )
            {
                col = g - 1;
                break;
            }
        }
        for ( int g = 0; g <= mapRows; g++ )
        {
            v = -( 16 * tileY / 8 ) + g * 16 * 2;
            if ( v >= tileX )
            {
                row = g - 1;
                break;
            }
        }
        // A hit at g = 0 or no hit at all means the point lies outside the map, reported as -1.
        if ( col < 0 || row < 0 )
        {
            return -1;
        }
        // Packed like cursorPos: column in the low 16 bits, row in the high 16 bits.
        return col | row << 16;
    }
    
    /**
     * Converts a column-major index back to column and row before computing the pixel.
     */
    public final int indexToPixelX( int index )
    {
        return cellToPixelX( index / mapRows, index % mapRows );
    }
    
    public final int indexToPixelY( int index )
    {
        return cellToPixelY( index / mapRows, index % mapRows );
    }
    
    /**
     * Returns the left edge of the tile's box: 16 px left per column and 16 px right per row from
     * the column-0 start 16 * mapColumns - 16.
     */
    public final int cellToPixelX( int col, int row )
    {
        int offset = 16 * mapColumns - 16;
        offset -= col * 16;
        offset += row * 16;
        return offset;
    }
    
    /**
     * Each step along a column or a row moves the tile box 8 px down.
     */
    public static int cellToPixelY( int col, int row )
    {
        int offset = 0;
        offset += col * 8;
        offset += row * 8;
        return offset;
    }
    
    /**
     * Tests whether a step from pixel (x, y) lands on an enterable cell. The contact is cleared
     * first so an old hint never survives; a blocking check sets a new one. Directions follow the
     * 2:1 isometric axes: 0 down-right, 1 down-left, 2 up-left, 3 up-right.
     */
    public final boolean canMove( int x, int y, int direction )
    {
        game.clearContact();
        int stride = game.stepSize;
        switch ( direction )
        {
        case 0:
        	y += stride;
        	x += stride << 1;
            break;
        case 1:
        	y += stride;
        	x -= stride << 1;
            break;
        case 2:
        	y -= stride;
        	x -= stride << 1;
            break;
        case 3:
        	y -= stride;
        	x += stride << 1;
            break;
    }
    	// The target pixel is one step of stepSize along the chosen axis; -1 means it is off the
    	// map.
    	int cellKey = cellAt( x, y );
        if ( cellKey < 0 )
        {
            return false;
        }
        int col = cellKey & 65535;
        int row = cellKey >> 16 & 65535;
        int cellIndex = packedToIndex( cellKey );
        if ( col >= mapColumns || col < 0 || row >= mapRows || row < 0 )
        {
            return false;
        }
        // The goal blocks only after stepCount has reached stepLimit; before that it passes to the
        // normal checks below.
        if ( col == goalCol && row == goalRow )
        {
            if ( stepCount >= stepLimit )
            {
                game.setContact( 100, 96 );
                return false;
            }
        }
        else if ( col == altCol && row == altRow )
        {
            // Reaching the alt cell is reported without stopping the move; later checks may still
            // replace the contact.
            game.setContact( 100, 97 );
        }
        
        // Checks run object, then entity, then ground kind; the first that blocks sets its contact
        // and refuses the step.
        if ( cellFlagValue( cellIndex ) >= 0 )
        {
            game.setContact( 1, 0 );
            return false;
        }
        if ( cellEntityFlag( cellIndex ) >= 0 )
        {
            // The raw cellEntities value, not the masked index, is handed over as contact data.
            game.setContact( 2, cellEntities[ cellIndex ] );
            return false;
        }
        int kind = tileKind( cellIndex );
        if ( kind == 0 )
        {
            game.setContact( 0, 0 );
            return false;
        }
        // Cells with no ground tile are enterable only if every trigger's canEnter agrees.
        if ( kind < 0 )
        {
            for ( int t = 0; t < triggers.length; t++ )
            {
                if ( !triggers[ t ].canEnter( col, row ) )
                {
                    return false;
                }
            }
            return true;
        }
        return true;
    }
    
    /**
     * activeBuilding is cleared before the triggers see the cursor cell.
     */
    public final void refreshTriggers()
    {
        activeBuilding = -1;
        int cursorKey = game.cursorPos;
        int col = cursorKey & 65535;
        int row = cursorKey >> 16 & 65535;
        for ( int i = 0; i < triggers.length; i++ )
        {
            triggers[ i ].selectAt( col, row );
        }
    }
    
    /**
     * Camera movement runs before entity updates.
     */
    public final void tick()
    {
        centerCameraSmooth();
        for ( int e = 0; e < entities.length; e++ )
        {
            entities[ e ].update();
        }
    }
    
    public final int tileKind( int index )
    {
        // Negative tile ids have no TileInfo row and report -1.
        int tileId = tileIds[ index ];
        if ( tileId < 0 )
        {
            return -1;
        }
        return TileInfo.kinds[ tileId ];
    }
    
    public final int cellFlagValue( int index )
    {
        int idx = cellFlags[ index ];
        if ( idx < 0 )
        {
            return -1;
        }
        // Masking to 14 bits lets footprint cells report the same value as their origin cell, so
        // the whole object blocks movement.
        return TileInfo.flagValues[ idx & 0x3fff ];
    }
    
    public final int cellEntityFlag( int index )
    {
    	index = cellEntities[ index ];
        if ( index < 0 )
        {
            return -1;
        }
        // The flag comes from the entity's type, looked up through the masked index.
        return TileInfo.entityFlags[ entities[ index & 0x3fff ].type ];
    }
    
    /**
     * Jumps the camera so the hero sits at screen (88, 110) when it falls outside x 0..108 or y
     * 90..130; e.g. hero screen x 150 scrolls by 62. Used once per load to place the camera.
     */
    private void centerCameraOnHero()
    {
        int v = toScreenX( game.posX, false );
        if ( v > 108 )
        {
            scrollHorizontal( v - 88 );
        }
        if ( v < 0 )
        {
            scrollHorizontal( v - 88 );
        }
        v = toScreenY( game.posY, false );
        if ( v > 130 )
        {
            scrollVertical( v - 110 );
        }
        if ( v < 90 )
        {
            scrollVertical( v - 110 );
        }
    }
    
    /**
     * Moves the camera toward the same (88, 110) point each tick: gaps of 20 px or more close by
     * 10 px, smaller gaps close at once. E.g. hero x 120 scrolls 10, then 10 again, then the
     * remaining 12.
     */
    private void centerCameraSmooth()
    {
        int v = toScreenX( game.posX, true );
        if ( v > 88 )
        {
            if ( v - 88 >= 20 )
            {
            	scrollHorizontal( 10 );
            }
            else
            {
            	scrollHorizontal( v - 88 );
            }
        }
        if ( v < 88 )
        {
            if ( 88 - v >= 20 )
            {
            	scrollHorizontal( -10 );
            }
            else
            {
            	scrollHorizontal( v - 88 );
            }
        }
        v = toScreenY( game.posY, true );
        if ( v > 110 )
        {
            if ( v - 110 >= 20 )
            {
            	scrollVertical( 10 );
            }
            else
            {
            	scrollVertical( v - 110 );
            }
        }
        if ( v < 110 )
        {
            if ( 110 - v >= 20 )
            {
            	scrollVertical( -10 );
            }
            else
            {
            	scrollVertical( v - 110 );
            }
        }
    }
    
    /**
     * Runs the current stage's script at the new stepCount; counts with no case change nothing.
     * The ByCategory, ByGroup and ByType methods select entities by their category, group and
     * type.
     */
    public final void advanceStep( int delta )
    {
        // stepCount changes even when no case matches, so later steps still count from the new
        // value.
        stepCount += delta;
        switch ( stage )
        {
        case 0:
            switch ( stepCount )
            {
            case 0:
                showByCategory( 4 );
                showByCategory( 3 );
                break;
            case 1:
                showByCategory( 0 );
                showByCategory( 1 );
                showByCategory( 2 );
                break;
            }
            break;
        case 1:
            switch ( stepCount )
            {
            case 0:
                showByCategory( 5 );
                showByCategory( 3 );
                showByCategory( 4 );
                showByCategory( 1 );
                showByCategory( 2 );
                showByCategory( 0 );
                // Shows come before hides here, so type 1 and group 4 entities in the shown
                // categories end up hidden.
                hideByType( 1 );
                hideByGroup( 4 );
                break;
            case 2:
                showByType( 1 );
                hideByCategory( 5 );
                break;
            case 3:
                showByCategory( 5 );
                break;
            case 4:
            	showByGroup( 4 );
                break;
            case 5:
                hideByCategory( 5 );
                break;
            case 6:
                hideByCategory( 2 );
                break;
            }
            break;
        case 2:
            switch ( stepCount )
            {
            case 0:
                showByGroup( 1 );
                showByGroup( 11 );
                showByCategory( 2 );
                break;
            case 1:
            	hideByGroup( 11 );
                showByCategory( 0 );
                showByCategory( 1 );
                showByGroup( 12 );
                break;
            case 2:
            	showByGroup( 13 );
            	hideByGroup( 1 );
                break;
            case 3:
            	showByGroup( 3 );
            	showByGroup( 4 );
                break;
            case 4:
            	showByGroup( 2 );
            	hideByGroup( 13 );
                break;
            case 5:
            	showByGroup( 5 );
            	showByGroup( 6 );
                break;
            }
            break;
        case 3:
            switch ( stepCount )
            {
            case 0:
            	showByGroup( 11 );
            	showByGroup( 12 );
                showByCategory( 0 );
                showByCategory( 1 );
                showByCategory( 2 );
                break;
            case 1:
            	showByGroup( 12 );
                hideByCategory( 11 );
                break;
            case 2:
            	hideByGroup( 12 );
            	showByGroup( 1 );
            	showByGroup( 2 );
                break;
            }
            break;
        case 4:
            switch ( stepCount )
            {
            case 0:
            	showByGroup( 1 );
            	showByGroup( 11 );
                showByCategory( 2 );
                // Stage 4 also logs each step it reaches.
                Log.printNumber( stepCount );
                break;
            case 1:
            	hideByGroup( 11 );
            	showByGroup( 12 );
            	showByGroup( 14 );
            	showByType( 1 );
                Log.printNumber( stepCount );
                break;
            case 2:
            	showByGroup( 13 );
                Log.printNumber( stepCount );
                break;
            case 3:
            	hideByGroup( 12 );
            	hideByGroup( 1 );
            	showByType( 2 );
            	showByGroup( 15 );
                Log.printNumber( stepCount );
                break;
            case 4:
            	hideByGroup( 15 );
            	hideByGroup( 12 );
                Log.printNumber( stepCount );
                break;
            }
            break;
        case 5:
            switch ( stepCount )
            {
            case 0:
            	showByGroup( 11 );
                showByCategory( 0 );
                showByCategory( 1 );
                showByCategory( 2 );
                break;
            case 1:
            	hideByGroup( 11 );
            	showByGroup( 1 );
            	showByGroup( 2 );
            	showByGroup( 3 );
                break;
            case 2:
            	showByGroup( 12 );
                break;
            }
            break;
        case 6:
            switch ( stepCount )
            {
            case 0:
                showByCategory( 3 );
                showByGroup( 11 );
                showByGroup( 12 );
                break;
            case 1:
            	hideByGroup( 12 );
                break;
            }
            break;
        }
    }
    
    /**
     * Lowers the counter for events 0 to 2, then lets the current stage decide whether the script
     * advances one step.
     */
    public final void onEvent( int event )
    {
        switch ( event )
        {
        case 0:
            pendingA--;
            break;
        case 1:
            pendingB--;
            break;
        case 2:
            pendingC--;
            break;
        }
        // Stages 0, 1 and 4 react only to certain events, stages 2, 3 and 5 to any event once all
        // three counters are at or below 0, and stage 6 never advances here. Counters keep going
        // negative, so once met a condition advances again on every further event.
        switch ( stage )
        {
        case 0:
            switch ( event )
            {
            case 0:
                if ( pendingA <= 0 && pendingB <= 0 )
                {
                	advanceStep( 1 );
                }
                break;
            case 1:
                if ( pendingB <= 0 && pendingA <= 0 && pendingB <= 0 )
                {
                	advanceStep( 1 );
                }
                break;
            }
            break;
        case 1:
            switch ( event )
            {
            case 0:
                if ( pendingA <= 0 )
                {
                	advanceStep( 1 );
                }
                break;
            case 1:
                if ( pendingB <= 0 )
                {
                	advanceStep( 1 );
                }
                break;
            }
            break;
        case 2:
        case 3:
        case 5:
            if ( pendingA <= 0 && pendingB <= 0 && pendingC <= 0 )
            {
            	advanceStep( 1 );
            }
            break;
        case 4:
            switch ( event )
            {
            case 1:
                if ( pendingB <= 0 )
                {
                	advanceStep( 1 );
                }
                break;
            case 2:
                if ( pendingC <= 0 )
                {
                	advanceStep( 1 );
                }
                break;
            }
            break;
        }
    }
    
    /**
     * Drops every per-level array and view value; stepCount is left for loadLevel to zero.
     */
    public final void reset()
    {
        pendingB = 0;
        pendingA = 0;
        pendingC = 0;
        if ( triggers != null )
        {
            for ( int t = 0; t < triggers.length; t++ )
            {
                // Entries are nulled before the array itself is dropped.
                triggers[ t ] = null;
            }
        }
        triggers = null;
        if ( entities != null )
        {
            for ( int e = 0; e < entities.length; e++ )
            {
                entities[ e ] = null;
            }
        }
        stepLimit = 0;
        entities = null;
        tileIds = null;
        cellFlags = null;
        cellEntities = null;
        buildingData.clear();
        levelData.clear();
        tileImages.clear();
        effectImages.clear();
        entityImages.clear();
        stage = 0;
        scrollX = 0;
        scrollY = 0;
        viewY = 0;
        viewX = 0;
        mapPixelHeight = 0;
        mapPixelWidth = 0;
        entityCount = 0;
        activeBuilding = -1;
        triggerCount = 0;
        viewHeight = 0;
        viewWidth = 0;
        autoScrollY = true;
        autoScrollX = true;
        firstCol = -1;
        firstRow = -1;
        endCol = -1;
        endRow = -1;
        dialog = null;
        // Run after every reference above is dropped.
        System.gc();
    }
    
    private void activateCell( int cellIndex )
    {
        // Only category 0 entities are reset; other entities in range are left alone.
        if ( cellEntities[ cellIndex ] != -1 )
        {
        	int entityIndex = cellEntities[ cellIndex ] & 0x3fff;
            if ( entities[ entityIndex ].category == 0 )
            {
            	entities[ entityIndex ].reset();
            }
        }
    }
    
    public final void activateNeighbors( int cellIndex )
    {
        // A negative index is rejected; the center's column and row come from the index.
        if ( cellIndex < 0 || cellIndex > cellCount )
        {
            return;
        }
        int centerCol = cellIndex / mapRows;
        int centerRow = cellIndex % mapRows;
        int col = centerCol - 1;
        while ( col <= centerCol + 1 )
        {
            // An out-of-map column or row ends its loop instead of skipping ahead, so at the left
            // or top edge the 3x3 pass can reach no cells; the bounds-checked calls below still
            // cover the center and its in-map orthogonal neighbours.
            if ( col < 0 || col >= mapColumns )
            {
                break;
            }
            int row = centerRow - 1;
            while ( row <= centerRow + 1 )
            {
                if ( row < 0 || row >= mapRows )
                {
                    break;
                }
                activateCell( col * mapRows + row );
                row++;
            }
            col++;
        }
        activateCell( cellIndex );
        if ( centerCol + 1 < mapColumns )
        {
            // In column-major order, +mapRows is the next column and +1 the next row.
            activateCell( cellIndex + mapRows );
        }
        if ( centerRow + 1 < mapRows )
        {
            activateCell( cellIndex + 1 );
        }
        if ( centerCol - 1 >= 0 )
        {
            activateCell( cellIndex - mapRows );
        }
        if ( centerRow - 1 >= 0 )
        {
            activateCell( cellIndex - 1 );
        }
    }
    
    public final int packedToIndex( int packed )
    {
        // Unpacks column and row from a cursorPos-style value into the column-major index used by
        // the cell arrays.
        return ( packed & 65535 ) * mapRows + ( packed >> 16 & 65535 );
    }
}
