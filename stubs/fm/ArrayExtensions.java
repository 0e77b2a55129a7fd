// Stand-in for the core library's fm.ArrayExtensions, which is not part of this project.
package fm;

public class ArrayExtensions
{
    public static int getLength(Object[] array)
    {
        return array.length;
    }

    public static int getLength(byte[] array)
    {
        return array.length;
    }
}
