// Stand-in for the core library's fm.Action4 callback type, which is not part of this project.
package fm;

public interface Action4<T1, T2, T3, T4>
{
    void invoke(T1 p1, T2 p2, T3 p3, T4 p4);
}
