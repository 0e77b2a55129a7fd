// Stand-in for the core library's fm.Action3 callback type, which is not part of this project.
package fm;

public interface Action3<T1, T2, T3>
{
    void invoke(T1 p1, T2 p2, T3 p3);
}
