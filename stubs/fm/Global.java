// Stand-in for the core library's fm.Global, which is not part of this project.
package fm;

public class Global
{
    public static boolean equals(Object a, Object b)
    {
        return java.util.Objects.equals(a, b);
    }
}
