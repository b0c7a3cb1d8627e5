/**
 * Moves an enemy around a fixed centre in steps once a random delay has passed. initialize() sets
 * the centre, the delay and the direction. tick() runs phase 0 (delay), 1 (orbit), 2 (hit reaction
 * until its animation ends) and 3 (dead, returns false). In game state 3 a non-fatal hit plays
 * animation 1, and a fatal one adds 100 points.
 */
public final class OrbitEnemy extends Actor
{
    private int originX = 0;
    private int originY = 0;
    /**
     * Orbit angle, starting at 180 and stepped by 30 on each tick. initialize() does not reset it,
     * so it carries over between calls.
     */
    private int angle = 180;
    /**
     * When 0 the angle decreases on each step, and when 1 it increases.
     */
    private int clockwise = 0;

    public OrbitEnemy(int x, int y, Frame[] frames)
    {
        super(x, y, frames);
        // Clears flag bits 2, 16 and 256, then sets 16 again, so of those three bits only 16 stays
        // set.
        this.flags &= ~(2 | 16 | 256);
        this.flags |= 16;
    }

    public final void initialize()
    {

        // In mode 1, every variant other than 8 also spawns an object at a table position. Such a
        // variant must be 0 to 7 to index spawnPoints.
        if (GameData.mode == 1 && this.variant != 8)
        {
            int[][] spawnPoints = {
                    {580, 370}, {680, 380},
                    {730, 400}, {750, 350},
                    {770, 370}, {1184, 230},
                    {1254, 210}, {1274, 165}
            };
            this.spawn(2, 38, spawnPoints[this.variant][0], spawnPoints[this.variant][1], 8, 8);
        }
        this.phase = 0;
        // The orbit centre lies toFixed(10) toward lower x from the placed position. x is then
        // moved onto the circle at angle 180, using a radius factor of 5.
        this.originX = this.x - MathUtil.toFixed(10);
        this.originY = this.y;
        this.x = this.originX + MathUtil.cos(180) * 5;
        // Start delay is GameEngine.random(1) % 50 ticks, so 0 to 49 when the random value is
        // non-negative.
        this.timer = GameEngine.random(1) % 50;
        this.clockwise = GameEngine.random(1) & 1;
        this.renderFlags = 0x600000;
    }

    public final boolean tick()
    {
        if ((this.hitFlags & 1) != 0)
        {
            if (GameState.state == 3)
            {
                if (this.health <= 0)
                {
                    this.phase = 3;
                    GameData.addScore(100);
                } else
                {
                    this.anim.play(1);
                    this.phase = 2;
                }
            }
        }
        switch (this.phase)
        {
            case 0:
                if (FrameTimer.tick)
                {
                    this.timer--;
                }
                if (this.timer <= 0)
                {
                    this.phase++;
                }
                break;
            case 2:
                if (this.anim.isFinished())
                {
                    this.phase = 1;
                    // Hit bit 1 stays set through the reaction and is cleared only here when
                    // animation 1 ends. Until then, the hit check at the top of tick() keeps
                    // applying.
                    this.hitFlags &= ~1;
                    this.anim.play(0);
                }
                break;
            case 1:
                if (FrameTimer.tick)
                {
                    // Position is recomputed from the centre on each tick rather than added up, so
                    // the orbit does not drift. move() still runs afterwards.
                    if (this.clockwise == 0)
                    {
                        this.angle -= 30;
                        this.x = this.originX + MathUtil.cos(this.angle) * 5;
                        this.y = this.originY + MathUtil.sin(this.angle) * 5;
                    } else
                    {
                        this.angle += 30;
                        this.x = this.originX + MathUtil.cos(this.angle) * 5;
                        this.y = this.originY + MathUtil.sin(this.angle) * 5;
                    }
                }
                this.move();
                break;
            case 3:

                // Hit bit 1 is cleared before returning false.
                this.hitFlags &= ~1;
                return false;
            default:
                break;
        }
        return true;
    }
}
