/**
 * Runs a state machine for one enemy, keyed on phase. Phase 1 waits for the current animation to
 * end, 2 counts down while patrolling, 3 spawns three objects when the attack animation ends, and
 * 0 lies dormant until the player comes near. initialize() sets up the state, and tick() advances
 * it by one step per call. tick() returns false only when a variant-0 enemy is killed. A nonzero
 * variant sets the patrol half-width, makes the enemy start dormant, and brings it back after it
 * is killed.
 */
public final class HomingEnemy extends Actor
{
    /**
     * Spawn position, kept so that a revived enemy starts again from the same spot.
     */
    private int entryX;
    private int entryY;
    /**
     * Patrol limits are the entry x plus or minus MathUtil.toFixed(variant). For variant 3 the
     * enemy turns once it passes toFixed(3) on either side of its entry x.
     */
    private int leftBound;
    private int rightBound;

    public HomingEnemy(int x, int y, Frame[] frames)
    {
        super(x, y, frames);
    }

    public final void initialize()
    {
        this.timer = 0;
        this.health = 2;
        this.flags |= 16;
        this.hitFlags &= ~2;
        this.phase = 1;
        this.anim.play(0);
        resetMotion();
        this.entryX = this.x;
        this.entryY = this.y;
        this.leftBound = this.x - MathUtil.toFixed(this.variant);
        this.rightBound = this.x + MathUtil.toFixed(this.variant);
        // A nonzero variant starts dormant in phase 0, with flags bit 16 cleared and hitFlags bit
        // 2 set. Because timer is 0 here, phase 0 waits only for the player to come into range.
        if (this.variant != 0)
        {
            this.phase = 0;
            this.flags &= ~16;
            this.hitFlags |= 2;
        }
        // Random start direction. When patrolling, facing 8 gives a negative vx and 0 a positive
        // one.
        if ((GameEngine.random(1) & 1) == 0)
        {
            this.facing = 8;
            return;
        }
        this.facing = 0;
    }

    public final boolean tick()
    {
        // A killing hit counts only while GameState.state is 3. Variant 0 is then given up by
        // returning false. Other variants go dormant for 200 ticks, or 150 when GameData.mode is
        // nonzero.
        if ((this.hitFlags & 1) != 0 && this.health <= 0 && GameState.state == 3)
        {
            GameData.addScore(100);
            if (this.variant == 0)
            {
                return false;
            }
            this.phase = 0;
            this.timer = 200;
            if (GameData.mode != 0)
            {
                this.timer = 150;
            }
            this.flags &= ~16;
            this.hitFlags |= 2;
        }
        switch (this.phase)
        {
            case 0:
                if (FrameTimer.tick)
                {
                    this.timer--;
                }
                if (this.timer > 0)
                {
                    break;
                }
                // Wakes only when the player is within 80 horizontally and 40 vertically in
                // integer units. Otherwise it stays dormant, with timer at or below 0, and tests
                // again on each call.
                if (Math.abs(MathUtil.toInt(PlayerShip.player.x - this.x)) >= 80 || Math.abs(MathUtil.toInt(PlayerShip.player.y - this.y)) >= 40)
                {
                    break;
                }
                this.x = this.entryX;
                this.y = this.entryY;
                // For a nonzero variant, initialize() would put the enemy back in phase 0 with bit
                // 16 cleared. The three lines after it are needed to bring the enemy back active
                // in phase 1.
                initialize();
                this.flags |= 16;
                this.phase = 1;
                this.anim.play(0);
                break;
            case 2: // Patrol until the timer runs out, then switch to the attack animation
                if (FrameTimer.tick)
                {
                    this.timer--;
                }
                if (this.timer <= 0)
                {
                    // Each attack window restarts at 140 ticks. In mode 0 the attack is skipped,
                    // and the patrol goes on, when the enemy's y exceeds the player's y by more
                    // than toFixed(32).
                    this.timer = 140;
                    if (GameData.mode == 0)
                    {
                        if (this.y - MathUtil.toFixed(32) > PlayerShip.player.y)
                        {
                            break;
                        }
                        this.anim.play(3);
                        this.phase = 3;
                        break;
                    }
                    this.anim.play(3);
                    this.phase = 3;
                    break;
                } else
                {
                    // Only nonzero variants set vx here. A variant-0 enemy still calls move() with
                    // whatever vx it already has.
                    if (this.variant != 0)
                    {
                        // Facing flips on any tick the enemy is outside its bounds, and vx then
                        // follows facing at toFixed(2).
                        if (this.x < this.leftBound || this.x > this.rightBound)
                        {
                            this.facing ^= 8;
                        }
                        if (this.facing == 8)
                        {
                            this.vx = -MathUtil.toFixed(2);
                        } else
                        {
                            this.vx = MathUtil.toFixed(2);
                        }
                    }
                    move();
                    break;
                }
            case 1: // Wait for the current animation to finish before patrolling
                if (FrameTimer.tick)
                {
                    this.timer++;
                }
                // After initialize() the timer starts at 0, so hitFlags bit 2 stays set for the
                // first five ticks of phase 1. Coming from phase 3 the timer is still 140, so the
                // bit clears at once.
                if (this.timer < 5)
                {
                    this.hitFlags |= 2;
                } else
                {
                    this.hitFlags &= ~2;
                }
                if (this.anim.isFinished())
                {
                    if (this.variant == 0)
                    {
                        this.anim.play(1);
                    } else
                    {
                        this.anim.play(2);
                    }
                    this.phase = 2;
                    // Patrol lasts 100 ticks in mode 0 and 60 in other modes before the attack
                    // check.
                    if (GameData.mode == 0)
                    {
                        this.timer = 100;
                    } else
                    {
                        this.timer = 60;
                    }
                }
                break;
            case 3: // Spawn three objects of type 98 once the attack animation ends
                if (this.anim.isFinished())
                {
                    // The three spawns differ only in the fifth argument: 12, 8 and 0. The enemy
                    // then goes back to phase 1 to wait for animation 1 before patrolling again.
                    EffectSpawner.spawn(98, this, MathUtil.toInt(this.x), MathUtil.toInt(this.y), 12, 0);
                    EffectSpawner.spawn(98, this, MathUtil.toInt(this.x), MathUtil.toInt(this.y), 8, 0);
                    EffectSpawner.spawn(98, this, MathUtil.toInt(this.x), MathUtil.toInt(this.y), 0, 0);
                    this.anim.play(1);
                    this.phase = 1;
                }
                break;
            default:
                break;
        }
        return true;
    }
}
