// Stand-in for the core library's fm.Log, which is not part of this project. It hands on to
// java.util.logging.
package fm;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log
{
    private static final Logger _logger = Logger.getLogger("fm");

    public static boolean getIsDebugEnabled()
    {
        return _logger.isLoggable(Level.FINE);
    }

    public static void debug(String message)
    {
        _logger.fine(message);
    }

    public static void debugFormat(String format, String[] args)
    {
        if (getIsDebugEnabled())
        {
            debug(StringExtensions.format(format, (Object[])args));
        }
    }

    public static void warn(String message)
    {
        _logger.warning(message);
    }

    public static void warn(String message, Exception exception)
    {
        _logger.log(Level.WARNING, message, exception);
    }

    public static void warnFormat(String format, String[] args)
    {
        warn(StringExtensions.format(format, (Object[])args));
    }

    public static void error(String message)
    {
        _logger.severe(message);
    }

    public static void error(String message, Exception exception)
    {
        _logger.log(Level.SEVERE, message, exception);
    }
}
