import javax.microedition.lcdui.Graphics;

public final class PlayField 
{
    /**
     * Block type t uses frames 3t at rest, 3t + 1 for the copy painted past the opposite edge
     * while its line wraps, and 3t + 2 for the edge cell itself.
     */
    private static final byte frameBaseIndex[] = 
    { 
        0, 3, 6, 9, 12, 15
    };
    private static final byte frameIndexB[] = 
    { 
        1, 4, 7, 10, 13, 16
    };
    private static final byte frameIndexC[] = 
    { 
        2, 5, 8, 11, 14, 17
    };
    /**
     * Board arrays are indexed [column][row], 7 columns by 6 rows of 15 px cells, giving 105 by 90
     * px with row 0 at the top.
     */
    public static boolean dirtyCells[][] = new boolean[7][6];
    public static boolean redrawAll;
    private static byte blocks[][] = new byte[7][6];
    private static byte blockSnapshot[][] = new byte[7][6];
    private static byte blockShiftX[][] = new byte[7][6];
    private static byte blockShiftY[][] = new byte[7][6];
    private static int blockStamps[][] = new int[7][6];
    private static byte flashCount;
    private static byte rowOccupancy[] = new byte[6];//每行被障碍占据的列（位掩码 2 << 列）
    private static Sprite pieces[];
    private static Sprite blockSprite;
    private static int pieceCount;
    public static byte blockTypeCount;
    public static byte minRunLength;
    public static int boardX;
    public static int boardY;
    private static int dropTally;
    private static int hudX;
    private static int hudY;
    private static int meterX;
    private static int meterY;
    private static byte cursorRow;
    private static byte cursorColumn;
    private static boolean rowMode;
    private static boolean dropping;
    private static boolean movingBackward;
    private static boolean shiftAlongX;
    /**
     * These are the ticks before a shift starts moving: rotateDelay for a row moving right,
     * swapDelay for a row moving left, leftDelay for a column moving up, rightDelay for a column
     * moving down.
     */
    private static byte rotateDelay = 4;
    private static byte swapDelay = 5;
    private static byte leftDelay = 4;
    private static byte rightDelay = 5;
    private static byte dropTimer;
    public static byte clearingMask[] = new byte[6];
    public static byte matchMask[] = new byte[6];
    public static boolean hasMatch;
    private static byte matchFrames;
    private static boolean settling;//悬空的图块自由下落并填充的阶段
    private static boolean movedThisTick;
    private static int settleTimer;
    public static int idleDelay;
    public static byte scoreGain;
    public static byte moveCost;
    public static byte matchBaseScore;
    public static byte matchBonus;
    public static int maxProgress;
    public static int startProgress;
    public static int progress;
    private static int timeStamp;
    private static boolean timerRunning;
    private static int lastTick;
    private static int chainLevel = 0;
    private static int[] blockCounts = new int[8];
    private static int blockLimit;
    private static int matchValue;
    private static Sprite actionSprite;
    public static Sprite meterSprite;
    private static Sprite counterSprite;
    private static byte phase;
    private static byte phaseStep;
    private static byte initRow;
    public static boolean gameOver;
    private GameCanvas game;
    private static byte fillColumn;
    private static int roundTicks = 0;
    private static boolean endingRound;
    
    public PlayField(GameCanvas gamecanvas)
    {
        game = gamecanvas;
    }

