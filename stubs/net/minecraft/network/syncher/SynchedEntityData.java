// Stand-in for Minecraft's SynchedEntityData (not the real class): an entity's synced values by id; a value set to something new tells the entity.
package net.minecraft.network.syncher;

import io.netty.handler.codec.DecoderException;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ENTITY_ID_POOL = new HashMap<>();
    private static final int MAX_ID_VALUE = 254;
    private static final Map<EntityDataSerializer<?>, Object> UNDEFINED =
            Map.of(EntityDataSerializers.f_135028_, 0, EntityDataSerializers.f_135035_, false);

    private final Entity entity;
    private final Int2ObjectMap<DataItem<?>> f_135345_ = new Int2ObjectOpenHashMap<>();
    private final ReadWriteLock f_135346_ = new ReentrantReadWriteLock();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** A new id for a class: one past the highest id of its nearest superclass that defined any. */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        synchronized (ENTITY_ID_POOL) {
            int id;
            if (ENTITY_ID_POOL.containsKey(clazz)) {
                id = ENTITY_ID_POOL.get(clazz) + 1;
            } else {
                int parent = 0;
                for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                    if (ENTITY_ID_POOL.containsKey(c)) {
                        parent = ENTITY_ID_POOL.get(c) + 1;
                        break;
                    }
                }
                id = parent;
            }
            if (id > MAX_ID_VALUE) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
            ENTITY_ID_POOL.put(clazz, id);
            return new EntityDataAccessor<>(id, serializer);
        }
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        int id = key.m_135015_();
        if (id > MAX_ID_VALUE) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
        if (f_135345_.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        if (EntityDataSerializers.m_135052_(key.m_135016_()) < 0) {
            throw new IllegalArgumentException("Unregistered serializer " + key.m_135016_() + " for " + id + "!");
        }
        f_135346_.writeLock().lock();
        try {
            f_135345_.put(id, new DataItem<>(key, value));
        } finally {
            f_135346_.writeLock().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        f_135346_.readLock().lock();
        try {
            DataItem<T> item = (DataItem<T>) f_135345_.get(key.m_135015_());
            if (item == null) throw new IllegalArgumentException("No data value " + key.m_135015_() + " defined for " + entity);
            return item;
        } finally {
            f_135346_.readLock().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        if (!f_135345_.containsKey(key.m_135015_()) && UNDEFINED.containsKey(key.m_135016_())) {
            // A value the mod's mixins define in an injector, which the stand-in runtime doesn't apply, is defined
            // when first read, at the zero of its kind: what those injectors define, but for the combat form's -1.
            m_135372_(key, (T) UNDEFINED.get(key.m_135016_()));
        }
        return item(key).value;
    }

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        if (!f_135345_.containsKey(key.m_135015_())) {
            // A value the mod's mixins define in an injector, which the stand-in runtime doesn't apply, starts here.
            m_135372_(key, value);
            return;
        }
        DataItem<T> item = item(key);
        if (!Objects.equals(value, item.value)) {
            // A change here only notifies the entity. Minecraft's class also marks the item and
            // the whole data as dirty so the change is sent to clients, and this stub keeps no
            // dirty state.
            item.value = value;
            entity.m_7350_(key);
        }
    }

    public void m_135356_(List<DataValue<?>> values) {
        f_135346_.writeLock().lock();
        try {
            for (DataValue<?> value : values) {
                DataItem<?> item = f_135345_.get(value.f_252469_());
                if (item != null) {
                    assign(item, value);
                    entity.m_7350_(item.accessor);
                }
            }
        } finally {
            f_135346_.writeLock().unlock();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(DataItem<T> item, DataValue<?> value) {
        if (item.accessor.m_135016_() != value.f_252511_()) {
            throw new IllegalStateException("Invalid entity data item type for field " + item.accessor.m_135015_());
        }
        item.value = (T) value.f_252525_();
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.value = value;
        }

        public DataValue<T> m_253123_() {
            return DataValue.m_252847_(accessor, value);
        }
    }

    public record DataValue<T>(int f_252469_, EntityDataSerializer<T> f_252511_, T f_252525_) {
        public static <T> DataValue<T> m_252847_(EntityDataAccessor<T> key, T value) {
            EntityDataSerializer<T> serializer = key.m_135016_();
            return new DataValue<>(key.m_135015_(), serializer, serializer.m_7020_(value));
        }

        public void m_252897_(FriendlyByteBuf buffer) {
            int serializerId = EntityDataSerializers.m_135052_(f_252511_);
            if (serializerId < 0) throw new io.netty.handler.codec.EncoderException("Unknown serializer type " + f_252511_);
            buffer.writeByte(f_252469_);
            buffer.m_130130_(serializerId);
            f_252511_.m_6856_(buffer, f_252525_);
        }

        public static DataValue<?> m_252860_(FriendlyByteBuf buffer, int id) {
            int serializerId = buffer.m_130242_();
            EntityDataSerializer<?> serializer = EntityDataSerializers.m_135048_(serializerId);
            if (serializer == null) throw new DecoderException("Unknown serializer type " + serializerId);
            return read(buffer, id, serializer);
        }

        private static <T> DataValue<T> read(FriendlyByteBuf buffer, int id, EntityDataSerializer<T> serializer) {
            return new DataValue<>(id, serializer, serializer.m_6709_(buffer));
        }
    }
}
