/*
 * Runs a 7-column by 6-row tile board on which the player slides a whole row or column one cell
 * with wraparound, and runs of at least minRunLength equal blocks are scored, cleared, refilled
 * from the top and rescanned as chains. reset() builds the level: it places obstacles and
 * generates a layout with no three equal blocks in a line, which advancePhase() then drops in one
 * cell per tick. Each update() tick passes through input, the shift animation, clearing, falling
 * and the idle timer. These steps share static flags (shifting, hasMatch, settling), and
 * GameCanvas.busy holds back input until a marker animation ends in onAnimationEnd(). paint()
 * redraws only the cells flagged in dirtyCells, which every state change marks. When progress
 * reaches maxProgress, startClearing() scores the round, marks every cell for clearing and raises
 * gameOver on its 16th call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Nearly all state is static, so reset() must run before update() or paint() to create the sprites
 * and the grid; the instance only holds the canvas, whose pause flag update() reads.
 */
public final class PlayField 
{
    /**
     * Frame for each block type 0 to 5 in a normal draw; types 6 and 7 reuse the entries of types
     * 3 and 5.
     */
    private static final byte frameBaseIndex[] = 
    { 
        0, 3, 6, 9, 12, 15
    };
    /**
     * Frame for the copy drawn at the opposite edge while a line wraps during a shift, indexed
     * like frameBaseIndex.
     */
    private static final byte wrapCopyFrameIndex[] = 
    { 
        1, 4, 7, 10, 13, 16
    };
    /**
     * Frame that replaces the normal one for the block leaving the edge during a wrapping shift.
     */
    private static final byte wrapEdgeFrameIndex[] = 
    { 
        2, 5, 8, 11, 14, 17
    };
    /**
     * Indexed [column][row]; paint() repaints a flagged cell and clears the flag only once it has
     * drawn a block there.
     */
    public static boolean dirtyCells[][] = new boolean[7][6];
    /**
     * Forces a full-board repaint; update() consumes it by marking every cell and skips its other
     * marking on that tick.
     */
    public static boolean redrawAll;
    /**
     * Block type per cell, [column][row]; -1 means empty and is also the value kept in every
     * obstacle cell.
     */
    private static byte blocks[][] = new byte[7][6];
    /**
     * Layout generated by reset() and fed into row 0 during the intro; obstacle cells hold -1.
     */
    private static byte blockSnapshot[][] = new byte[7][6];
    /**
     * Pixel offsets added when a cell is drawn, moved by 5 on each shiftLine call and zeroed when
     * the shift ends.
     */
    private static byte blockShiftX[][] = new byte[7][6];
    private static byte blockShiftY[][] = new byte[7][6];
    private static int blockStamps[][] = new int[7][6];
    /**
     * Second setFrame argument for the wrap frames; set to 0 when a shift starts and raised by
     * each shiftLine call, up to 3.
     */
    private static byte flashCount;
    private static byte rowOccupancy[] = new byte[6];//每行被障碍占据的列（位掩码 2 << 列）
    /**
     * One entry per obstacle of the level; entries lying outside the 7x6 board stay null.
     */
    private static Sprite obstacles[];
    private static Sprite blockSprite;
    private static int obstacleCount;
    /**
     * Types are generated from 0 to blockTypeCount - 1; blockCounts has room for 8.
     */
    public static byte blockTypeCount;
    /**
     * Shortest run that scanMatches counts as a match, in both directions.
     */
    public static byte minRunLength;
    /**
     * Top-left pixel of the board; reset puts it 105 px (7 cells of 15) from the right edge.
     */
    public static int boardX;
    public static int boardY;
    /**
     * Shifts made this round; a blocked row shift is taken back, and startClearing divides the
     * score by this count.
     */
    private static int shiftCount;
    private static int rowMarkerX;
    private static int rowMarkerY;
    private static int columnMarkerX;
    private static int columnMarkerY;
    /**
     * 0 to 5; the row a row shift moves and the line highlighted in row mode.
     */
    private static byte cursorRow;
    /**
     * 0 to 6; the column a column shift moves and the line highlighted in column mode.
     */
    private static byte cursorColumn;
    /**
     * true when the keys move the row cursor and shift rows, false when they move the column
     * cursor and shift columns.
     */
    private static boolean rowMode;
    private static boolean shifting;
    /**
     * Shift toward index 0: left for a row, up for a column.
     */
    private static boolean movingBackward;
    /**
     * true for a row shift using blockShiftX, false for a column shift using blockShiftY.
     */
    private static boolean shiftAlongX;
    /**
     * These are the ticks before a shift starts moving, by the line and the way it moves.
     */
    private static byte rowRightDelay = 4;
    private static byte rowLeftDelay = 5;
    private static byte columnUpDelay = 4;
    private static byte columnDownDelay = 5;
    /**
     * Ticks left before the first shiftLine call of a shift.
     */
    private static byte shiftTimer;
    /**
     * Per-row bitmask of cells being removed, bit 2 << column as in rowOccupancy; after a match it
     * refers to the same array as matchMask.
     */
    public static byte clearingMask[] = new byte[6];
    /**
     * Per-row bitmask of the cells in runs found by the last scanMatches call.
     */
    public static byte matchMask[] = new byte[6];
    /**
     * While true, update() runs advanceClear instead of the shift, and input only moves the
     * cursor.
     */
    public static boolean hasMatch;
    /**
     * Ticks spent clearing; the blocks are removed when it reaches 8.
     */
    private static byte matchFrames;
    private static boolean settling;//悬空的图块自由下落并填充的阶段
    /**
     * Set by dropFloating when any block fell one cell.
     */
    private static boolean movedThisTick;
    /**
     * Starts at 8 after a clear, so the first drop waits four ticks; nothing lowers it after that,
     * so later drops happen on every tick.
     */
    private static int settleTimer;
    /**
     * Milliseconds without a clear before the per-second progress change starts.
     */
    public static int idleDelay;
    /**
     * Added to progress each second once the idle timer runs; the result is floored at 0.
     */
    public static byte scoreGain;
    /**
     * Added to progress for each shift, with the result floored at 0.
     */
    public static byte moveCost;
    public static byte matchBaseScore;
    public static byte matchBonus;
    /**
     * Progress ceiling; reaching it while blocks settle ends the round, and it gives the full bar
     * length.
     */
    public static int maxProgress;
    public static int startProgress;
    public static int progress;
    /**
     * Time of the last clear tick or of reset, from which idleDelay is measured.
     */
    private static int timeStamp;
    private static boolean timerRunning;
    /**
     * Time of the last per-second progress change.
     */
    private static int lastTick;
    /**
     * Matches found since the board was last idle; each match awards its points times chainLevel +
     * 1.
     */
    private static int chainLevel = 0;
    /**
     * Weighted count per type, matchValue for each block of that type on the board.
     */
    private static int[] blockCounts = new int[8];
    /**
     * Weighted count at or above which canPlace accepts a type only 10% of the time.
     */
    private static int blockLimit;
    private static int matchValue;
    private static Sprite rowMarker;
    public static Sprite columnMarker;
    /**
     * Drawn at half the screen width, 1 px from the top, above the progress bar.
     */
    private static Sprite counterSprite;
    /**
     * Only set to 0 in reset; update() checks it before ending the round.
     */
    private static byte phase;
    /**
     * Steps for advancePhase: 1, 2, 3 and then -1 for the intro, and 10 and then 11 after the
     * round ends.
     */
    private static byte phaseStep;
    /**
     * Intro row counter; snapshot row 5 - initRow is fed next.
     */
    private static byte initRow;
    public static boolean gameOver;
    private GameCanvas game;
    /**
     * Column whose top cell the intro fills next.
     */
    private static byte fillColumn;
    /**
     * Calls to startClearing; the 16th sets gameOver.
     */
    private static int roundTicks = 0;
    /**
     * Set when the round ends; it stops blocks from falling and keeps startClearing running on
     * every tick.
     */
    private static boolean endingRound;
    
