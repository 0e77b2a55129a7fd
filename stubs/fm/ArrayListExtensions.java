// Stand-in for the core library's fm.ArrayListExtensions, which is not part of this project.
package fm;

public class ArrayListExtensions
{
    public static int getCount(java.util.ArrayList<?> list)
    {
        return list.size();
    }
}
