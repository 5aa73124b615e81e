// Stand-in for Architectury's EventFactory (not served): makes Events whose invoker calls every listener in order.
package dev.architectury.event;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public final class EventFactory {
    private EventFactory() {}

    /** Listeners return EventResult; the first interrupting result is returned and stops the rest, else pass(). */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> Event<T> createEventResult(T... typeGetter) {
        Class<?> type = typeGetter.getClass().getComponentType();
        List<T> listeners = new ArrayList<>();
        InvocationHandler handler = (proxy, method, args) -> {
            for (T listener : List.copyOf(listeners)) {
                EventResult result;
                try {
                    result = (EventResult) method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (result.interruptsFurtherEvaluation()) return result;
            }
            return EventResult.pass();
        };
        T invoker = (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
        return new Event<>() {
            @Override public T invoker() { return invoker; }
            @Override public void register(T listener) { listeners.add(listener); }
        };
    }
}