    public PlayField(GameCanvas canvas)
    {
        game = canvas;
    }

    /**
     * Advances the board by one tick, in this order: intro step, input, then either the shift or
     * the clear, then falling, the idle timer, the round-end check and last the dirty marking for
     * paint().
     */
    public final void update() 
    {
        // Nothing advances while paused or after the round is over, not even the marker
        // animations.
        if(game.paused || GameCanvas.finished)
        {
            return;
        }
        rowMarker.update();
        columnMarker.update();
        // phaseStep -1 means no intro or ending step is pending.
        if(phaseStep != -1)
        {
            advancePhase();
        }
        // busy is set by every cursor move or shift and cleared when a marker animation ends, so
        // one key action is taken per animation.
        if(!GameCanvas.busy)
        {
            handleInput();
        }
        if(!hasMatch)
        {
            // shiftTimer is loaded only when a shift starts, so after that first wait shiftLine
            // runs on every tick until it clears shifting.
            if(shifting && --shiftTimer <= 0)
            {
                shiftLine();
            }
        } else
        {
            // While blocks clear, the idle timer is stopped and its start moved to now, so
            // idleDelay counts from the last clear tick.
            advanceClear();
            timerRunning = false;
            timeStamp = (int)System.currentTimeMillis();
        }
        // With settleTimer starting at 8, falling begins on the fourth tick after a clear;
        // endingRound stops all falling once the round is over.
        if(settling && ++settleTimer >= 12 && !endingRound)//图块自由落下
        {
            dropFloating();
            if(!movedThisTick)//如果上方的图块落了，movedThisTick为true；都掉完了，没有再落下的了，才会执行
            {
                // Once nothing falls, the settled board is rescanned so cascades count as chains;
                // with no match the top row is refilled, and fillTopRow sets settling again only
                // if it placed a block, so a full top row ends the settle phase.
                scanMatches();
                if(!hasMatch)
                {
                    fillTopRow();
                    movedThisTick = true;
                }
            }
        }
        if(!shifting)
        {
            int now;
            // After idleDelay ms without a clear the timer starts; lastTick is set one second back
            // so the first change lands on this same tick.
            if((now = (int)System.currentTimeMillis()) > timeStamp + idleDelay && !timerRunning)
            {
                timerRunning = true;
                lastTick = now - 1000;
            }
            if(timerRunning && now - lastTick >= 1000)//计时开始后每秒加一定量的分
            {
                progress += scoreGain;
                lastTick = now;
                if(progress < 0)
                {
                    progress = 0;
                }
            }
        }
        // The round can end only while blocks settle after a clear, so progress gained from the
        // timer alone waits for the next clear; once startClearing has run, roundTicks > 0 keeps
        // it called on every tick until gameOver.
        if((settling && !endingRound || roundTicks > 0) && phase == 0)
        {
            if(progress >= maxProgress)
            {
                progress = maxProgress;
                startClearing();
            }
            if(progress <= 0)
            {
                progress = 0;
            }
        }
        // gameOver hands the end to the canvas; the next update() returns at once through
        // finished.
        if(gameOver || !hasMatch && gameOver)
        {
            GameCanvas.busy = false;
            GameCanvas.finished = true;
        }
        if(redrawAll)
        {
            redrawAll = false;
            for(int column = 0; column < 7; column++)
            {
                for(int row = 0; row < 6; row++)
                {
                    dirtyCells[column][row] = true;
                }

            }

            return;
        }
        if(movingBackward && shiftAlongX && cursorRow > 0)
        {
            dirtyCells[0][cursorRow - 1] = true;
        }
        // These bottom-row cells are repainted on every tick, and the bounds checks keep column ±
        // 1 within 0 to 6.
        dirtyCells[cursorColumn][5] = true;
        if(cursorColumn < 6)
        {
            dirtyCells[cursorColumn + 1][5] = true;
        }
        if(cursorColumn > 0)
        {
            dirtyCells[cursorColumn - 1][5] = true;
        }
    }

