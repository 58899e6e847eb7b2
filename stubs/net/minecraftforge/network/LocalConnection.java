// Stand-in for the link between the one local client and the server (no real Forge class): ordered, one at a time.
package net.minecraftforge.network;

import java.util.ArrayDeque;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;

public final class LocalConnection {
    private static volatile ServerPlayer clientPlayer;
    private static volatile ClientGamePacketListener clientListener;
    private static final ArrayDeque<Runnable> PENDING = new ArrayDeque<>();
    private static boolean delivering;

    private LocalConnection() {
    }

    public static void connect(ServerPlayer player) {
        clientPlayer = player;
    }

    // The client's end of the game connection, which vanilla packets for the client player reach.
    public static void attachClient(ClientGamePacketListener listener) {
        clientListener = listener;
    }

    // Hands a packet sent to player to the client's listener when player is this process's client.
    @SuppressWarnings("unchecked")
    public static void sendToClient(ServerPlayer player, Packet<?> packet) {
        ClientGamePacketListener listener = clientListener;
        if (listener != null && player != null && player == clientPlayer) {
            deliver(() -> ((Packet<ClientGamePacketListener>) packet).m_5797_(listener));
        }
    }

    public static void disconnect() {
        clientPlayer = null;
    }

    // The server player whose client is this process's client, or null when none is connected.
    public static ServerPlayer clientPlayer() {
        return clientPlayer;
    }

    // A message sent while another is being handled is delivered after it, as a real connection would.
    public static void deliver(Runnable delivery) {
        synchronized (PENDING) {
            PENDING.add(delivery);
            if (delivering) {
                return;
            }
            delivering = true;
        }
        while (true) {
            Runnable next;
            synchronized (PENDING) {
                next = PENDING.poll();
                if (next == null) {
                    delivering = false;
                    return;
                }
            }
            try {
                next.run();
            } catch (RuntimeException | Error failure) {
                synchronized (PENDING) {
                    PENDING.clear();
                    delivering = false;
                }
                throw failure;
            }
        }
    }
}
