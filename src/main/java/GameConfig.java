/**
 * The layout's width and each level's values, which GameCanvas puts into PlayField's public
 * settings when a round starts. The progress costs, scoreGain a second after idleDelay ms without
 * a match and moveCost a shift, are 0 or below.
 */
public final class GameConfig
{
    /** The screen width the layout is made for; PlayField right-aligns its board to it. */
    public static final int width = 176;
    public static final int levelCount = 3;
    /** The level being played, from 0. */
    public static int level;
    public static final byte blockTypeCount[] = { 5, 6, 7 };
    public static final byte minRunLength[] = { 3, 3, 3 };
    public static final byte matchBaseScore[] = { 10, 10, 10 };
    public static final byte matchBonus[] = { 5, 5, 10 };
    public static final int maxProgress[] = { 150, 200, 250 };
    public static final int startProgress[] = { 30, 30, 40 };
    public static final int idleDelay[] = { 4000, 3000, 3000 };
    public static final byte scoreGain[] = { -1, -2, -2 };
    public static final byte moveCost[] = { -1, -1, -2 };
}
