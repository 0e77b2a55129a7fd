// Stand-in for the core library's fm.ManagedThread, which is not part of this project. It hands
// on to java.lang.Thread and runs its loop action once; loopBegin and loopEnd mark that pass.
package fm;

public class ManagedThread
{
    private Thread _thread;

    public ManagedThread(final SingleAction<ManagedThread> loop)
    {
        _thread = new Thread(() -> loop.invoke(this));
    }

    public void setIsBackground(boolean value)
    {
        _thread.setDaemon(value);
    }

    public void start()
    {
        _thread.start();
    }

    public void loopBegin()
    {
    }

    public void loopEnd()
    {
    }

    public static void sleep(int milliseconds) throws InterruptedException
    {
        Thread.sleep(milliseconds);
    }
}