    /**
     * Runs one step of the intro or the ending, chosen by phaseStep. In the intro, step 1 waits
     * one tick, step 2 drops the board in one cell per tick and step 3 frees input. Step 10 waits
     * for the final clear to finish and moves to 11, which this switch ignores.
     */
    private static void advancePhase()
    {
        switch(phaseStep)
        {
        default:
            return;

        case 1:
            phaseStep = 2;
            return;

        case 2:
            // Blocks fed earlier fall one row per tick before the next one appears in row 0, so
            // the snapshot's bottom row, fed first, ends up lowest.
            dropFloating();
            int column = 7;
            do
            {
                if(--column < 0)
                {
                    break;
                }
                dirtyCells[column][0] = true;
            } while(true);
            // The snapshot is read from row 5 upward: initRow 0 feeds row 5 and initRow 5 feeds
            // row 0. Each row takes 7 ticks, so the feed lasts 42 ticks; an obstacle cell in the
            // snapshot feeds -1.
            blocks[fillColumn][0] = blockSnapshot[fillColumn][5 - initRow];
            fillColumn++;
            if(fillColumn >= 7)
            {
                fillColumn = 0;
                initRow++;
                if(initRow >= 6)
                {
                    phaseStep = 3;
                    GameUtil.refresh();
                }
            }
            return;

        case 3:
            phaseStep = -1;
            // Clears the busy that reset set, so input starts only after the intro.
            GameCanvas.busy = false;
            return;

        case 10:
            if(!hasMatch)
            {
                phaseStep = 11;
            }
            return;
        }
    }

    /**
     * Repaints obstacles, the background strips, dirty cells, blocks with their shift offsets, the
     * progress bar and both markers; cells not flagged in dirtyCells keep whatever was drawn there
     * before.
     */
    public static final void paint(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Obstacles are drawn here and again at the end, on top of the blocks.
        int i = obstacleCount;
        do
        {
            if(--i < 0)
            {
                break;
            }
            Sprite sprite;
            if((sprite = obstacles[i]) == null)
            {
                continue;
            }
            sprite.update();
            sprite.paint(0, 0);
        } while(true);
        int x = boardX;
        int y = boardY;
        //把布置在屏幕上的地图匹配面板绘图清干净
        g.setColor(7551782);
        // Fills the strip above the board and, after the background image, a 30 px strip below the
        // board, whose height is 6 x 15 = 90.
        g.fillRect(x, 0, 128, y);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(GameCanvas.background, 0, 0, 20);
        g.fillRect(x, y + 90 - 1, GameConfig.width, 30);
        for(int column = 0; column < 7; column++)
        {
            for(int row = 0; row < 6; row++)
            {
                if(dirtyCells[column][row])
                {
                    // A dirty cell is filled with the background colour first, so its block can be
                    // drawn again at its new offset or left removed.
                    g.fillRect(x, y, 15, 15);
                }
                y += 15;
            }

            x += 15;
            y = boardY;
        }
        if(GameCanvas.finished)//游戏结束状态
        {
            // Once finished, dirty cells stay blank and no blocks, bar or markers are drawn.
            return;
        }
        int cellX = boardX;
        int cellY = boardY;
        for(int row = 0; row < 6; row++)
        {
            for(int column = 0; column < 7; column++)
            {
                byte type = blocks[column][row];
                int drawX = cellX + blockShiftX[column][row];
                int drawY = cellY + blockShiftY[column][row];
                // Empty and obstacle cells (-1) keep their flag because no block is drawn, so an
                // empty cell is blanked again every frame until a block lands in it.
                if(!dirtyCells[column][row] || type == -1)
                {
                    cellX += 15;
                    continue;
                }
                // Types 6 and 7 are types 3 and 5 drawn mirrored. The type is remapped so the
                // wrap frames below come from the same type.
                if(type < 6)
                {
                    blockSprite.transform = 0;
                    blockSprite.setFrame(frameBaseIndex[type], 0);
                } else
                if(type == 6)
                {
                    blockSprite.transform = 2;//一张图镜像翻转
                    blockSprite.setFrame(frameBaseIndex[3], 0);
                    type = 3;
                } else
                if(type == 7)
                {
                    blockSprite.transform = 2;
                    blockSprite.setFrame(frameBaseIndex[5], 0);
                    type = 5;
                }
                // During a shift the moving line switches to transform 1 or 3. The block at the
                // edge it leaves is drawn twice: a wrap copy 105 px (7 cells) or 90 px (6 cells)
                // away at the opposite edge, and itself with the edge frame, so it slides out of
                // one side and in at the other.
                if(shifting)//运动动画
                {
                    if(shiftAlongX)
                    {
                        if(row == cursorRow)
                        {
                            if(blockSprite.transform == 0)
                            {
                                blockSprite.transform = 1;
                            } else
                            {
                                blockSprite.transform = 3;
                            }
                            if(column == 0 && movingBackward)
                            {
                                blockSprite.setFrame(wrapCopyFrameIndex[type], flashCount);
                                blockSprite.paint(drawX + 105, drawY);
                                blockSprite.setFrame(wrapEdgeFrameIndex[type], flashCount);
                            }
                            if(column == 6 && !movingBackward)
                            {
                                blockSprite.setFrame(wrapCopyFrameIndex[type], flashCount);
                                blockSprite.paint(drawX - 105, drawY);
                                blockSprite.setFrame(wrapEdgeFrameIndex[type], flashCount);
                            }
                        }
                    } else//列的情况
                    if(column == cursorColumn)
                    {
                        if(blockSprite.transform == 0)
                        {
                            blockSprite.transform = 1;
                        } else
                        {
                            blockSprite.transform = 3;
                        }
                        if(row == 0 && movingBackward)
                        {
                            blockSprite.setFrame(wrapCopyFrameIndex[type], flashCount);
                            blockSprite.paint(drawX, drawY + 90);

                            blockSprite.setFrame(wrapEdgeFrameIndex[type], flashCount);
                        }
                        if(row == 5 && !movingBackward)
                        {
                            blockSprite.setFrame(wrapCopyFrameIndex[type], flashCount);
                            blockSprite.paint(drawX, drawY - 90);
                            blockSprite.setFrame(wrapEdgeFrameIndex[type], flashCount);
                        }
                    }
                }
                // Blocks in the selected row or column use transform 1, or 3 when mirrored,
                // whether or not they are shifting.
                if(rowMode && row == cursorRow || !rowMode && column == cursorColumn)
                {
                    if(blockSprite.transform < 2)
                    {
                        blockSprite.transform = 1;
                    } else
                    {
                        blockSprite.transform = 3;
                    }
                }
                blockSprite.paint(drawX, drawY);
                // Only a drawn block clears its flag.
                dirtyCells[column][row] = false;
                cellX += 15;
            }

            cellX = boardX;
            cellY += 15;
        }
        // The bar runs up to 99 px in proportion to progress; for example, progress 50 of 200
        // gives 99 * 50 / 200 = 24 px by integer division.
        int barLength = 99 * progress / maxProgress;
        if(progress == maxProgress)
        {
            barLength = 99;
        }
        counterSprite.paint(GameConfig.width >> 1, 1);
        // Four 1 px lines, each darker than the last: green drops by 31 and blue by 21, from (255,
        // 168, 194) to (255, 75, 131) on the fourth.
        int green = 168;
        int blue = 194;
        for(int line = 0; line < 4; line++)
        {
            g.setColor(255, green, blue);
            g.drawLine(12, 3 + line, 12 + barLength, 3 + line);
            green -= 31;
            blue -= 21;
        }

        int obstacle = obstacleCount;
        do
        {
            if(--obstacle < 0)
            {
                break;
            }
            Sprite sprite = obstacles[obstacle];
            g.setColor(7551782);
            byte column = GameCanvas.obstacleX[GameConfig.level][obstacle];
            byte row = GameCanvas.obstacleY[GameConfig.level][obstacle];
            // This is the same bounds test reset uses, so obstacles outside the board, which have
            // no sprite, are skipped.
            if(column < 7 && row < 6)
            {
                // The obstacle's cell is blanked and its flag dropped every frame, which covers
                // any block drawn in that cell before the sprite goes on top.
                g.fillRect(boardX + column * 15, boardY + row * 15, 15, 15);
                dirtyCells[column][row] = false;
                sprite.update();
                sprite.paint(0, 0);
                // While the obstacle plays a non-zero animation, which shiftLine sets when a shift
                // hits it, the cells around it are flagged every frame; onAnimationEnd sets it
                // back to 0.
                if(sprite.animation != 0)
                {
                    dirtyCells[column][row - 1] = true;
                    dirtyCells[column + 1][row - 1] = true;
                    dirtyCells[column + 1][row] = true;
                    dirtyCells[column - 1][row] = true;
                    dirtyCells[column - 1][row - 1] = true;
                    if(row + 1 < 6)
                    {
                        dirtyCells[column][row + 1] = true;
                        dirtyCells[column + 1][row + 1] = true;
                        dirtyCells[column - 1][row + 1] = true;
                    }
                }
            }
        } while(true);
        
        rowMarker.paint(rowMarkerX - 8, rowMarkerY);
        columnMarker.paint(columnMarkerX, columnMarkerY);
        
    }

