// Stand-in for the core library's fm.SingleFunction callback type, which is not part of this project.
package fm;

public interface SingleFunction<T, R>
{
    R invoke(T p);
}
