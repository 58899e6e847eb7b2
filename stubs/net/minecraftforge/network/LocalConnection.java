// Stand-in for the link between the one local client and the server (no real Forge class): ordered, one at a time.
package net.minecraftforge.network;

import java.util.ArrayDeque;

import net.minecraft.server.level.ServerPlayer;

public final class LocalConnection {
    private static volatile ServerPlayer clientPlayer;
    private static final ArrayDeque<Runnable> PENDING = new ArrayDeque<>();
    private static boolean delivering;

    private LocalConnection() {
    }

    public static void connect(ServerPlayer player) {
        clientPlayer = player;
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
