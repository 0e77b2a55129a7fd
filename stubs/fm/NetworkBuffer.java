// Stand-in for the core library's fm.NetworkBuffer, which is not part of this project.
package fm;

public class NetworkBuffer
{
    public static byte[] readStream(int count, ByteInputStream stream) throws Exception
    {
        byte[] buffer = new byte[count];
        if (stream.read(buffer, 0, count) != count)
        {
            throw new Exception("Not enough data in the stream.");
        }
        return buffer;
    }
}
