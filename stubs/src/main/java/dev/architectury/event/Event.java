// Stand-in for Architectury's Event (not served): listeners in registration order, called through the invoker.
package dev.architectury.event;

public interface Event<T> {
    T invoker();
    void register(T listener);
}