    /**
     * Builds a new round for GameConfig.level: it creates the sprites, places the cursor and
     * obstacles, generates the layout, stores it in blockSnapshot and empties the board for
     * advancePhase to drop in. busy stays set until the intro ends.
     */
    public static final void reset()//游戏界面start
    {
        blockSprite = GameCanvas.createSprite(GameCanvas.blockSpriteId);
        rowMarker = GameCanvas.createSprite(GameCanvas.rowMarkerSpriteId);
        columnMarker = GameCanvas.createSprite(GameCanvas.columnMarkerSpriteId);
        counterSprite = GameCanvas.createSprite(GameCanvas.counterSpriteId);
        // The board is 105 px wide (7 x 15) and sits against the right edge; its bottom is at
        // boardY + 90.
        boardX = GameConfig.width - 105;
        boardY = 12;
        cursorRow = 4;
        rowMarkerX = boardX + 4;
        rowMarkerY = boardY + cursorRow * 15;//15 is 宽度
        rowMarker.setAnimation(0);
        cursorColumn = 3;
        columnMarkerX = boardX + cursorColumn * 15 + 7;
        // 24 px below the bottom edge of the board.
        columnMarkerY = boardY + 90 + 24;
        columnMarker.direction = 1;
        columnMarker.setAnimation(3);
        rowMode = true;
        GameCanvas.busy = true;
        shifting = false;
        hasMatch = false;
        settling = false;
        gameOver = false;
        shiftTimer = 0;
        progress = startProgress;
        chainLevel = 0;
        // With matchValue 2380 per block and 6 types, the limit is 100000 / 6 = 16666, which the
        // 8th block of a type reaches (8 x 2380 = 19040, while 7 blocks give 16660).
        blockLimit = 100000 / blockTypeCount;
        matchValue = 2380;
        // Only the first blockTypeCount counters are used.
        for(int i = 0; i < blockTypeCount; i++)
        {
            blockCounts[i] = 0;
        }

        for(int k = 0; k < 6; k++)
        {
            rowOccupancy[k] = 0;
        }

        obstacleCount = GameCanvas.obstacleData[GameConfig.level].length;
        obstacles = new Sprite[obstacleCount];
        for(int j = 0; j < obstacleCount; j++)
        {
            byte column = GameCanvas.obstacleX[GameConfig.level][j];
            byte row = GameCanvas.obstacleY[GameConfig.level][j];
            // Obstacles outside the board get no sprite, which leaves a null entry in obstacles.
            if(column < 7 && row < 6)
            {
                // Bit 2 << column puts column 0 in bit 1 and column 6 in bit 7; matchMask and
                // clearingMask use the same layout.
                rowOccupancy[row] |= 2 << column;
                blockStamps[column][row] = -1;
                obstacles[j] = GameCanvas.createSprite(GameCanvas.obstacleSpriteId);
                obstacles[j].setAnimation(0);
                obstacles[j].x = boardX + column * 15;
                // The sprite sits at the cell's pixel corner; shiftLine finds a line's obstacles
                // by comparing these coordinates.
                obstacles[j].y = boardY + row * 15;
            }
        }

        int now = (int)System.currentTimeMillis();
        // Filling from the bottom-right corner means the two cells to the right and the two below,
        // which canPlace checks, already hold this round's blocks. Random types are retried until
        // canPlace accepts one, and each accepted block adds matchValue to its type's count.
        for(int row = 5; row >= 0; row--)
        {
            for(int column = 6; column >= 0; column--)
            {
                dirtyCells[column][row] = false;
                if((rowOccupancy[row] & 2 << column) != 0)//障碍所在的格子为-1，其余为随机图块
                {
                    blocks[column][row] = -1;
                    blockSnapshot[column][row] = -1;
                } else
                {
                    blockStamps[column][row] = now;
                    while(!canPlace(blocks[column][row] = (byte)GameUtil.random(0, blockTypeCount - 1), column, row));
                    blockShiftX[column][row] = 0;
                    blockShiftY[column][row] = 0;
                    blockCounts[blocks[column][row]] += matchValue;
                }
            }
        }

        fillColumn = 0;
        // The generated board is copied into blockSnapshot and the grid emptied; advancePhase
        // feeds it back in.
        for(int row = 5; row >= 0; row--)
        {
            for(int column = 6; column >= 0; column--)
            {
                blockSnapshot[column][row] = blocks[column][row];
                blocks[column][row] = -1;
            }
        }
        phase = 0;
        GameCanvas.centerX = GameCanvas.screenWidth >> 1;
        GameCanvas.centerY = GameCanvas.screenHeight >> 1;
        timeStamp = (int)System.currentTimeMillis();//记述当前时间
        // Starts the intro in advancePhase.
        phaseStep = 1;
        initRow = 0;
        GameCanvas.overlaySprite = GameCanvas.createSprite(GameCanvas.overlaySpriteId);
        Sprite.compact();
        gameOver = false;
        endingRound = false;
        roundTicks = 0;
        shiftCount = 0;
    }

