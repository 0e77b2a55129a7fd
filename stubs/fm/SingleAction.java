// Stand-in for the core library's fm.SingleAction callback type, which is not part of this project.
package fm;

public interface SingleAction<T>
{
    void invoke(T p);
}
