// Stand-in for the core library's fm.CallbackState, which is not part of this project.
package fm;

public class CallbackState
{
    private SingleAction<Object> _callback;
    private Object _state;

    public CallbackState(SingleAction<Object> callback, Object state)
    {
        _callback = callback;
        _state = state;
    }

    public void execute()
    {
        _callback.invoke(_state);
    }
}
