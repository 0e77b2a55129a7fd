// Stand-in for the core library's fm.DateExtensions, which is not part of this project.
package fm;

public class DateExtensions
{
    public static java.util.Date getUtcNow()
    {
        return new java.util.Date();
    }

    /** Ticks of 100 nanoseconds since the Unix epoch. */
    public static long getTicks(java.util.Date date)
    {
        return date.getTime() * 10000L;
    }
}
