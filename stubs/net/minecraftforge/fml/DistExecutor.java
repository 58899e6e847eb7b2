// Stand-in for Forge's DistExecutor (not the real class).
package net.minecraftforge.fml;

public class DistExecutor {
    public static class SafeCallable {
    }
    public static class SafeRunnable {
    }
}
