// Stand-in for the core library's fm.ByteInputStream, which is not part of this project.
package fm;

public class ByteInputStream extends java.io.ByteArrayInputStream
{
    public ByteInputStream(byte[] buffer)
    {
        super(buffer);
    }
}
