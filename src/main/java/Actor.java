/**
 * Anything that moves in the level: the player, the enemies and the shots. Places and speeds are in
 * fixed point (MathUtil); a plain Actor is a shot that flies the way it faces.
 */
public class Actor
{
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int timer;
    public int health = 3;
    /** 16: active, drawn and hittable. */
    public int flags = 16;
    /** 1: hit this frame; 2: cannot be hit. */
    public int hitFlags;
    public int phase;
    public int variant;
    /** 0 right, 8 left; a shot's direction in sixteenths of a turn. */
    public int facing;
    public int renderFlags;
    public int type;
    /** 1 the player's, 2 the enemies'. */
    public int side;
    public Frame[] frames;
    public Animation anim;

    public Actor(int x, int y, Frame[] frames)
    {
        this.x = MathUtil.toFixed(x);
        this.y = MathUtil.toFixed(y);
        this.frames = frames;
    }

    /**
     * A shot takes its speed from its facing: 6 pixels a frame for the player's (type 99), 2 plus
     * the difficulty for an enemy bullet. Shots themselves cannot be hit.
     */
    public void initialize()
    {
        int speed = this.type == 99 ? 6 : 2 + GameData.stageParams[0];
        int angle = this.facing * 45 / 2;
        this.vx = MathUtil.cos(angle) * speed;
        this.vy = MathUtil.sin(angle) * speed;
        this.hitFlags |= 2;
    }

    /**
     * A shot moves, and answers false once it is out of the level.
     */
    public boolean tick()
    {
        move();
        int px = MathUtil.toInt(this.x);
        int py = MathUtil.toInt(this.y);
        return px >= 0 && px < 1400 && py >= 0 && py < 420;
    }

    public final void move()
    {
        this.x += this.vx;
        this.y += this.vy;
    }

    public final void resetMotion()
    {
        this.vx = 0;
        this.vy = 0;
    }

    /**
     * Spawns an actor of the type on the given side.
     */
    public final void spawn(int side, int type, int x, int y, int facing, int variant)
    {
        EffectSpawner.spawn(type, this, x, y, facing, variant).side = side;
    }
}