    public final void update() 
    {
        if(game.paused || GameCanvas.finished)
        {
            return;
        }
        actionSprite.update();
        meterSprite.update();
        if(phaseStep != -1)
        {
            advancePhase();
        }
        if(!GameCanvas.busy)
        {
            handleInput();
        }
        if(!hasMatch)
        {
            // dropTimer is loaded only when a shift starts, so after that first wait shiftLine
            // runs on every tick until it clears dropping.
            if(dropping && --dropTimer <= 0)
            {
                shiftLine();
            }
        } else
        {
            advanceClear();
            timerRunning = false;
            timeStamp = (int)System.currentTimeMillis();
        }
        // settleTimer is not reset after a drop, so once it reaches 12, blocks fall one row per
        // tick.
        if(settling && ++settleTimer >= 12 && !endingRound)//图块自由落下
        {
            dropFloating();
            if(!movedThisTick)//如果上方的图块落了，movedThisTick为true；都掉完了，没有再落下的了，才会执行
            {
                scanMatches();
                if(!hasMatch)
                {
                    fillTopRow();
                    movedThisTick = true;
                }
            }
        }
        if(!dropping)
        {
            int i;
            // Timed scoring starts after idleDelay ms without a match, since timeStamp is
            // refreshed while matches clear. lastTick is set a second back so the first award
            // lands on this tick. A negative scoreGain is floored at 0.
            if((i = (int)System.currentTimeMillis()) > timeStamp + idleDelay && !timerRunning)
            {
                timerRunning = true;
                lastTick = i - 1000;
            }
            if(timerRunning && i - lastTick >= 1000)//计时开始后每秒加一定量的分
            {
                progress += scoreGain;
                lastTick = i;
                if(progress < 0)
                {
                    progress = 0;
                }
            }
        }
        // Once roundTicks is above zero this holds every tick, so startClearing runs once per
        // tick.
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
        if(gameOver || !hasMatch && gameOver)
        {
            GameCanvas.busy = false;
            GameCanvas.finished = true;
        }
        // Everything is dirty, so the cursor-area marks below are skipped.
        if(redrawAll)
        {
            redrawAll = false;
            for(int j = 0; j < 7; j++)
            {
                boolean aflag[] = dirtyCells[j];
                for(int k = 0; k < 6; k++)
                {
                    aflag[k] = true;
                }

            }

            return;
        }
        if(movingBackward && shiftAlongX && cursorRow > 0)
        {
            dirtyCells[0][cursorRow - 1] = true;
        }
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
            dropFloating();
            int i = 7;
            do
            {
                if(--i < 0)
                {
                    break;
                }
                dirtyCells[i][0] = true;
            } while(true);
            // The intro feeds each column from the snapshot's bottom row up. Each tick
            // dropFloating lowers everything a row and one column gets a block at the top. With 7
            // columns and 6 rows the fill takes 42 ticks.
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
            GameCanvas.busy = false;
            return;

        case 10:
            // Waits for the ending clear. No case handles step 11, so later calls do nothing.
            if(!hasMatch)
            {
                phaseStep = 11;
            }
            return;
        }
    }

    public static final void paint(Graphics g)
    {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int i = pieceCount;
        do
        {
            if(--i < 0)
            {
                break;
            }
            Sprite sprite;
            if((sprite = pieces[i]) == null)
            {
                continue;
            }
            sprite.update();
            sprite.paint(0, 0);
        } while(true);
        int j = boardX;
        int k = boardY;
        //把布置在屏幕上的地图匹配面板绘图清干净
        g.setColor(7551782);
        g.fillRect(j, 0, 128, k);
        g.drawImage(GameCanvas.background, 0, 0, 20);
        g.fillRect(j, k + 90 - 1, GameConfig.width, 30);
        for(int l = 0; l < 7; l++)
        {
            boolean aflag[] = dirtyCells[l];
            for(int j1 = 0; j1 < 6; j1++)
            {
                if(aflag[j1])
                {
                    g.fillRect(j, k, 15, 15);
                }
                k += 15;
            }

            j += 15;
            k = boardY;
        }
        if(GameCanvas.finished)//游戏结束状态
        {
            return;
        }
        int k1 = boardX;
        int i2 = boardY;
        for(int j2 = 0; j2 < 6; j2++)
        {
            for(int l2 = 0; l2 < 7; l2++)
            {
                byte byte0 = blocks[l2][j2];
                int j3 = k1 + blockShiftX[l2][j2];
                int j4 = i2 + blockShiftY[l2][j2];
                boolean flag;//是否dirty
                // Empty and obstacle cells are only erased above. Obstacles are painted from their
                // sprites further down.
                if(!(flag = dirtyCells[l2][j2]) || byte0 == -1)
                {
                    k1 += 15;
                    continue;
                }
                // Types 6 and 7 are types 3 and 5 drawn mirrored. byte0 is remapped so the wrap
                // frames below come from the same type.
                if(byte0 < 6)
                {
                    blockSprite.transform = 0;
                    blockSprite.setFrame(frameBaseIndex[byte0], 0);
                } else
                if(byte0 == 6)
                {
                    blockSprite.transform = 2;//一张图镜像翻转
                    blockSprite.setFrame(frameBaseIndex[3], 0);
                    byte0 = 3;
                } else
                if(byte0 == 7)
                {
                    blockSprite.transform = 2;
                    blockSprite.setFrame(frameBaseIndex[5], 0);
                    byte0 = 5;
                }
                if(dropping)//运动动画
                {
                    if(shiftAlongX)
                    {
                        if(j2 == cursorRow)
                        {
                            // Turns transform 0 into 1 and 2 into 3, keeping the mirroring chosen
                            // above.
                            if(blockSprite.transform == 0)
                            {
                                blockSprite.transform = 1;
                            } else
                            {
                                blockSprite.transform = 3;
                            }
                            // While a row moves left, the column-0 block is also drawn one board
                            // width (105 px) to the right so it re-enters at the far end. A
                            // rightward move mirrors this for column 6, and columns use 90 px.
                            if(l2 == 0 && movingBackward)
                            {
                                blockSprite.setFrame(frameIndexB[byte0], flashCount);
                                blockSprite.paint(j3 + 105, j4);
                                blockSprite.setFrame(frameIndexC[byte0], flashCount);
                            }
                            if(l2 == 6 && !movingBackward)
                            {
                                blockSprite.setFrame(frameIndexB[byte0], flashCount);
                                blockSprite.paint(j3 - 105, j4);
                                blockSprite.setFrame(frameIndexC[byte0], flashCount);
                            }
                        }
                    } else//列的情况
                    if(l2 == cursorColumn)
                    {
                        if(blockSprite.transform == 0)
                        {
                            blockSprite.transform = 1;
                        } else
                        {
                            blockSprite.transform = 3;
                        }
                        if(j2 == 0 && movingBackward)
                        {
                            blockSprite.setFrame(frameIndexB[byte0], flashCount);
                            blockSprite.paint(j3, j4 + 90);

                            blockSprite.setFrame(frameIndexC[byte0], flashCount);
                        }
                        if(j2 == 5 && !movingBackward)
                        {
                            blockSprite.setFrame(frameIndexB[byte0], flashCount);
                            blockSprite.paint(j3, j4 - 90);
                            blockSprite.setFrame(frameIndexC[byte0], flashCount);
                        }
                    }
                }
                if(rowMode && j2 == cursorRow || !rowMode && l2 == cursorColumn)
                {
                    if(blockSprite.transform < 2)
                    {
                        blockSprite.transform = 1;
                    } else
                    {
                        blockSprite.transform = 3;
                    }
                }
                blockSprite.paint(j3, j4);
                // A cell is redrawn only when something marks it again.
                dirtyCells[l2][j2] = false;
                k1 += 15;
            }

            k1 = boardX;
            i2 += 15;
        }
        // The bar length runs 0 to 99 px, so progress 50 of 100 gives 49.
        int k2 = 99 * progress / maxProgress;
        if(progress == maxProgress)
        {
            k2 = 99;
        }
        counterSprite.paint(GameConfig.width >> 1, 1);
        // Four one-pixel lines, y 3 to 6, each darker than the last: green drops by 31 and blue by
        // 21 per line.
        int i3 = 168;
        int k3 = 194;
        for(int i4 = 0; i4 < 4; i4++)
        {
            g.setColor(255, i3, k3);
            g.drawLine(12, 3 + i4, 12 + k2, 3 + i4);
            i3 -= 31;
            k3 -= 21;
        }

        int l3 = pieceCount;
        do
        {
            if(--l3 < 0)
            {
                break;
            }
            Sprite sprite1 = pieces[l3];
            g.setColor(7551782);
            byte byte1 = GameCanvas.pieceX[GameConfig.level][l3];
            byte byte2 = GameCanvas.pieceY[GameConfig.level][l3];
            // This is the same bounds test reset uses, so pieces outside the board, which have no
            // sprite, are skipped.
            if(byte1 < 7 && byte2 < 6)
            {
                g.fillRect(boardX + byte1 * 15, boardY + byte2 * 15, 15, 15);
                dirtyCells[byte1][byte2] = false;
                sprite1.update();
                sprite1.paint(0, 0);
                // An animating obstacle overdraws its neighbours, so those cells are repainted
                // next frame. The left, right and upper indices are unchecked, so an animating
                // obstacle must not sit in column 0, column 6 or row 0.
                if(sprite1.animation != 0)
                {
                    dirtyCells[byte1][byte2 - 1] = true;
                    dirtyCells[byte1 + 1][byte2 - 1] = true;
                    dirtyCells[byte1 + 1][byte2] = true;
                    dirtyCells[byte1 - 1][byte2] = true;
                    dirtyCells[byte1 - 1][byte2 - 1] = true;
                    if(byte2 + 1 < 6)
                    {
                        dirtyCells[byte1][byte2 + 1] = true;
                        dirtyCells[byte1 + 1][byte2 + 1] = true;
                        dirtyCells[byte1 - 1][byte2 + 1] = true;
                    }
                }
            }
        } while(true);
        
        actionSprite.paint(hudX - 8, hudY);
        meterSprite.paint(meterX, meterY);
        
    }

    public static final void reset()//游戏界面start
    {
        blockSprite = GameCanvas.createSprite(GameCanvas.blockSpriteId);
        actionSprite = GameCanvas.createSprite(GameCanvas.actionSpriteId);
        meterSprite = GameCanvas.createSprite(GameCanvas.meterSpriteId);
        counterSprite = GameCanvas.createSprite(GameCanvas.counterSpriteId);
        // Right-aligns the 105 px board to GameConfig.width.
        boardX = GameConfig.width - 105 -0;
        boardY = 12;
        cursorRow = 4;
        hudX = boardX + 4;
        hudY = boardY + cursorRow * 15;//15 is 宽度
        actionSprite.setAnimation(0);
        cursorColumn = 3;
        // Centres the meter on the cursor column (half a cell is 7 px), 24 px below the 90 px
        // board.
        meterX = boardX + cursorColumn * 15 + 7;
        meterY = boardY + 90 + 24;
        meterSprite.direction = 1;
        meterSprite.setAnimation(3);
        rowMode = true;
        GameCanvas.busy = true;
        dropping = false;
        hasMatch = false;
        settling = false;
        gameOver = false;
        dropTimer = 0;
        progress = startProgress;
        chainLevel = 0;
        // Each placed block adds matchValue to its type's count. With 6 types the limit is 16666,
        // so after 8 blocks of one type (19040) that type passes canPlace only on a low roll.
        // blockTypeCount must be between 1 and 8.
        blockLimit = 100000 / blockTypeCount;
        matchValue = 2380;
        for(int i = 0; i < blockTypeCount; i++)
        {
            blockCounts[i] = 0;
        }

        for(int k = 0; k < 6; k++)
        {
            rowOccupancy[k] = 0;
        }

        pieceCount = GameCanvas.pieceData[GameConfig.level].length;
        pieces = new Sprite[pieceCount];
        for(int j = 0; j < pieceCount; j++)
        {
            byte byte0 = GameCanvas.pieceX[GameConfig.level][j];
            byte byte1 = GameCanvas.pieceY[GameConfig.level][j];
            if(byte0 < 7 && byte1 < 6)
            {
                // Bit 2 << column marks an obstacle, and bit 0 is never used.
                rowOccupancy[byte1] |= 2 << byte0;
                blockStamps[byte0][byte1] = -1;
                pieces[j] = GameCanvas.createSprite(GameCanvas.pieceSpriteId);
                pieces[j].setAnimation(0);
                pieces[j].x = boardX + byte0 * 15;
                pieces[j].y = boardY + byte1 * 15;
            }
        }

        int l = (int)System.currentTimeMillis();
        // Cells are generated from the bottom-right corner toward the top-left because canPlace
        // only checks the two cells to the right and the two below, which are the ones already
        // generated in this pass.
        for(int i1 = 5; i1 >= 0; i1--)
        {
            for(int k1 = 6; k1 >= 0; k1--)
            {
                dirtyCells[k1][i1] = false;
                if((rowOccupancy[i1] & 2 << k1) != 0)//障碍所在的格子为-1，其余为随机图块
                {
                    blocks[k1][i1] = -1;
                    blockSnapshot[k1][i1] = -1;
                } else
                {
                    // Retries until canPlace accepts. At most one type is banned by each
                    // direction, so at least three block types are needed for some type to pass.
                    blockStamps[k1][i1] = l;
                    while(!canPlace(blocks[k1][i1] = (byte)GameUtil.random(0, blockTypeCount - 1), k1, i1));
                    blockShiftX[k1][i1] = 0;
                    blockShiftY[k1][i1] = 0;
                    blockCounts[blocks[k1][i1]] += matchValue;
                }
            }
        }

        fillColumn = 0;
        for(int j1 = 5; j1 >= 0; j1--)
        {
            for(int l1 = 6; l1 >= 0; l1--)
            {
                // The finished board moves into blockSnapshot and the live board is emptied, so
                // the intro drops it in. phaseStep 1 starts the intro, and busy holds input until
                // it ends.
                blockSnapshot[l1][j1] = blocks[l1][j1];
                blocks[l1][j1] = -1;
            }
        }
        phase = 0;
        GameCanvas.centerX = GameCanvas.screenWidth >> 1;
        GameCanvas.centerY = GameCanvas.screenHeight >> 1;
        timeStamp = (int)System.currentTimeMillis();//记述当前时间
        phaseStep = 1;
        initRow = 0;
        GameCanvas.overlaySprite = GameCanvas.createSprite(GameCanvas.overlaySpriteId);
        Sprite.compact();
        gameOver = false;
        endingRound = false;
        roundTicks = 0;
        dropTally = 0;
    }

    public static final void releaseSprites()
    {
        if(pieces != null)
        {
            for(int i = 0; i < pieces.length; i++)
            {
                if(pieces[i] != null)
                {
                    Sprite.release(pieces[i].resourceId);
                }
            }

        }
        if(meterSprite != null)
        {
            Sprite.release(meterSprite.resourceId);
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

    private void handleInput()
    {
        //消除或下落时只能移动光标
        if(hasMatch || settling)
        {
            // While blocks clear or fall only the cursor moves. Shifts wait until the board is
            // still.
            if((GameCanvas.keyState & 0x10) != 0 && rowMode)
            {
                if(cursorRow > 0)
                {
                    markRowDirty(cursorRow);
                    markRowDirty(cursorRow - 1);
                    cursorRow--;
                    actionSprite.setAnimation(4);
                    // Zeroing keyState drops all other pending keys, so a tick makes at most one
                    // cursor move.
                    GameCanvas.keyState = 0;
                    GameCanvas.busy = true;
                }
                GameCanvas.keyState &= 0xffffffef;
            }
            if((GameCanvas.keyState & 0x20) != 0 && rowMode && cursorRow < 5)
            {
                markRowDirty(cursorRow);
                markRowDirty(cursorRow + 1);
                cursorRow++;
                actionSprite.setAnimation(5);
                GameCanvas.keyState = 0;
                GameCanvas.busy = true;
            }
            if((GameCanvas.keyState & 4) != 0 && !rowMode && cursorColumn > 0)
            {
                markColumnDirty(cursorColumn);
                markColumnDirty(cursorColumn - 1);
                cursorColumn--;
                meterSprite.direction = 1;
                meterSprite.setAnimation(4);
                GameCanvas.keyState = 0;
                GameCanvas.busy = true;
            }
            if((GameCanvas.keyState & 2) != 0 && !rowMode && cursorColumn < 6)
            {
                markColumnDirty(cursorColumn);
                markColumnDirty(cursorColumn + 1);
                cursorColumn++;
                meterSprite.direction = 3;
                meterSprite.setAnimation(4);
                GameCanvas.keyState = 0;
                GameCanvas.busy = true;
            }
        }
        if(!hasMatch && !dropping && !settling)
        {
            // On an idle board the next match comes from a shift, so the cascade multiplier
            // restarts.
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
                        actionSprite.setAnimation(4);
                        GameCanvas.keyState = 0;
                        GameCanvas.busy = true;
                    }
                } else
                {
                    dropping = true;
                    movingBackward = true;
                    shiftAlongX = false;
                    // Each shift costs moveCost, floored at 0, and counts in dropTally, which
                    // divides the final score.
                    progress += moveCost;
                    if(progress < 0)
                    {
                        progress = 0;
                    }
                    meterSprite.setAnimation(1);
                    GameCanvas.busy = true;
                    dropTimer = leftDelay;
                    flashCount = 0;
                    dropTally++;
                }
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
                        actionSprite.setAnimation(5);
                        GameCanvas.keyState = 0;
                        GameCanvas.busy = true;
                    }
                } else
                {
                    dropping = true;
                    movingBackward = false;
                    shiftAlongX = false;
                    progress += moveCost;
                    if(progress < 0)
                    {
                        progress = 0;
                    }
                    meterSprite.setAnimation(2);
                    GameCanvas.busy = true;
                    dropTimer = rightDelay;
                    flashCount = 0;
                    dropTally++;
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
                        meterSprite.direction = 1;
                        meterSprite.setAnimation(4);
                        GameCanvas.keyState = 0;
                        GameCanvas.busy = true;
                    }
                } else
                {
                    dropping = true;
                    movingBackward = true;
                    shiftAlongX = true;
                    progress += moveCost;
                    if(progress < 0)
                    {
                        progress = 0;
                    }
                    actionSprite.setAnimation(2);
                    GameCanvas.busy = true;
                    dropTimer = swapDelay;
                    flashCount = 0;
                    dropTally++;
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
                        meterSprite.direction = 3;
                        meterSprite.setAnimation(4);
                        GameCanvas.keyState = 0;
                        GameCanvas.busy = true;
                    }
                } else
                {
                    dropping = true;
                    movingBackward = false;
                    shiftAlongX = true;
                    progress += moveCost;
                    if(progress < 0)
                    {
                        progress = 0;
                    }
                    actionSprite.setAnimation(1);
                    GameCanvas.busy = true;
                    dropTimer = rotateDelay;
                    flashCount = 0;
                    dropTally++;
                }
                GameCanvas.keyState &= 0xfffffffd;
            }
        }
        //行列模式切换
        if((GameCanvas.keyState & 8) != 0)
        {
            markColumnDirty(cursorColumn);//mark为true（dirty)
            markRowDirty(cursorRow);
            rowMode = !rowMode;
            GameCanvas.keyState &= 0xfffffff7;
            if(rowMode)
            {
                actionSprite.setAnimation(0);
                meterSprite.setAnimation(3);
                return;
            }
            actionSprite.setAnimation(3);
            meterSprite.setAnimation(0);
        }
    }

    private static void shiftLine()
    {
        if(shiftAlongX)
        {
            boolean flag = false;
            for(int i = 6; i >= 0; i--)
            {
                // Any obstacle in the cursor row blocks the whole row and plays animation 1 on the
                // row's obstacles.
                if((rowOccupancy[cursorRow] & 2 << i) != 0)
                {
                    flag = true;
                    int j = pieceCount;
                    do
                    {
                        if(--j < 0)
                        {
                            break;
                        }
                        if(pieces[j] == null || pieces[j].y != cursorRow * 15 + boardY)
                        {
                            continue;
                        }
                        pieces[j].setAnimation(1);
                    } while(true);
                }
            }

            // The whole line moves 5 px per call, and byte0 is column 0's offset before this step.
            // Unobstructed, it reads 0, 5, 10 and then 15, committing on the fourth call.
            // Obstructed, the ±5 read on the second call is forced to ±15, so the offsets snap
            // back to 0 and the blocks stay put.
            byte byte0 = blockShiftX[0][cursorRow];
            for(int k = 6; k >= 0; k--)
            {
                blockShiftX[k][cursorRow] += movingBackward ? -5 : 5;
                dirtyCells[k][cursorRow] = true;
            }

            if(++flashCount > 3)
            {
                flashCount = 3;
            }
            //有障碍时行不移动，偏移到一半就直接结束
            if(flag && (byte0 == -5 || byte0 == 5))
            {
                byte0 = movingBackward ? (byte)-15 : (byte)15;
                dropTally--;
            }
            // A left shift commits: offsets reset and, if unobstructed, the row rotates so column
            // 0's block wraps round to column 6.
            if(byte0 == -15)
            {
                byte byte1 = blocks[0][cursorRow];
                for(int i1 = 0; i1 < 6; i1++)
                {
                    blockShiftX[i1][cursorRow] = 0;
                    if(!flag)
                    {
                        blocks[i1][cursorRow] = blocks[i1 + 1][cursorRow];//图块内容向左移动一格
                    }
                }

                blockShiftX[6][cursorRow] = 0;
                if(!flag)
                {
                    blocks[6][cursorRow] = byte1;
                    scanMatches();
                }
                dropping = false;
            }
            if(byte0 == 15)
            {
                byte byte2 = blocks[6][cursorRow];
                for(int j1 = 6; j1 > 0; j1--)
                {
                    blockShiftX[j1][cursorRow] = 0;
                    if(!flag)
                    {
                        blocks[j1][cursorRow] = blocks[j1 - 1][cursorRow];
                    }
                }

                blockShiftX[0][cursorRow] = 0;
                if(!flag)
                {
                    blocks[0][cursorRow] = byte2;
                    scanMatches();
                }
                dropping = false;
            }
            return;
        }
        boolean flag1 = false;
        for(int k1 = 5; k1 >= 0; k1--)
        {
            if((rowOccupancy[k1] & 2 << cursorColumn) != 0)
            {
                flag1 = true;
                int l1 = pieceCount;
                do
                {
                    if(--l1 < 0)
                    {
                        break;
                    }
                    if(pieces[l1] == null || pieces[l1].x != cursorColumn * 15 + boardX)
                    {
                        continue;
                    }
                    pieces[l1].setAnimation(1);
                } while(true);
            }
        }

        byte byte3 = blockShiftY[cursorColumn][0];
        for(int l2 = 5; l2 >= 0; l2--)
        {
            blockShiftY[cursorColumn][l2] += movingBackward ? -5 : 5;//shift是图块的游动方向
            dirtyCells[cursorColumn][l2] = true;
        }

        if(++flashCount > 3)
        {
            flashCount = 3;
        }
        if(flag1 && (byte3 == -5 || byte3 == 5))//=-5是向上
        {
            byte3 = movingBackward ? (byte)-15 : (byte)15;
        }
        // An upward column shift commits the same way: row 0's block wraps to row 5.
        if(byte3 == -15)
        {
            byte byte4 = blocks[cursorColumn][0];
            for(int i2 = 0; i2 < 5; i2++)
            {
                blockShiftY[cursorColumn][i2] = 0;
                if(!flag1)
                {
                    blocks[cursorColumn][i2] = blocks[cursorColumn][i2 + 1];
                }
            }

            blockShiftY[cursorColumn][5] = 0;
            if(!flag1)
            {
                blocks[cursorColumn][5] = byte4;
                scanMatches();
            }
            dropping = false;
        }
        if(byte3 == 15)
        {
            byte byte5 = blocks[cursorColumn][5];
            for(int j2 = 5; j2 > 0; j2--)
            {
                            blockShiftY[cursorColumn][j2] = 0;
                            if(!flag1)
                            {
                                blocks[cursorColumn][j2] = blocks[cursorColumn][j2 - 1];
                            }
            }

            blockShiftY[cursorColumn][0] = 0;
            if(!flag1)
            {
                blocks[cursorColumn][0] = byte5;
                scanMatches();
            }
            dropping = false;
        }
        
    }

    private static void scanMatches()
    {
        hasMatch = false;
        for(int i = 5; i >= 0; i--)
        {
            matchMask[i] = 0;
        }

        int j3 = 0;
        for(int i3 = 5; i3 >= 0; i3--)
        {
            byte byte6 = blocks[6][i3];
           byte j1 = 1;
            j3 = 0;
            int k3 = 0;
            for(int k = 5; k >= 0; k--)
            {
                byte i1;
                // Empty cells (-1) never extend a run. Each row is read right to left, starting
                // from column 6 with a run length of 1.
                if((i1 = blocks[k][i3]) == byte6 && i1 != -1)
                {
                    j1++;
                } else
                {
                    byte6 = i1;
                   j1 = 1;
                }
                // While a run is at least minRunLength, each step re-marks its cells with bit 2 <<
                // column, the same layout as rowOccupancy.
                if(j1 >= minRunLength)
                {
                    for(int j2 = k; j2 < k + j1; j2++)
                    {
                        matchMask[i3] |= 2 << j2;//覆上匹配成功的
                    }

                    hasMatch = true;
                    matchFrames = 0;
                    // j3 and k3 are overwritten as a run grows, so only the last qualifying run in
                    // a row scores. For example, with minRunLength 3, matchBaseScore 10 and
                    // matchBonus 5, a run of 5 scores 10 + 2 * 5 = 20. k3 is the run's centre x.
                    j3 = matchBaseScore + (j1 - minRunLength) * matchBonus;
                    k3 = boardX + k * 15 + (j1 * 15 >> 1);
                }
            }

            if(j3 > 0)
            {
                // chainLevel is 0 for the match made by a shift and rises by one for each cascade
                // found while settling, so the second link scores double.
                int i2 = j3 * (chainLevel + 1);
                GameUtil.showScore(k3, boardY + i3 * 15 + 7, i2);
                progress += i2;
                GameCanvas.score += i2;
                if(progress > maxProgress)
                {
                    progress = maxProgress;
                }
            }
        }

        for(int l3 = 6; l3 >= 0; l3--)
        {
            byte byte7 = blocks[l3][5];
            byte k1 = 1;
            j3 = 0;
            int l = 0;
            for(int i = 4; i >= 0; i--)
            {
                byte j;
                if((j = blocks[l3][i]) == byte7 && j != -1)
                {
                    k1++;
                } else
                {
                    byte7 = j;
                    k1 = 1;
                }
                if(k1 >= minRunLength)
                {
                    for(int k2 = i; k2 < i + k1; k2++)
                    {
                        matchMask[k2] |= 2 << l3;
                    }

                    hasMatch = true;
                    j3 = matchBaseScore + (k1 - minRunLength) * matchBonus;
                    l = boardY + i * 15 + (k1 * 15 >> 1);
                }
            }

            if(j3 > 0)
            {
                int l2 = j3 * (chainLevel + 1);
                GameUtil.showScore(boardX + l3 * 15 + 7, l, l2);
                progress += l2;
                GameCanvas.score += l2;
                if(progress > maxProgress)
                {
                    progress = maxProgress;
                }
            }
            if(hasMatch)
            {
                // This stores the matchMask array itself, not a copy, so from here on both fields
                // name one array; zeroing clearingMask in advanceClear also zeroes matchMask, and
                // the reset at the top of the next scan zeroes clearingMask.
                clearingMask = matchMask;
            }
        }

        if(hasMatch)
        {
            chainLevel++;
            matchFrames = 0;
        }
    }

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

        // Cleared cells repaint for 8 ticks before they are emptied.
        if(++matchFrames == 8)
        {
            for(int k = 5; k >= 0; k--)
            {
                for(int l = 6; l >= 0; l--)
                {
                    byte byte0;
                    // Obstacle and already-empty cells hold -1, so they are skipped and never
                    // uncounted.
                    if((clearingMask[k] & 2 << l) != 0 && (byte0 = blocks[l][k]) >= 0)
                    {
                        blockCounts[byte0] -= matchValue;
                        blocks[l][k] = -1;
                    }
                    // A settleTimer of 8 leaves four ticks before the first drop, since update
                    // drops once it reaches 12. In the ending round settling is never processed.
                    settling = true;
                    hasMatch = false;
                    settleTimer = 8;
                    if(endingRound)
                    {
                        settleTimer = 0;
                    }
                }
            }

            for(int i1 = 5; i1 >= 0; i1--)
            {
                clearingMask[i1] = 0;
            }

            hasMatch = false;
        }
    }

    private static void dropFloating()
    {
        movedThisTick = false;
        for(int i = 4; i >= 0; i--)
        {
            for(int j = 6; j >= 0; j--)
            {
                // Each block falls at most one row per call. Rows are scanned from the bottom, so
                // a block moved into row i+1 is not seen again this pass, while the cell it left
                // can be refilled from above. A block enters an obstacle cell only if the cell
                // beneath it is empty, so it can keep falling through. Obstacle cells in the
                // bottom row are never entered.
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

        if(!movedThisTick)
        {
            settling = false;
        }
    }

    private static void fillTopRow()
    {
        for(int i = 6; i >= 0; i--)
        {
            if(blocks[i][0] != -1)
            {
                continue;
            }
            // j ends as the lowest empty cell in the column, and canPlace judges that cell rather
            // than the top row.
            int j = 0;
            for(int k = 0; k < 6; k++)
            {
                if(blocks[i][k] == -1)
                {
                    j = k;
                }
            }

            // Adds one block per column per call. The block falls on later ticks and the next call
            // tops the column up again.
            byte byte0;
            while(!canPlace(byte0 = (byte)GameUtil.random(0, blockTypeCount - 1), i, j));
            settling = true;
            blocks[i][0] = byte0;
            blockCounts[byte0] += matchValue;
        }

    }

    /**
     * Rejects a type that is over its limit unless the roll is under 10, and a type that would
     * make three with the two cells to the right or the two below. Cells to the left and above are
     * not checked.
     */
    private static boolean canPlace(byte byte0, int i, int j)
    {
        int abyte0 = GameUtil.random(0, 99);
        //该种图块已超出上限时，只有10%的机会放置
        if(blockCounts[byte0] >= blockLimit && abyte0 >= 10)
        {
            return false;
        }
        boolean flag = true;
        boolean flag1 = true;
        // i < 5 and j < 4 keep i + 2 and j + 2 inside the grid.
        if(i < 5 && byte0 == blocks[i + 1][j] && byte0 == blocks[i + 2][j])//定X轴向
        {
            flag = false;
        }
        if(j < 4 && byte0 == blocks[i][j + 1] && byte0 == blocks[i][j + 2])//定y轴向
        {
            flag1 = false;
        }
        if(flag1 && flag)
        {
            return true;
        } else
        {
            return false;
        }
    }

    public static final void onAnimationEnd(Sprite sprite)
    {
        if(sprite == actionSprite)
        {
            actionSprite.setAnimation(0);
            actionSprite.update();
            // Cursor moves set busy, and input resumes only when their animation ends.
            GameCanvas.busy = false;
            return;
        }
        if(sprite == meterSprite)
        {
            if(cursorColumn == 6)
            {
                meterSprite.direction = 1;
            }
            meterSprite.applyDirection();
            meterSprite.setAnimation(0);
            meterSprite.update();
            GameCanvas.busy = false;
            return;
        }
        if(sprite.type == GameCanvas.pieceSpriteId)
        {
            sprite.setAnimation(0);
        }
    }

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
                GameCanvas.score = GameCanvas.score * 43 / dropTally + 1;
            }
            if(GameCanvas.score > GameUtil.records[1][GameConfig.level])
            {
                GameUtil.records[1][GameConfig.level] = GameCanvas.score;
                GameUtil.saveRecords();
            }
            endingRound = true;
            initRow = 0;
            phaseStep = 10;
            matchFrames = 0;
            settling = false;
            // Every cell is marked, so advanceClear empties the whole board, and hasMatch routes
            // update into it.
            for(int i = 5; i >= 0; i--)//7*6块元素
            {
                for(int j = 6; j >= 0; j--)
                {
                    clearingMask[i] |= 2 << j;
                    hasMatch = true;
                }
            }
        }
        // Counts calls. The first call starts the full-board clear, which takes 8 ticks in
        // advanceClear. The 16th sets gameOver, which update turns into finished.
        if(++roundTicks >= 16)
        {
            gameOver = true;
            if(GameCanvas.gameMode == 1)
            {
                GameUtil.endSprite.setAnimation(1);
            }
        }
    }

    private static void markRowDirty(int i)
    {
        for(int j = 7; --j >= 0;)
        {
            dirtyCells[j][i] = true;
        }

    }

    private static void markColumnDirty(int i)
    {
        for(int j = 6; --j >= 0;)
        {
            dirtyCells[i][j] = true;
        }

    }
    
}