    /**
     * Releases by resource id the sprites created for the round, skipping any that were never
     * created, then compacts.
     */
    public static final void releaseSprites()
    {
        if(obstacles != null)
        {
            for(int i = 0; i < obstacles.length; i++)
            {
                if(obstacles[i] != null)
                {
                    Sprite.release(obstacles[i].resourceId);
                }
            }

        }
        if(columnMarker != null)
        {
            Sprite.release(columnMarker.resourceId);
        }
        if(blockSprite != null)
        {
            Sprite.release(blockSprite.resourceId);
        }
        if(GameCanvas.overlaySprite != null)
        {
            Sprite.release(GameCanvas.overlaySprite.resourceId);
        }
        if(counterSprite != null)
        {
            Sprite.release(counterSprite.resourceId);
        }
        Sprite.compact();
    }

    /**
     * Maps key bits to cursor moves, shifts and the mode toggle. Bit 0x10 moves toward row 0 and
     * 0x20 away from it; bit 4 moves toward column 0 and bit 2 away. In row mode the row bits move
     * the cursor and the column bits shift the row; in column mode it is the other way round, and
     * bit 8 toggles the mode.
     */
    private void handleInput()
    {
        //消除或下落时只能移动光标
        if(hasMatch || settling)
        {
            // While blocks clear or fall, only cursor moves in the current mode are taken.
            if((GameCanvas.keyState & 0x10) != 0 && rowMode)
            {
                if(cursorRow > 0)
                {
                    markRowDirty(cursorRow);
                    markRowDirty(cursorRow - 1);
                    cursorRow--;
                    rowMarker.setAnimation(4);
                    // Setting keyState to 0 drops every other pending key, and busy holds back
                    // input until the marker animation ends.
                    GameCanvas.keyState = 0;
                    GameCanvas.busy = true;
                }
                // The press is consumed even when the cursor is already at row 0.
                GameCanvas.keyState &= 0xffffffef;
            }
            if((GameCanvas.keyState & 0x20) != 0 && rowMode && cursorRow < 5)
            {
                markRowDirty(cursorRow);
                markRowDirty(cursorRow + 1);
                cursorRow++;
                rowMarker.setAnimation(5);
                GameCanvas.keyState = 0;
                GameCanvas.busy = true;
            }
            if((GameCanvas.keyState & 4) != 0 && !rowMode && cursorColumn > 0)
            {
                markColumnDirty(cursorColumn);
                markColumnDirty(cursorColumn - 1);
                cursorColumn--;
                columnMarker.direction = 1;
                columnMarker.setAnimation(4);
                GameCanvas.keyState = 0;
                GameCanvas.busy = true;
            }
            if((GameCanvas.keyState & 2) != 0 && !rowMode && cursorColumn < 6)
            {
                markColumnDirty(cursorColumn);
                markColumnDirty(cursorColumn + 1);
                cursorColumn++;
                columnMarker.direction = 3;
                columnMarker.setAnimation(4);
                GameCanvas.keyState = 0;
                GameCanvas.busy = true;
            }
        }
        // Shifts are accepted only while the board is still.
        if(!hasMatch && !shifting && !settling)
        {
            // The chain multiplier restarts whenever the board is idle, so only matches within one
            // cascade raise it.
            chainLevel = 0;
            if((GameCanvas.keyState & 0x10) != 0)
            {
                if(rowMode)
                {
                    if(cursorRow > 0)
                    {
                        markRowDirty(cursorRow);
                        markRowDirty(cursorRow - 1);
                        cursorRow--;
                        rowMarker.setAnimation(4);
                        GameCanvas.keyState = 0;
                        GameCanvas.busy = true;
                    }
                } else
                {
                    // Column shift toward row 0; shiftLine first runs after columnUpDelay ticks.
                    shifting = true;
                    movingBackward = true;
                    shiftAlongX = false;
                    // Each shift costs moveCost, floored at 0, and counts in shiftCount, which
                    // divides the final score.
                    progress += moveCost;
                    if(progress < 0)
                    {
                        progress = 0;
                    }
                    columnMarker.setAnimation(1);
                    GameCanvas.busy = true;
                    shiftTimer = columnUpDelay;
                    flashCount = 0;
                    shiftCount++;
                }
                // Only this key's bit is cleared, so a shift leaves other pending bits in place.
                GameCanvas.keyState &= 0xffffffef;
            }
            if((GameCanvas.keyState & 0x20) != 0)
            {
                if(rowMode)
                {
                    if(cursorRow < 5)
                    {
                        markRowDirty(cursorRow);
                        markRowDirty(cursorRow + 1);
                        cursorRow++;
                        rowMarker.setAnimation(5);
                        GameCanvas.keyState = 0;
                        GameCanvas.busy = true;
                    }
                } else
                {
                    shifting = true;
                    movingBackward = false;
                    shiftAlongX = false;
                    progress += moveCost;
                    if(progress < 0)
                    {
                        progress = 0;
                    }
                    columnMarker.setAnimation(2);
                    GameCanvas.busy = true;
                    shiftTimer = columnDownDelay;
                    flashCount = 0;
                    shiftCount++;
                }
                GameCanvas.keyState &= 0xffffffdf;
            }
            if((GameCanvas.keyState & 4) != 0)
            {
                if(!rowMode)
                {
                    if(cursorColumn > 0)
                    {
                        markColumnDirty(cursorColumn);
                        markColumnDirty(cursorColumn - 1);
                        cursorColumn--;
                        columnMarker.direction = 1;
                        columnMarker.setAnimation(4);
                        GameCanvas.keyState = 0;
                        GameCanvas.busy = true;
                    }
                } else
                {
                    // Row shift toward column 0, waiting rowLeftDelay ticks.
                    shifting = true;
                    movingBackward = true;
                    shiftAlongX = true;
                    progress += moveCost;
                    if(progress < 0)
                    {
                        progress = 0;
                    }
                    rowMarker.setAnimation(2);
                    GameCanvas.busy = true;
                    shiftTimer = rowLeftDelay;
                    flashCount = 0;
                    shiftCount++;
                }
                GameCanvas.keyState &= 0xfffffffb;
            }
            if((GameCanvas.keyState & 2) != 0)
            {
                if(!rowMode)
                {
                    if(cursorColumn < 6)
                    {
                        markColumnDirty(cursorColumn);
                        markColumnDirty(cursorColumn + 1);
                        cursorColumn++;
                        columnMarker.direction = 3;
                        columnMarker.setAnimation(4);
                        GameCanvas.keyState = 0;
                        GameCanvas.busy = true;
                    }
                } else
                {
                    shifting = true;
                    movingBackward = false;
                    shiftAlongX = true;
                    progress += moveCost;
                    if(progress < 0)
                    {
                        progress = 0;
                    }
                    rowMarker.setAnimation(1);
                    GameCanvas.busy = true;
                    shiftTimer = rowRightDelay;
                    flashCount = 0;
                    shiftCount++;
                }
                GameCanvas.keyState &= 0xfffffffd;
            }
        }
        //行列模式切换
        if((GameCanvas.keyState & 8) != 0)
        {
            // The cells of both cursor lines are repainted, because the highlighted line changes
            // with the mode.
            markColumnDirty(cursorColumn);//mark为true（dirty)
            markRowDirty(cursorRow);
            rowMode = !rowMode;
            GameCanvas.keyState &= 0xfffffff7;
            if(rowMode)
            {
                rowMarker.setAnimation(0);
                columnMarker.setAnimation(3);
                return;
            }
            rowMarker.setAnimation(3);
            columnMarker.setAnimation(0);
        }
    }

