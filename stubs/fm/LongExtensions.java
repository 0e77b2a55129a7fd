// Stand-in for the core library's fm.LongExtensions, which is not part of this project.
package fm;

public class LongExtensions
{
    public static String toString(long value)
    {
        return Long.toString(value);
    }
}
