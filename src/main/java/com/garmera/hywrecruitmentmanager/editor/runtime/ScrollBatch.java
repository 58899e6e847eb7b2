/*
 * Repeats a single item use up to a per-player batch count stored in persistent data. The first
 * result is returned, and a thread-local flag is raised for the duration so code inside the
 * single-use supplier can tell it is running as part of a batch.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;

public final class ScrollBatch {
  public static final String KEY = "hyw_recruitment_manager:scroll_count";
  private static final ThreadLocal<Boolean> EXPANDING = ThreadLocal.withInitial(() -> false);
  private ScrollBatch() {}

  public static int count(ServerPlayer player) {
    // Stored values are clamped, so 0 or a negative value gives 1 and 300 gives 256.
    return Math.max(1, Math.min(256, player.getPersistentData().m_128451_(KEY)));
  }

  public static void set(ServerPlayer player, int count) {
    if (count < 1 || count > 256) throw new IllegalArgumentException("Scroll count must be 1 to 256");
    player.getPersistentData().m_128405_(KEY, count);
  }

  public static boolean expanding() {
    return EXPANDING.get();
  }

  public static InteractionResultHolder<ItemStack> use(ServerPlayer player, ItemStack held,
                                                      Supplier<InteractionResultHolder<ItemStack>> single) {
    int batch = count(player);
    InteractionResultHolder<ItemStack> result = null;
    EXPANDING.set(true);
    try {
      // The loop stops early on the held-stack check or on the first result that fails the
      // m_19077_ test. That failing result is still counted, and it is returned if it was the
      // first.
      for (int i = 0; i < batch && !held.m_41619_(); i++) {
        InteractionResultHolder<ItemStack> current = single.get();
        if (result == null) result = current;
        if (!current.m_19089_().m_19077_()) break;
      }
      return result == null ? InteractionResultHolder.m_19100_(held) : result;
    } finally {
      // Removing the flag in finally keeps an exception from a single use from leaving expanding()
      // true on this thread.
      EXPANDING.remove();
    }
  }
}
