// Stand-in for the core library's fm.DoubleFunction callback type, which is not part of this project.
package fm;

public interface DoubleFunction<T1, T2, R>
{
    R invoke(T1 p1, T2 p2);
}
