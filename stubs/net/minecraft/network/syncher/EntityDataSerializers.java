// Stand-in for Minecraft's EntityDataSerializers (not the real class): the serializers of synced values, numbered for the wire.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

public class EntityDataSerializers {
    /**
     * Wire ids follow registration order over only five serializers: byte 0, int 1, float 2, item
     * stack 3, boolean 4. Minecraft registers more, so these numbers differ from Minecraft's.
     */
    private static final List<EntityDataSerializer<?>> SERIALIZERS = new ArrayList<>();

    public static final EntityDataSerializer<Byte> f_135027_ =
            simple((buffer, value) -> buffer.writeByte(value), FriendlyByteBuf::readByte);
    public static final EntityDataSerializer<Integer> f_135028_ =
            simple(FriendlyByteBuf::m_130130_, FriendlyByteBuf::m_130242_);
    public static final EntityDataSerializer<Float> f_135029_ =
            simple(FriendlyByteBuf::writeFloat, FriendlyByteBuf::readFloat);
    public static final EntityDataSerializer<ItemStack> f_135033_ = register(new EntityDataSerializer<>() {
        @Override
        public void m_6856_(FriendlyByteBuf buffer, ItemStack value) {
            buffer.m_130055_(value);
        }

        @Override
        public ItemStack m_6709_(FriendlyByteBuf buffer) {
            return buffer.m_130267_();
        }

        @Override
        public ItemStack m_7020_(ItemStack value) {
            return value.m_41777_();
        }
    });
    public static final EntityDataSerializer<Boolean> f_135035_ =
            simple(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);

    private EntityDataSerializers() {
    }

    private static <T> EntityDataSerializer<T> simple(BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
        return register(new EntityDataSerializer<>() {
            @Override
            public void m_6856_(FriendlyByteBuf buffer, T value) {
                writer.accept(buffer, value);
            }

            @Override
            public T m_6709_(FriendlyByteBuf buffer) {
                return reader.apply(buffer);
            }

            @Override
            public T m_7020_(T value) {
                return value;
            }
        });
    }

    private static <T> EntityDataSerializer<T> register(EntityDataSerializer<T> serializer) {
        SERIALIZERS.add(serializer);
        return serializer;
    }

    public static EntityDataSerializer<?> m_135048_(int id) {
        return id >= 0 && id < SERIALIZERS.size() ? SERIALIZERS.get(id) : null;
    }

    public static int m_135052_(EntityDataSerializer<?> serializer) {
        return SERIALIZERS.indexOf(serializer);
    }
}
