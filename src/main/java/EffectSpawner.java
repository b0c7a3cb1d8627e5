/**
 * Makes the actors of the level: the actor class for the type, its frames and pack 12288 + type,
 * and its side, then adds it to the level.
 */
public final class EffectSpawner
{
    /**
     * Types: 37 HomingEnemy, 38 OrbitEnemy, 98 enemy bullet, 99 player shot. An actor without an
     * owner is the enemies'.
     */
    public static Actor spawn(int type, Actor owner, int x, int y, int facing, int variant)
    {
        Frame[] frames = ((GameCanvas) GameEngine.canvas).loadFrames(12288 + type);
        Actor actor;
        if (type == 37)
        {
            actor = new HomingEnemy(x, y, frames);
        } else if (type == 38)
        {
            actor = new OrbitEnemy(x, y, frames);
        } else
        {
            actor = new Actor(x, y, frames);
        }
        actor.type = type;
        actor.side = owner == null ? 2 : owner.side;
        actor.variant = variant;
        actor.facing = facing;
        actor.anim = new Animation(12288 + type);
        actor.anim.play(0);
        actor.initialize();
        GameState.actors.addElement(actor);
        return actor;
    }
}
