// Stand-in for Forge's DistExecutor (not the real class): runs code only on the physical side FMLLoader reports.
package net.minecraftforge.fml;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.loading.FMLLoader;

public final class DistExecutor {
    public interface SafeRunnable extends Runnable, Serializable {
    }

    public interface SafeCallable<T> extends Callable<T>, Serializable {
    }

    private DistExecutor() {
    }

    public static void safeRunWhenOn(Dist dist, Supplier<SafeRunnable> toRun) {
        unsafeRunWhenOn(dist, toRun::get);
    }

    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == FMLLoader.getDist()) {
            toRun.get().run();
        }
    }

    public static <T> T safeCallWhenOn(Dist dist, Supplier<SafeCallable<T>> toRun) {
        return unsafeCallWhenOn(dist, toRun::get);
    }

    public static <T> T unsafeCallWhenOn(Dist dist, Supplier<Callable<T>> toRun) {
        if (dist != FMLLoader.getDist()) {
            return null;
        }
        try {
            return toRun.get().call();
        } catch (RuntimeException failed) {
            // A RuntimeException passes through unchanged here, whereas Forge's unsafeCallWhenOn
            // wraps every exception from call() in a new RuntimeException.
            throw failed;
        } catch (Exception failed) {
            throw new RuntimeException(failed);
        }
    }
}
