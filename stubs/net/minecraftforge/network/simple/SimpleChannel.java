// Stand-in for Forge's SimpleChannel (not the real class): encodes a message, decodes it on the other side, calls its handler.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.LocalConnection;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleChannel.class);

    private record Message<M>(int id, Class<M> type, NetworkDirection direction, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
    }

    private final ResourceLocation name;
    private final Map<Class<?>, Message<?>> byType = new ConcurrentHashMap<>();
    private final Map<Integer, Message<?>> byId = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <M> MessageBuilder<M> messageBuilder(Class<M> type, int id, NetworkDirection direction) {
        return new MessageBuilder<>(this, type, id, direction);
    }

    public <M> void sendToServer(M message) {
        ServerPlayer sender = LocalConnection.clientPlayer();
        FriendlyByteBuf encoded = encode(message, NetworkDirection.PLAY_TO_SERVER);
        // With no local client player nothing is sent, unlike Forge, which writes the message to
        // the server connection.
        if (sender != null && encoded != null) {
            LocalConnection.deliver(() -> receive(encoded, NetworkDirection.PLAY_TO_SERVER, sender));
        }
    }

    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        FriendlyByteBuf encoded = encode(message, target.getDirection());
        if (encoded == null) {
            return;
        }
        for (ServerPlayer recipient : target.recipients()) {
            // Only the recipient that is the local client player gets the message; every other
            // player receives nothing, where Forge sends it to each target's connection.
            if (recipient != null && recipient == LocalConnection.clientPlayer()) {
                // Each delivery reads its own copy, so the shared encoded buffer's reader index
                // stays untouched.
                FriendlyByteBuf copy = new FriendlyByteBuf(encoded.copy());
                // The client handles it on its own thread's next tick, after whatever sent it has returned.
                Minecraft.m_91087_().m_6937_(() -> LocalConnection.deliver(() -> receive(copy, target.getDirection(), null)));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message, NetworkDirection direction) {
        Message<M> registered = (Message<M>) byType.get(message.getClass());
        if (registered == null) {
            throw new IllegalArgumentException("Channel " + name + " has no message " + message.getClass().getName());
        }
        if (registered.direction() != null && registered.direction() != direction) {
            LOGGER.warn("Dropped {} on channel {}: it is not sent {}", message.getClass().getName(), name, direction);
            return null;
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.writeByte(registered.id());
        registered.encoder().accept(message, buffer);
        return buffer;
    }

    // A message that does not decode is dropped; a handler's failure is logged, as on a real connection.
    private void receive(FriendlyByteBuf buffer, NetworkDirection direction, ServerPlayer sender) {
        Message<?> registered = byId.get((int) buffer.readUnsignedByte());
        if (registered == null) {
            LOGGER.error("Dropped a message with an unknown id on channel {}", name);
            return;
        }
        handle(registered, buffer, new NetworkEvent.Context(direction, sender));
    }

    private <M> void handle(Message<M> registered, FriendlyByteBuf buffer, NetworkEvent.Context context) {
        M message;
        try {
            message = registered.decoder().apply(buffer);
        } catch (RuntimeException failure) {
            LOGGER.error("Dropped {} on channel {}: it failed to decode", registered.type().getName(), name, failure);
            return;
        }
        try {
            registered.handler().accept(message, () -> context);
        } catch (RuntimeException failure) {
            LOGGER.error("Failed to handle {} on channel {}", registered.type().getName(), name, failure);
        }
    }

    private void add(Message<?> message) {
        if (byId.putIfAbsent(message.id(), message) != null || byType.putIfAbsent(message.type(), message) != null) {
            byId.remove(message.id(), message);
            throw new IllegalArgumentException("Channel " + name + " already has message id " + message.id()
                    + " or type " + message.type().getName());
        }
    }

    public static class MessageBuilder<M> {
        private final SimpleChannel channel;
        private final Class<M> type;
        private final int id;
        private final NetworkDirection direction;
        private BiConsumer<M, FriendlyByteBuf> encoder = (message, buffer) -> { };
        private Function<FriendlyByteBuf, M> decoder;
        private BiConsumer<M, Supplier<NetworkEvent.Context>> handler;

        MessageBuilder(SimpleChannel channel, Class<M> type, int id, NetworkDirection direction) {
            this.channel = channel;
            this.type = type;
            this.id = id;
            this.direction = direction;
        }

        public MessageBuilder<M> encoder(BiConsumer<M, FriendlyByteBuf> value) {
            encoder = value;
            return this;
        }

        public MessageBuilder<M> decoder(Function<FriendlyByteBuf, M> value) {
            decoder = value;
            return this;
        }

        // The handler runs as work on the receiving side's main thread, and the packet counts as handled.
        public MessageBuilder<M> consumerMainThread(BiConsumer<M, Supplier<NetworkEvent.Context>> value) {
            handler = (message, context) -> {
                context.get().enqueueWork(() -> value.accept(message, context));
                context.get().setPacketHandled(true);
            };
            return this;
        }

        public void add() {
            if (decoder == null || handler == null) {
                throw new IllegalStateException("Message " + type.getName() + " needs a decoder and a consumer");
            }
            channel.add(new Message<>(id, type, direction, encoder, decoder, handler));
        }
    }
}
