// Stand-in for the core library's fm.DoubleAction callback type, which is not part of this project.
package fm;

public interface DoubleAction<T1, T2>
{
    void invoke(T1 p1, T2 p2);
}
