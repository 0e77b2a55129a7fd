// Stand-in for the core library's fm.BitAssistant, which is not part of this project.
package fm;

public class BitAssistant
{
    public static void copy(byte[] source, int sourceIndex, byte[] destination, int destinationIndex, int length)
    {
        System.arraycopy(source, sourceIndex, destination, destinationIndex, length);
    }
}
