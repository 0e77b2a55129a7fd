// Stand-in for the core library's fm.EmptyAction callback type, which is not part of this project.
package fm;

public interface EmptyAction
{
    void invoke();
}
