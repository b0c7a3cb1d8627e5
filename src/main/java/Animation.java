/**
 * Plays the animations of one pack: each step shows a pack frame for some milliseconds and moves
 * its owner. Canvas slots and actors use it alike.
 */
public final class Animation
{
    /** The pack id whose frames and animations this plays. */
    public int pack;
    /** The pack frame of the current step. */
    public int frame;
    /** The moves of the steps entered by the last update. */
    public int offsetX;
    public int offsetY;
    // The animation's row of the pack: loop flag, then frame, ms, dx, dy for each step.
    private int[] steps;
    private int step;
    private int time;
    private boolean finished;

    public Animation(int pack)
    {
        this.pack = pack;
    }

    public final void play(int n)
    {
        this.steps = ((GameCanvas) GameEngine.canvas).loadPack(this.pack)[1][n];
        this.step = 0;
        this.time = 0;
        this.finished = false;
        this.frame = this.steps[1];
    }

    /**
     * Advances by ms; answers false once a non-looping animation has ended, so the last frame
     * stays shown.
     */
    public final boolean update(int ms)
    {
        this.offsetX = 0;
        this.offsetY = 0;
        if (this.finished)
        {
            return false;
        }
        this.time += ms;
        while (this.time >= this.steps[this.step * 4 + 2])
        {
            this.time -= this.steps[this.step * 4 + 2];
            if (++this.step * 4 + 1 >= this.steps.length)
            {
                if (this.steps[0] == 0)
                {
                    this.step--;
                    this.finished = true;
                    return false;
                }
                this.step = 0;
            }
            this.frame = this.steps[this.step * 4 + 1];
            this.offsetX += this.steps[this.step * 4 + 3];
            this.offsetY += this.steps[this.step * 4 + 4];
        }
        return true;
    }

    public final boolean isFinished()
    {
        return this.finished;
    }
}
