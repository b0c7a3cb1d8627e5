/**
 * The player's ship: flies with the arrows or 2, 4, 6 and 8 inside the level, and fires the way it
 * last moved.
 */
public final class PlayerShip extends Actor
{
    /**
     * The one ship GameState moves, draws and tests enemy bullets against each frame; it is kept
     * apart from GameState.actors.
     */
    public static PlayerShip player;
    /** Ticks until the next shot. */
    public static int cooldown;
    /** Health a shot takes from an enemy. */
    public static int powerLevel = 1;

    public PlayerShip(int x, int y, Frame[] frames)
    {
        super(x, y, frames);
        // Side 1 keeps the ship out of the player shots' targets, which GameState takes only from
        // side 2.
        this.side = 1;
        this.anim = new Animation(12288);
        this.anim.play(0);
    }

    public final boolean tick()
    {
        // Three pixels a tick in fixed point, which is 768.
        int speed = MathUtil.toFixed(3);
        resetMotion();
        if (GameEngine.isKeyHeld(GameEngine.KEY_UP))
        {
            this.vy = -speed;
        } else if (GameEngine.isKeyHeld(GameEngine.KEY_DOWN))
        {
            this.vy = speed;
        }
        if (GameEngine.isKeyHeld(GameEngine.KEY_LEFT))
        {
            this.vx = -speed;
            // Facing changes only on left or right, so a shot fired while moving up or down goes
            // the last horizontal way.
            this.facing = 8;
        } else if (GameEngine.isKeyHeld(GameEngine.KEY_RIGHT))
        {
            this.vx = speed;
            this.facing = 0;
        }
        move();
        // Kept inside the 1400 x 420 level; a ship 20 pixels wide stops at x = toFixed(1380).
        this.x = Math.max(0, Math.min(this.x, MathUtil.toFixed(1400 - this.frames[0].width)));
        this.y = Math.max(0, Math.min(this.y, MathUtil.toFixed(420 - this.frames[0].height)));
        if (FrameTimer.tick && cooldown > 0)
        {
            cooldown--;
        }
        if (GameEngine.isKeyHeld(GameEngine.KEY_FIRE) && cooldown == 0)
        {
            EffectSpawner.spawn(99, this, MathUtil.toInt(this.x) + (this.frames[0].width >> 1), MathUtil.toInt(this.y) + (this.frames[0].height >> 1), this.facing, 0);
            // Shots start at the ship's centre, and six counted ticks must pass before the next
            // one.
            cooldown = 6;
        }
        return this.health > 0;
    }
}
