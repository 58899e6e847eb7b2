// Stand-in for Forge's EventBus (not the real class): listeners by event type and priority, called in order on post.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import net.jodah.typetools.TypeResolver;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private record Listener(Class<?> type, EventPriority priority, boolean receiveCanceled, Object owner,
            Consumer<Event> action, long order) {
    }

    private static final Comparator<Listener> ORDER =
            Comparator.comparing(Listener::priority).thenComparingLong(Listener::order);

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Listener>> byType = new ConcurrentHashMap<>();
    private final AtomicLong added = new AtomicLong();

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        for (Method method : type.getMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            Class<?>[] parameters = method.getParameterTypes();
            if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent but does not take"
                        + " exactly one Event argument");
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            add(parameters[0], subscribe.priority(), subscribe.receiveCanceled(), target,
                    event -> invoke(method, receiver, event));
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Consumer<T> consumer) {
        Class<?> type = TypeResolver.resolveRawArgument(Consumer.class, consumer.getClass());
        if (type == TypeResolver.Unknown.class || !Event.class.isAssignableFrom(type)) {
            throw new IllegalStateException("Failed to resolve the event type of listener " + consumer);
        }
        add(type, priority, receiveCanceled, consumer, cast(consumer));
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<T> consumer) {
        add(eventType, priority, receiveCanceled, consumer, cast(consumer));
    }

    @Override
    public void unregister(Object target) {
        listeners.removeIf(listener -> listener.owner() == target);
        byType.clear();
    }

    @Override
    public boolean post(Event event) {
        List<Listener> matching = byType.computeIfAbsent(event.getClass(), type -> listeners.stream()
                .filter(listener -> listener.type().isAssignableFrom(type)).sorted(ORDER).toList());
        for (Listener listener : matching) {
            if (!event.isCanceled() || listener.receiveCanceled()) {
                event.setPhase(listener.priority());
                listener.action().accept(event);
            }
        }
        return event.isCanceled();
    }

    private void add(Class<?> type, EventPriority priority, boolean receiveCanceled, Object owner,
            Consumer<Event> action) {
        listeners.add(new Listener(type, priority, receiveCanceled, owner, action, added.getAndIncrement()));
        byType.clear();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Event> Consumer<Event> cast(Consumer<T> consumer) {
        return event -> consumer.accept((T) event);
    }

    private static void invoke(Method method, Object receiver, Event event) {
        try {
            method.invoke(receiver, event);
        } catch (InvocationTargetException thrown) {
            if (thrown.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (thrown.getCause() instanceof Error error) {
                throw error;
            }
            // A checked exception from a listener method reaches the poster wrapped in
            // IllegalStateException here, while Forge passes it on unwrapped.
            throw new IllegalStateException(thrown.getCause());
        } catch (IllegalAccessException denied) {
            throw new IllegalStateException(denied);
        }
    }
}
