// Stand-in for the core library's fm.StringExtensions, which is not part of this project.
package fm;

public class StringExtensions
{
    /** Replaces {0}, {1}, ... with the arguments in order. */
    public static String format(String format, Object... args)
    {
        for (int i = 0; i < args.length; i++)
        {
            format = format.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return format;
    }
}