    /**
     * Advances the shift by one 5 px step and, on the step that completes a cell, rotates the
     * line's blocks with wraparound and rescans for matches. A line holding any obstacle does not
     * rotate: its obstacles play animation 1 and the offsets snap back.
     */
    private static void shiftLine()
    {
        if(shiftAlongX)
        {
            boolean blocked = false;
            for(int column = 6; column >= 0; column--)
            {
                // Any obstacle in the cursor row blocks the whole row shift.
                if((rowOccupancy[cursorRow] & 2 << column) != 0)
                {
                    blocked = true;
                    int j = obstacleCount;
                    do
                    {
                        if(--j < 0)
                        {
                            break;
                        }
                        // Obstacles in this row are found by pixel y, which reset set to boardY +
                        // row * 15.
                        if(obstacles[j] == null || obstacles[j].y != cursorRow * 15 + boardY)
                        {
                            continue;
                        }
                        obstacles[j].setAnimation(1);
                    } while(true);
                }
            }

            // The whole line moves 5 px per call, and offset is column 0's shift before this step.
            // Unobstructed, it reads 0, 5, 10 and then 15, committing on the fourth call.
            // Obstructed, the ±5 read on the second call is forced to ±15, so the offsets snap
            // back to 0 and the blocks stay put.
            byte offset = blockShiftX[0][cursorRow];
            for(int column = 6; column >= 0; column--)
            {
                blockShiftX[column][cursorRow] += movingBackward ? -5 : 5;
                dirtyCells[column][cursorRow] = true;
            }

            if(++flashCount > 3)
            {
                flashCount = 3;
            }
            //有障碍时行不移动，偏移到一半就直接结束
            if(blocked && (offset == -5 || offset == 5))
            {
                offset = movingBackward ? (byte)-15 : (byte)15;
                // A blocked row shift does not count toward shiftCount.
                shiftCount--;
            }
            if(offset == -15)
            {
                // Left rotation: column 0 wraps to column 6, so a row A B C D E F G becomes B C D
                // E F G A.
                byte wrapped = blocks[0][cursorRow];
                for(int column = 0; column < 6; column++)
                {
                    blockShiftX[column][cursorRow] = 0;
                    if(!blocked)
                    {
                        blocks[column][cursorRow] = blocks[column + 1][cursorRow];//图块内容向左移动一格
                    }
                }

                blockShiftX[6][cursorRow] = 0;
                if(!blocked)
                {
                    blocks[6][cursorRow] = wrapped;
                    // A completed shift is scanned at once, which may start a clear and chain
                    // scoring.
                    scanMatches();
                }
                // Offsets are zeroed even when blocked, so the line is drawn back in place.
                shifting = false;
            }
            if(offset == 15)
            {
                // Right rotation: column 6 wraps to column 0, so A B C D E F G becomes G A B C D E
                // F.
                byte wrapped = blocks[6][cursorRow];
                for(int column = 6; column > 0; column--)
                {
                    blockShiftX[column][cursorRow] = 0;
                    if(!blocked)
                    {
                        blocks[column][cursorRow] = blocks[column - 1][cursorRow];
                    }
                }

                blockShiftX[0][cursorRow] = 0;
                if(!blocked)
                {
                    blocks[0][cursorRow] = wrapped;
                    scanMatches();
                }
                shifting = false;
            }
            return;
        }
        // Column shift: the same steps as the row branch, on blockShiftY; an obstacle anywhere in
        // the column blocks it, and obstacles are found by pixel x.
        boolean blocked = false;
        for(int row = 5; row >= 0; row--)
        {
            if((rowOccupancy[row] & 2 << cursorColumn) != 0)
            {
                blocked = true;
                int j = obstacleCount;
                do
                {
                    if(--j < 0)
                    {
                        break;
                    }
                    if(obstacles[j] == null || obstacles[j].x != cursorColumn * 15 + boardX)
                    {
                        continue;
                    }
                    obstacles[j].setAnimation(1);
                } while(true);
            }
        }

        // Reads 0, 5, 10 and then 15 over four calls, or snaps at ±5 when blocked, as for rows.
        byte offset = blockShiftY[cursorColumn][0];
        for(int row = 5; row >= 0; row--)
        {
            blockShiftY[cursorColumn][row] += movingBackward ? -5 : 5;//shift是图块的游动方向
            dirtyCells[cursorColumn][row] = true;
        }

        if(++flashCount > 3)
        {
            flashCount = 3;
        }
        if(blocked && (offset == -5 || offset == 5))//=-5是向上
        {
            offset = movingBackward ? (byte)-15 : (byte)15;
        }
        if(offset == -15)
        {
            // Upward rotation: row 0 wraps to row 5.
            byte wrapped = blocks[cursorColumn][0];
            for(int row = 0; row < 5; row++)
            {
                blockShiftY[cursorColumn][row] = 0;
                if(!blocked)
                {
                    blocks[cursorColumn][row] = blocks[cursorColumn][row + 1];
                }
            }

            blockShiftY[cursorColumn][5] = 0;
            if(!blocked)
            {
                blocks[cursorColumn][5] = wrapped;
                scanMatches();
            }
            shifting = false;
        }
        if(offset == 15)
        {
            // Downward rotation: row 5 wraps to row 0.
            byte wrapped = blocks[cursorColumn][5];
            for(int row = 5; row > 0; row--)
            {
                            blockShiftY[cursorColumn][row] = 0;
                            if(!blocked)
                            {
                                blocks[cursorColumn][row] = blocks[cursorColumn][row - 1];
                            }
            }

            blockShiftY[cursorColumn][0] = 0;
            if(!blocked)
            {
                blocks[cursorColumn][0] = wrapped;
                scanMatches();
            }
            shifting = false;
        }
        
    }

