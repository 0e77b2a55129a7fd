// Stand-in for the core library's fm.IntegerHolder, which is not part of this project.
package fm;

public class IntegerHolder
{
    private int _value;

    public IntegerHolder(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }
}
