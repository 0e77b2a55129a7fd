// Stand-in for the core library's fm.IntegerExtensions, which is not part of this project.
package fm;

public class IntegerExtensions
{
    public static String toString(int value)
    {
        return Integer.toString(value);
    }
}