    /**
     * Finds every horizontal and vertical run of at least minRunLength equal blocks, marks them in
     * matchMask, awards points per row and per column at chainLevel + 1, and raises chainLevel if
     * anything matched. Empty and obstacle cells (-1) never join a run, and a cell in both a row
     * and a column run is marked once but counts toward both scores.
     */
    private static void scanMatches()
    {
        hasMatch = false;
        for(int i = 5; i >= 0; i--)
        {
            matchMask[i] = 0;
        }

        int points = 0;
        for(int row = 5; row >= 0; row--)
        {
            // Runs are counted from column 6 leftward, and a run that qualifies at column spans
            // column to column + runLength - 1. For example, with minRunLength 3 and equal types
            // in columns 2 to 6, bits are set for columns 4-6, then 3-6, then 2-6.
            byte runType = blocks[6][row];
           byte runLength = 1;
            points = 0;
            int runCenter = 0;
            for(int column = 5; column >= 0; column--)
            {
                byte type;
                if((type = blocks[column][row]) == runType && type != -1)
                {
                    runLength++;
                } else
                {
                    runType = type;
                   runLength = 1;
                }
                if(runLength >= minRunLength)
                {
                    for(int cell = column; cell < column + runLength; cell++)
                    {
                        matchMask[row] |= 2 << cell;//覆上匹配成功的
                    }

                    hasMatch = true;
                    matchFrames = 0;
                    // points and runCenter are overwritten as a run grows, so only the last
                    // qualifying run in a row scores. For example, with minRunLength 3,
                    // matchBaseScore 10 and matchBonus 5, a run of 5 scores 10 + 2 * 5 = 20.
                    // runCenter is the run's centre x.
                    points = matchBaseScore + (runLength - minRunLength) * matchBonus;
                    runCenter = boardX + column * 15 + (runLength * 15 >> 1);
                }
            }

            if(points > 0)
            {
                // The row's last qualifying run is multiplied by the chain, so a match on the
                // second scan of a cascade scores double.
                int awarded = points * (chainLevel + 1);
                GameUtil.showScore(runCenter, boardY + row * 15 + 7, awarded);
                // progress is capped at maxProgress; GameCanvas.score is not capped.
                progress += awarded;
                GameCanvas.score += awarded;
                if(progress > maxProgress)
                {
                    progress = maxProgress;
                }
            }
        }

        for(int column = 6; column >= 0; column--)
        {
            // Column runs are counted upward from row 5 in the same way, setting bit 2 << column
            // in each matched row.
            byte runType = blocks[column][5];
            byte runLength = 1;
            points = 0;
            int runCenter = 0;
            for(int row = 4; row >= 0; row--)
            {
                byte type;
                if((type = blocks[column][row]) == runType && type != -1)
                {
                    runLength++;
                } else
                {
                    runType = type;
                    runLength = 1;
                }
                if(runLength >= minRunLength)
                {
                    for(int cell = row; cell < row + runLength; cell++)
                    {
                        matchMask[cell] |= 2 << column;
                    }

                    hasMatch = true;
                    points = matchBaseScore + (runLength - minRunLength) * matchBonus;
                    runCenter = boardY + row * 15 + (runLength * 15 >> 1);
                }
            }

            if(points > 0)
            {
                int awarded = points * (chainLevel + 1);
                GameUtil.showScore(boardX + column * 15 + 7, runCenter, awarded);
                progress += awarded;
                GameCanvas.score += awarded;
                if(progress > maxProgress)
                {
                    progress = maxProgress;
                }
            }
            // This points clearingMask at matchMask itself, so from here on both names refer to
            // one array and zeroing one zeroes the other.
            if(hasMatch)
            {
                clearingMask = matchMask;
            }
        }

        if(hasMatch)
        {
            // Each scan that finds a match raises the multiplier for the next scan.
            chainLevel++;
            matchFrames = 0;
        }
    }

    /**
     * Runs one clearing tick: the cells in clearingMask are flagged for repaint on each tick, and
     * on the eighth tick their blocks are removed, their counts taken back and falling begins.
     */
    private static void advanceClear()
    {
        for(int i = 5; i >= 0; i--)
        {
            for(int j = 6; j >= 0; j--)
            {
                if((clearingMask[i] & 2 << j) != 0)
                {
                    dirtyCells[j][i] = true;
                }
            }

        }

        if(++matchFrames == 8)
        {
            for(int k = 5; k >= 0; k--)
            {
                for(int l = 6; l >= 0; l--)
                {
                    byte type;
                    // type >= 0 skips empty and obstacle cells, so blockCounts loses only blocks
                    // that were really on the board.
                    if((clearingMask[k] & 2 << l) != 0 && (type = blocks[l][k]) >= 0)
                    {
                        blockCounts[type] -= matchValue;
                        blocks[l][k] = -1;
                    }
                    settling = true;
                    hasMatch = false;
                    // Falling starts four ticks later (see update); at the end of the round
                    // settleTimer is 0, but update() does not drop while endingRound is set.
                    settleTimer = 8;
                    if(endingRound)
                    {
                        settleTimer = 0;
                    }
                }
            }

            for(int i = 5; i >= 0; i--)
            {
                clearingMask[i] = 0;
            }

            hasMatch = false;
        }
    }

