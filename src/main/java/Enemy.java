/*
 * Loads one map object from a byte stream and keeps its occupancy, movement, attack and dialog
 * state. The constructor reads a type byte and looks up its category in EnemyTypes.categories. It
 * then reads a cell position, a size and category-specific item, slot and bounty bytes, and turns
 * the cell into pixel coordinates and a packed cell (column in the low 16 bits, row above). place
 * and unplace stamp or clear the object's cells in map.cellEntities, and update does nothing until
 * place has run. update walks or attacks category 0 objects toward the player, draw picks a frame
 * from that state, and getDialogGroup and claimSlot choose slots by map.stepCount.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class Enemy {


    /**
     * Index into the EnemyTypes tables. Types 0 to 2 are counted in map.pendingA to pendingC, get
     * direction and attack frames in draw, and linger as a body after deactivate. Higher types die
     * at once.
     */
    public int type = 0;
    public int category = 0;
    private TileMap map;
    /**
     * Trigger found at the spawn cell. update does nothing unless this equals map.activeBuilding.
     */
    public int building = -1;
    public int id = -1;
    private Panel sprite;
    /**
     * Set true by draw for any live idle object and for a lingering defeated type 0 to 2. Nothing
     * in this class clears it.
     */
    public boolean drawn = false;
    private int x;
    private int y;
    private int width;
    private int height;
    /**
     * Foot point in map pixels. Most sprites are anchored here, and update moves it by stepX and
     * stepY.
     */
    private int pixelX;
    private int pixelY;
    /**
     * 0 to 3. It picks the step in stepX/stepY and, for types 0 to 2, a block of sprite frames.
     */
    private int direction;
    /**
     * Zero until place sets it to 2, so canMove and the step helpers only move a placed object.
     */
    private int speed;
    /**
     * Result of getAimDirection from the last draw while attacking, else -1. The type 2 muzzle
     * flash reuses it.
     */
    private int aim;
    public int itemKind;
    public int itemAmount;
    public int itemName;
    public int health;
    public int givesStep;
    public int group = -1;
    private int count;
    /**
     * Step number each slot answers to. A slot with -1 serves as the fallback for any step.
     */
    public int[] slotIds;
    public int[] slotKinds;
    public int[] slotAmounts;
    public int[] slotNames;
    public int[] dropValues;
    /**
     * How many times claimSlot has taken each slot. It indexes slotItems until it passes the end,
     * after which dropValues is used.
     */
    public int[] slotUsed;
    public int[] bounty;
    public int[][] slotItems;
    public boolean idle = true;
    private boolean dead = false;
    private boolean placed = false;
    /**
     * Cell currently stamped in cellEntities, so update can clear the old cells after pos changes.
     */
    private int lastPos;
    private int pos;
    /**
     * Counts updates after deactivation. At 10 the lingering body is removed through die.
     */
    private int moveTicks = 0;
    private int stepParity = 0;
    /**
     * 0 means the next attack is a wind-up, 1 means the next one hits.
     */
    private int attackPhase = 0;
    private int attacking = 0;
    /**
     * Shared counter for attack cadence and walking turns. Attacking resets it at 4, and walking
     * wraps it after 3.
     */
    private int attackTicks = 0;

    public final void deactivate() {
        idle = false;
        // Types 0 to 2 stay on their cells showing a defeated frame until update calls die.
        if (type > 2) die();
    }

    private void die() {
        if (dead) return;
        idle = false;
        // unplace has to run before dead is set, because unplace returns at once for dead objects
        // and the cells would stay stamped.
        unplace();
        dead = true;
        map.onEvent(type);
    }

    public Enemy(DataInputStream instream, TileMap map, int id) {
        this.id = id;
        this.map = map;
        sprite = this.map.entityImages;
        // A read failure is only logged. The object keeps whatever fields were read and still gets
        // a position below.
        try {
            type = instream.readByte();
            switch (type) {
                case 0:
                    this.map.pendingA++;
                    break;
                case 1:
                    this.map.pendingB++;
                    break;
                case 2:
                    this.map.pendingC++;

            }
            category = EnemyTypes.categories[type];
            x = instream.readByte();
            y = instream.readByte();
            width = instream.readByte();
            height = instream.readByte();
            // Categories 0 and 1 use seven bytes: four values, then three that are skipped.
            switch (category) {
                case 0:
                case 1:
                    itemKind = instream.readByte();
                    itemAmount = instream.readByte();
                    itemName = instream.readByte();
                    health = instream.readByte();
                    // three unused bytes
                    instream.readByte();
                    instream.readByte();
                    instream.readByte();
                    break;
                case 2:
                    group = instream.readByte();
                    itemKind = instream.readByte();
                    itemAmount = instream.readByte();
                    itemName = instream.readByte();
                    givesStep = instream.readByte();
                    break;
                // Each slot holds six bytes, a count, and that many item bytes. For example, two
                // slots with 3 and 1 items read 2 + 10 + 8 = 20 bytes in this case.
                case 3:
                    group = instream.readByte();
                    count = instream.readByte();
                    slotIds = new int[count];
                    slotKinds = new int[count];
                    slotAmounts = new int[count];
                    slotNames = new int[count];
                    dropValues = new int[count];
                    slotUsed = new int[count];
                    slotItems = new int[count][];
                    bounty = new int[count];
                    for (int slot = 0; slot < count; ++slot) {
                        slotIds[slot] = instream.readByte();
                        dropValues[slot] = instream.readByte();
                        slotKinds[slot] = instream.readByte();
                        slotAmounts[slot] = instream.readByte();
                        slotNames[slot] = instream.readByte();
                        bounty[slot] = instream.readByte();
                        byte itemCount = instream.readByte();
                        slotItems[slot] = new int[itemCount];

                        for (int item = 0; item < itemCount; ++item) {
                            slotItems[slot][item] = instream.readByte();
                        }
                    }
                    break;
                // Each slot is three bytes: id, one item and bounty. dropValues and the kind,
                // amount and name tables are not allocated here.
                case 4:

                    group = instream.readByte();
                    count = instream.readByte();
                    slotIds = new int[count];
                    slotUsed = new int[count];
                    slotItems = new int[count][];
                    bounty = new int[count];
                    for (int slot = 0; slot < count; ++slot) {
                        slotIds[slot] = instream.readByte();
                        slotItems[slot] = new int[1];

                        for (int item = 0; item < 1; ++item) {
                            slotItems[slot][item] = instream.readByte();
                            bounty[slot] = instream.readByte();
                        }
                    }
                    break;
                // Each slot is four bytes: id, one item, drop value and bounty.
                case 5:
                    group = instream.readByte();
                    count = instream.readByte();
                    slotIds = new int[count];
                    slotUsed = new int[count];
                    slotItems = new int[count][];
                    bounty = new int[count];
                    dropValues = new int[count];
                    for (int slot = 0; slot < count; ++slot) {
                        slotIds[slot] = instream.readByte();
                        slotItems[slot] = new int[1];

                        for (int item = 0; item < 1; ++item) {
                            slotItems[slot][item] = instream.readByte();
                            dropValues[slot] = instream.readByte();
                            bounty[slot] = instream.readByte();
                        }
                    }
                    break;

            }
        } catch (Exception ex) {
            Log.printText(ex.getMessage() + "error in Class Enemy!");
        }
        //set location
        building = this.map.findTrigger(x, y);
        lastPos = -1;

        // The pixel point is offset by 16 and 8 from what cellToPixelX/Y return, and cellAt turns
        // it back into the packed cell.
        pixelX = this.map.cellToPixelX(x, y) + 16;
        pixelY = TileMap.cellToPixelY(x, y) + 8;

        pos = this.map.cellAt(pixelX, pixelY);
        // lastPos starts equal to the cell that place will stamp, so the first move clears the
        // right cells.
        lastPos = pos;
    }

    public final void place() {
        if (dead) return;
        placed = true;
        speed = 2;
        // The anchor cell holds the plain id. Other footprint cells hold id | 0x4000, which
        // canMove masks off with 0x3FFF.
        map.cellEntities[getCellIndex()] = id;
        if (category != 4) {
            // The loops count down from the far corner and skip the anchor. With a 2 by 2 size at
            // column 5, row 7, cells (6,8), (6,7) and (5,8) get id | 0x4000, and (5,7) keeps the
            // plain id.
            int offsetX = (pos & 0xFFFF) + EnemyTypes.widthCells[type] - 1;
            int offsetY = (pos >> 16) + EnemyTypes.heightCells[type] - 1;
            for (int x = 0; x < EnemyTypes.widthCells[type]; ++x) {
                for (int y = 0; y < EnemyTypes.heightCells[type]; ++y) {
                    if (x == EnemyTypes.widthCells[type] - 1 && y == EnemyTypes.heightCells[type] - 1) continue;
                    map.cellEntities[(offsetX - x) * map.mapRows + (offsetY - y)] = id | 0x4000;
                }
            }
        }
        // Categories 4 and 5 also stamp the width and height read from the stream. Category 5
        // therefore gets both footprints.
        if (category == 4 || category == 5) {
            int offsetX = (pos & 0xFFFF) + width - 1;
            int offsetY = (pos >> 16) + height - 1;
            for (int x = 0; x < width; ++x) {
                for (int y = 0; y < height; ++y) {
                    if (x == width - 1 && y == height - 1) continue;
                    map.cellEntities[(offsetX - x) * map.mapRows + (offsetY - y)] = id | 0x4000;
                }
            }
        }
    }

    /**
     * -1 marks a free cell. This clears the stream footprint for categories 4 and 5 and the table
     * footprint for all but category 4, as place marks them.
     */
    public final void unplace() {
        if (dead) return;
        placed = false;
        // Cell indices are column * mapRows + row, the same layout place writes.
        map.cellEntities[getCellIndex()] = -1;
        if (category == 4 || category == 5) {
            int offsetX = (pos & 0xFFFF) + width - 1;
            int offsetY = (pos >> 16) + height - 1;
            for (int x = 0; x < width; ++x) {
                for (int y = 0; y < height; ++y) {
                    if (x == width - 1 && y == height - 1) continue;
                    map.cellEntities[(offsetX - x) * map.mapRows + (offsetY - y)] = -1;
                }
            }
        }
        if (category != 4) {
            int offsetX = (pos & 0xFFFF) + EnemyTypes.widthCells[type] - 1;
            int offsetY = (pos >> 16) + EnemyTypes.heightCells[type] - 1;
            for (int x = 0; x < EnemyTypes.widthCells[type]; ++x) {
                for (int y = 0; y < EnemyTypes.heightCells[type]; ++y) {
                    if (x == EnemyTypes.widthCells[type] - 1 && y == EnemyTypes.heightCells[type] - 1) continue;
                    map.cellEntities[(offsetX - x) * map.mapRows + (offsetY - y)] = -1;
                }
            }
        }
    }

    public final int getSizeX() {
        return EnemyTypes.heightCells[type];
    }

    public final int getSizeY() {
        return EnemyTypes.depthCells[type];
    }

    public final void draw(Graphics g) {
        if (dead) return;
        int frame;
        // A defeated type 0 to 2 shows one fixed frame, anchored at its bottom centre.
        if (!idle) {
            frame = -1;
            switch (type) {
                case 1:
                    frame = 33;
                    break;
                case 0:
                    frame = 16;
                    break;
                case 2:
                    frame = 59;
                    break;
            }
            if (type < 3) {
                sprite.setFrame(frame);
                drawn = true;
                g.drawImage(sprite.image, map.screenX(pixelX), map.screenY(pixelY), Graphics.HCENTER | Graphics.BOTTOM);
            }
            return;
        }
        drawn = true;
        // Base frame per type. Types 8 to 11 map to frames 36 to 39, and types 19 to 24 map to 41
        // to 46. Any unlisted type keeps -1 and is not drawn.
        frame = -1;
        switch (type) {
            case 0:
                frame = 0;
                break;
            case 1:
                frame = 17;
                break;
            case 2:
                frame = 51;
                break;
            case 3:
                frame = 34;
                break;

            case 4:
                frame = 47;
                break;
            case 5:
                frame = 48;
                break;
            case 6:
                frame = 49;
                break;
            case 7:
                frame = 50;
                break;
            case 8:
            case 9:
            case 10:
            case 11:
                frame = 36 + (this.type - 8);
                break;
            case 13:
                frame = 40;
                break;

            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                frame = 41 + (this.type - 19);
        }
        aim = -1;
        if (type < 3) {
            // Type 1 facing direction 2 while attacking in phase 1 gives 17 + 8 + 2 + 1 = 28. Type
            // 2 uses blocks of two frames per direction.
            frame += direction * (type == 2 ? 2 : 4);
            switch (attacking) {
                case 0:
                    frame += stepParity;
                    break;
                case 1:
                    aim = getAimDirection();
                    if (type < 2) {
                        frame += 2 + attackPhase;
                    } else {
                        // A diagonal aim (-1) leaves type 2 on its direction frame.
                        if (aim != -1) frame = 60 + aim;
                    }
                    break;
            }
        }
        if (frame != -1) {
            sprite.setFrame(frame);
            int frameWidth = sprite.image.getWidth();
            int frameHeight = sprite.image.getHeight();
            // The sprite is only drawn when its box, bottom-centred on the foot point, overlaps
            // the view.
            if (map.overlapsView(pixelX - (frameWidth / 2), pixelY - frameHeight, frameWidth, frameHeight)) {
                switch (this.type) {
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                        g.drawImage(sprite.image, map.screenX(pixelX - 16 - EnemyTypes.spriteOffsetX[this.type]), map.screenY(pixelY - 8 - EnemyTypes.spriteOffsetY[this.type]), Graphics.TOP | Graphics.LEFT);
                        break;
                    case 13:
                        g.drawImage(sprite.image, map.screenX(pixelX - 16), map.screenY(pixelY - 8 - 13), Graphics.TOP | Graphics.LEFT);
                        break;
                    case 3:
                        g.drawImage(sprite.image, map.screenX(pixelX), map.screenY(pixelY), Graphics.HCENTER | Graphics.VCENTER);
                        break;
                    case 7: 
                    case 6:
                        // Each cell of height minus width shifts the sprite 16 pixels right, and
                        // each cell of height plus width beyond two shifts it 8 down, before the
                        // fixed offset.
                        g.drawImage(sprite.image, map.screenX(pixelX + (EnemyTypes.heightCells[this.type] - EnemyTypes.widthCells[this.type]) * 16) - 25, map.screenY(pixelY + (EnemyTypes.heightCells[this.type] + EnemyTypes.widthCells[this.type] - 2) * 8) - 41, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 5: 
                    case 4:
                        g.drawImage(sprite.image, map.screenX(pixelX + (EnemyTypes.heightCells[this.type] - EnemyTypes.widthCells[this.type]) * 16) - 50, map.screenY(pixelY + (EnemyTypes.heightCells[this.type] + EnemyTypes.widthCells[this.type] - 2) * 8) - 42, Graphics.TOP | Graphics.LEFT);
                        break;
                    default:
                        g.drawImage(sprite.image, map.screenX(pixelX), map.screenY(pixelY), Graphics.HCENTER | Graphics.BOTTOM); 
                    
                        // Frame 2 of the shared resources image marks the last target, and frame 0
                        // marks the current target further down.
                        if (map.game.lastTarget == id) { 
                            map.game.controller.resources.setFrame(2);
                            g.drawImage(map.game.controller.resources.image, map.screenX(pixelX) - 3, map.screenY(pixelY) - 18, Graphics.HCENTER | Graphics.VCENTER);
                        } 
                        if (attacking == 1 && type == 2) {
                            // The flash only shows on the wind-up phase. With aim 1 it uses shot
                            // offset index 5 and effect frame 18. With no aim it uses index
                            // direction and effect frame 4 + direction.
                            if (attackPhase == 1) {
                                frame = direction;
                                if (aim != -1) {
                                    frame = 4 + aim;
                                    map.effectImages.setFrame(13 + frame);
                                } else
                                    map.effectImages.setFrame(4 + direction );       
                                g.drawImage(map.effectImages.image, map.screenX(pixelX - GameScreen.shotOffsetX[frame]), map.screenY(pixelY - GameScreen.shotOffsetY[frame]), Graphics.HCENTER | Graphics.VCENTER);
                            }
                        }
                        if (map.game.target == id) {
                            map.game.controller.resources.setFrame(0);
                            g.drawImage(map.game.controller.resources.image, map.screenX(pixelX), map.screenY(pixelY) - 17, Graphics.HCENTER | Graphics.VCENTER);
                        } 
                        break;
                }
            } 
        }
    }

    public final int getCellIndex() {
        return (pos & 0xFFFF) * map.mapRows + (pos >> 16);
    }

    /**
     * x moves twice as far as y, giving the 2:1 diagonal steps. With speed 2, direction 1 moves by
     * (-4, +2).
     */
    private int stepX() {
        switch (direction) {
            case 0:
                return speed << 1;
            case 1:
                return -(speed << 1);
            case 2:
                return -(speed << 1);
            case 3:
                return speed << 1;
            default:
                return 0;
        }
    }

    private int stepY() {
        switch (direction) {
            case 0:
                return speed;
            case 1:
                return speed;
            case 2:
                return -speed;
            case 3:
                return -speed;
            default:
                return 0;
        }
    }

    /**
     * Probes the cell one step ahead. It blocks off-map cells, the player's cell, cells with a
     * flag value of 0 or more, cells held by another object, and tile kinds 0 or below.
     */
    private boolean canMove() {
        int distance = speed;
        int endX = pixelX;
        int endY = pixelY;
        switch (direction) {
            case 0:
                endX += distance << 1;
                endY += distance;
                break;
            case 1:
                endX -= distance << 1;
                endY += distance;
                break;
            case 2:
                endX -= distance << 1;
                endY -= distance;
                break;
            case 3:
                endX += distance << 1;
                endY -= distance;
                break;
        }
        int cell = map.cellAt(endX, endY);
        if (cell < 0) return false;
        int cellX = cell & 0xFFFF;
        int cellY = (cell >> 16) & 0xFFFF;
        if (cell == map.game.cursorPos) return false;
        int cellIndex = map.packedToIndex(cell);
        if (cellX >= map.mapColumns || cellX < 0 || cellY >= map.mapRows || cellY < 0) return false;
        if (map.cellFlagValue(cellIndex) >= 0) return false;
        // Masking with 0x3FFF lets the object walk over its own footprint cells but not another
        // object's.
        if ((map.cellEntityFlag(cellIndex)) >= 0 && (map.cellEntities[cellIndex] & 0x3FFF) != id) return false;
        int tileType = map.tileKind(cellIndex);
        if (tileType == 0) return false;
        // Any negative tile kind blocks, whatever the building.
        if (tileType < 0) {
            if (building == -1) return false;
            return false;
        }
        return true;
    }

    public final void update() {
        if (dead) return;
        if (!placed) return;
        if (building != map.activeBuilding) return;
        if (!idle) {
            moveTicks++;
            if (moveTicks >= 10) {
                moveTicks = 0;
                die();
            }
            return;
        }
        // Only category 0 objects move or attack.
        if (category > 0) return;
        boolean shouldAttack = false;
        if (type < 2) {
            // Types 0 and 1 need the player within one cell on both axes and within 32 by 16
            // pixels. Type 2 attacks from up to two cells away.
            if (Math.abs((pos & 0xFFFF) - (map.game.cursorPos & 0xFFFF)) < 2 && Math.abs((pos >> 16) - (map.game.cursorPos >> 16)) < 2 && !map.game.gameOver) {
                int offsetX = Math.abs(pixelX - map.game.posX);
                int offsetY = Math.abs(pixelY - map.game.posY);
                shouldAttack = offsetX < 32 && offsetY < 16;
            }
        } else if (type == 2) {
            if (Math.abs((pos & 0xFFFF) - (map.game.cursorPos & 0xFFFF)) < 3 && Math.abs((pos >> 16) - (map.game.cursorPos >> 16)) < 3 && !map.game.gameOver) {
                shouldAttack = true;
            }
        }

        if (shouldAttack) {
            shouldAttack = map.game.inLineOfFire(getCellIndex());
        }
        if (shouldAttack) {
            // From 0, update 1 winds up, updates 2 and 3 wait, and update 4 resets to 0 and winds
            // up again. Update 5 hits. After that there is one hit every four updates.
            attackTicks++;
            if (attackTicks >= 4) {
                attackPhase = 0;
                attackTicks = 0;
            }
            if (attackTicks > 1) return;
            attacking = 1;
            direction = chooseDirection();
            if (attackPhase == 0) {
                attackPhase = 1;
            } else {
                map.game.damage(this.type);
                attackPhase = 0;
            }
        } else {
            attacking = 0;
            // Within four cells, the object turns toward the player only when the counter is 0, so
            // it re-aims once per walk cycle.
            if (Math.abs((pos & 0xFFFF) - (map.game.cursorPos & 0xFFFF)) < 5 && Math.abs((pos >> 16) - (map.game.cursorPos >> 16)) < 5 && !map.game.gameOver) {
                if (attackTicks == 0) {
                    direction = chooseDirection();
                    attackTicks++;
                }
            }
            if (map.game.gameOver) {
                attacking = 0;
                direction = GameController.randomInt(0, 3);
            }
            if (canMove()) {
                attackTicks++;
                if (attackTicks > 3) attackTicks = 0;
                pixelX += stepX();
                pixelY += stepY();
                stepParity = (stepParity == 0) ? 1 : 0;
                pos = map.cellAt(pixelX, pixelY);
                // pos is swapped back to lastPos so unplace clears the old cells, and then place
                // stamps the new cell.
                if (pos != lastPos) {
                    int oldPos = pos;
                    pos = lastPos;
                    unplace();
                    pos = oldPos;
                    place();
                    lastPos = pos;
                }
            } else {
                // A blocked step picks a random direction for the next update.
                direction = GameController.randomInt(0, 3);
            }
        }
    }

    /**
     * Returns the direction along the axis with the larger cell gap, with ties going to the column
     * axis. An object at (5,9) with the player at (5,3) gets dx 0 and dy 6, so it returns 2.
     */
    private int chooseDirection() {
        int offsetX = (pos & 0xFFFF) - (map.game.cursorPos & 0xFFFF);
        int offsetY = (pos >> 16) - (map.game.cursorPos >> 16);

        int axis = (Math.abs(offsetX) < Math.abs(offsetY))
                ? ((offsetY >= 0) ? 2 : 0)
                : ((offsetX >= 0) ? 3 : 1);
        return axis;
    }

    /**
     * Finds the slot for the current step, or else the first -1 slot. It returns the item at
     * slotUsed, or dropValues once the items run out. For example, items {7, 8} with slotUsed 2
     * return the drop value. It returns -1 for other categories and for dead or defeated objects.
     */
    public final int getDialogGroup() {
        int step = map.stepCount;
        if (category == 4 || category == 3 || category == 5) {
            if (dead) {
                return -1;
            }
            if (!idle) {
                return -1;
            }
            for (int slot = 0; slot < slotIds.length; ++slot) {
                if (slotIds[slot] == step) {
                    if (slotUsed[slot] >= slotItems[slot].length) return dropValues[slot];
                    return slotItems[slot][slotUsed[slot]];
                }
            }
            for (int slot = 0; slot < slotIds.length; ++slot) {
                if (slotIds[slot] == -1) {
                    if (slotUsed[slot] >= slotItems[slot].length) return dropValues[slot];
                    return slotItems[slot][slotUsed[slot]];
                }
            }
            return -1;
        }
        return -1;
    }

    /**
     * Categories 4 and 5 pay out bounty[0] as a step advance, and category 4 also dies. Category 3
     * uses the same slot order as getDialogGroup and counts one use.
     */
    public final int claimSlot() {
        int step = map.stepCount;

        if (category == 4 || category == 3 || category == 5) {
            if (dead) {
                return -1;
            }
            if (!idle) {
                return -1;
            }
            if (category == 4) {
                if (bounty[0] > 0) {
                    map.advanceStep(bounty[0]);
                }

                // die also clears the object's cells, so the payout can only happen once.
                die();
                return -1;
            }
            if (category == 5) {
                if (bounty[0] > 0) {
                    map.advanceStep(bounty[0]);
                }
                return -1;
            }
            // Increments slotUsed, so the next getDialogGroup call returns that slot's next item.
            // The slot index is returned.
            for (int slot = 0; slot < slotIds.length; ++slot) {
                if (slotIds[slot] == step) {
                    slotUsed[slot]++;
                    return slot;
                }
            }
            for (int slot = 0; slot < slotIds.length; ++slot) {
                if (slotIds[slot] == -1) {
                    slotUsed[slot]++;
                    return slot;
                }
            }
            return -1;
        } else {
            return -1;
        }
    }

    public final void kill() {
        // Only advances by one step, whatever positive value givesStep holds.
        if (givesStep > 0) {
            map.advanceStep(1);
        }
        deactivate();
    }

    /**
     * Weapons 0, 1 and 2 take 6, 12 and 20 health, and any other value does nothing. Only health
     * below zero deactivates: 12 minus 12 leaves the object active at 0, and a further hit of 6
     * gives -6, which is clamped to 0 and deactivates it.
     */
    public final void damage(int weapon) {
        switch (weapon) {
            case 0:
                health -= 6;
                break;
            case 1:
                health -= 12;
                break;
            case 2:
                health -= 20;
                break;
        }
        if (health < 0) {
            health = 0;
            deactivate();
        }
    }

    public final void reset() {
        health = 0;
        deactivate();
    }

    /**
     * Angles under 23 or over 337 give 0, 69 to 112 give 1, 158 to 202 give 2, and 248 to 292 give
     * 3. Angles in between give -1.
     */
    public final int getAimDirection() {
        int targetX = map.game.posX;
        int targetY = map.game.posY;
        int angle = Angle.angleOf(targetX - pixelX, targetY - pixelY);
        return (angle < 23 || angle > 337) ?
                0 : ((angle > 68 && angle < 113) ?
                1 : ((angle > 157 && angle < 203) ?
                2 : ((angle > 247 && angle < 293) ? 3 : -1)));
    }
}
