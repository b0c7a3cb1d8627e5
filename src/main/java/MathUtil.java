/**
 * Fixed-point numbers with 8 fraction bits, as the actors keep their places and speeds, and the
 * sine and cosine of whole degrees in that fixed point.
 */
public final class MathUtil
{
    public static int toFixed(int n)
    {
        return n << 8;
    }

    public static int toInt(int v)
    {
        return v >> 8;
    }

    /**
     * Rounded rather than truncated, so that sin(270) and cos(180) are exactly -256.
     */
    public static int sin(int degrees)
    {
        return (int) Math.floor(Math.sin(Math.toRadians(degrees)) * 256 + 0.5);
    }

    public static int cos(int degrees)
    {
        return sin(degrees + 90);
    }
}