    /**
     * Moves each floating block down one cell. Rows are walked from 4 to 0, so a block just moved
     * into row i + 1 is not moved again in this call, while a whole stack above a gap moves down
     * one cell together.
     */
    private static void dropFloating()
    {
        movedThisTick = false;
        for(int i = 4; i >= 0; i--)
        {
            for(int j = 6; j >= 0; j--)
            {
                // A block falls into the empty cell below it unless that cell holds an obstacle;
                // it enters an obstacle cell only when the cell under the obstacle is empty, so it
                // passes the obstacle on the next call. An obstacle in row 5 therefore stops the
                // blocks above it.
                if(blocks[j][i + 1] == -1 && blocks[j][i] != -1 //且原位置有图块
                        && ((rowOccupancy[i + 1] & 2 << j) != 0 && i + 2 < 6 && blocks[j][i + 2] == -1//且i+2层格子无图块
                        || (rowOccupancy[i + 1] & 2 << j) == 0))//或者i+1层没有障碍
                {
                    movedThisTick = true;
                    blocks[j][i + 1] = blocks[j][i];//只能向下一层移动一格,即下方
                    blocks[j][i] = -1;
                    dirtyCells[j][i] = true;
                    dirtyCells[j][i + 1] = true;
                }
            }

        }

        // Settling ends when nothing fell; update() then scans and refills.
        if(!movedThisTick)
        {
            settling = false;
        }
    }

    /**
     * Puts a new random block in each empty top cell.
     */
    private static void fillTopRow()
    {
        for(int i = 6; i >= 0; i--)
        {
            if(blocks[i][0] != -1)
            {
                continue;
            }
            // j becomes the lowest empty row in the column, so the new block is checked against
            // the neighbours of the cell it falls toward rather than those of row 0.
            int j = 0;
            for(int k = 0; k < 6; k++)
            {
                if(blocks[i][k] == -1)
                {
                    j = k;
                }
            }

            byte type;
            while(!canPlace(type = (byte)GameUtil.random(0, blockTypeCount - 1), i, j));
            // Refilling turns settling back on, so the new blocks fall and the board is scanned
            // again.
            settling = true;
            blocks[i][0] = type;
            blockCounts[type] += matchValue;
        }

    }

    /**
     * Accepts a type for a cell unless that type is at its count limit (it then passes 10% of the
     * time) or would make three in a line with the two cells to its right or the two below. Only
     * those directions are checked, which matches the bottom-right-first fill in reset.
     */
    private static boolean canPlace(byte type, int column, int row)
    {
        int roll = GameUtil.random(0, 99);
        //该种图块已超出上限时，只有10%的机会放置
        if(blockCounts[type] >= blockLimit && roll >= 10)
        {
            return false;
        }
        boolean fitsRow = true;
        boolean fitsColumn = true;
        // column < 5 and row < 4 keep column + 2 and row + 2 inside the grid.
        if(column < 5 && type == blocks[column + 1][row] && type == blocks[column + 2][row])//定X轴向
        {
            fitsRow = false;
        }
        if(row < 4 && type == blocks[column][row + 1] && type == blocks[column][row + 2])//定y轴向
        {
            fitsColumn = false;
        }
        if(fitsColumn && fitsRow)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * The markers return to animation 0 and clear busy, which lets update() accept the next key;
     * an obstacle returns to animation 0, which stops paint() from flagging its neighbours.
     */
    public static final void onAnimationEnd(Sprite sprite)
    {
        if(sprite == rowMarker)
        {
            rowMarker.setAnimation(0);
            rowMarker.update();
            GameCanvas.busy = false;
            return;
        }
        if(sprite == columnMarker)
        {
            if(cursorColumn == 6)
            {
                columnMarker.direction = 1;
            }
            columnMarker.applyDirection();
            columnMarker.setAnimation(0);
            columnMarker.update();
            GameCanvas.busy = false;
            return;
        }
        if(sprite.type == GameCanvas.obstacleSpriteId)
        {
            sprite.setAnimation(0);
        }
    }

    /**
     * Ends the round. The first call scales the score, saves a new record for the level, sets
     * endingRound and marks all 42 cells in clearingMask so advanceClear empties the board; every
     * call counts roundTicks, and the 16th raises gameOver.
     */
    public static final void startClearing()
    {
        progress = maxProgress;
        if(roundTicks == 0)
        {
            GameUtil.refresh();
            if(GameCanvas.score > 0)
            {
                // The final score is scaled by the number of shifts. For example, 200 points over
                // 10 shifts gives 200 * 43 / 10 + 1 = 861.
                GameCanvas.score = GameCanvas.score * 43 / shiftCount + 1;
            }
            // records[1] holds the best score per level and is saved only when beaten.
            if(GameCanvas.score > GameUtil.records[1][GameConfig.level])
            {
                GameUtil.records[1][GameConfig.level] = GameCanvas.score;
                GameUtil.saveRecords();
            }
            endingRound = true;
            initRow = 0;
            // advancePhase step 10 waits for this full clear to finish.
            phaseStep = 10;
            matchFrames = 0;
            settling = false;
            for(int i = 5; i >= 0; i--)//7*6块元素
            {
                for(int j = 6; j >= 0; j--)
                {
                    clearingMask[i] |= 2 << j;
                    hasMatch = true;
                }
            }
        }
        if(++roundTicks >= 16)
        {
            gameOver = true;
            if(GameCanvas.gameMode == 1)
            {
                GameUtil.endSprite.setAnimation(1);
            }
        }
    }

    /**
     * Flags all 7 cells of the row for repaint.
     */
    private static void markRowDirty(int row)
    {
        for(int column = 7; --column >= 0;)
        {
            dirtyCells[column][row] = true;
        }

    }

    /**
     * Flags all 6 cells of the column for repaint.
     */
    private static void markColumnDirty(int column)
    {
        for(int row = 6; --row >= 0;)
        {
            dirtyCells[column][row] = true;
        }

    }
    
}
