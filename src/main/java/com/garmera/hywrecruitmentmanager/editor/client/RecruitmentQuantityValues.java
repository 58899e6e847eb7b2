/*
 * Limits a requested cart quantity for one entry of the recruitment screen to the largest value
 * that still passes the checks. The checks are the cart totals and, optionally, the screen's
 * affordability test. It reaches the screen's private members by reflection. apply() decreases at
 * once but binary-searches any increase. Each candidate is written into the cart, checked with
 * totalsFit, and optionally checked with canIncreaseQuantity. Reflection errors are rethrown as
 * IllegalStateException.
 */
package com.garmera.hywrecruitmentmanager.editor.client;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import ydmsama.hundred_years_war.main.recruitment.RecruitmentMaterialHelper;
import ydmsama.hundred_years_war.main.recruitment.data.RecruitmentConfig;

public final class RecruitmentQuantityValues {
    private RecruitmentQuantityValues() {}

    /**
     * Only methods declared on the target's own class are searched, and the first with a matching
     * name and argument count is used. When none matches, orElseThrow's NoSuchElementException
     * escapes unwrapped.
     */
    public static Object invoke(Object target, String name, Object... args) {
        try {
            Method method = Arrays.stream(target.getClass().getDeclaredMethods())
                    .filter(m -> m.getName().equals(name) && m.getParameterCount() == args.length).findFirst().orElseThrow();
            method.setAccessible(true); return method.invoke(target, args);
        } catch (ReflectiveOperationException incompatible) {
            throw new IllegalStateException("HYW recruitment quantity contract changed", incompatible);
        }
    }

    public static Object field(Object target, String name) {
        try { var field = target.getClass().getDeclaredField(name); field.setAccessible(true); return field.get(target); }
        catch (ReflectiveOperationException incompatible) {
            throw new IllegalStateException("HYW recruitment quantity contract changed", incompatible);
        }
    }

    public static void apply(Object screen, Map<Object, Integer> cart, Object key, int requested, boolean enforceAffordability) {
        // A decrease or unchanged value is written without any check, and 0 removes the key.
        int previous = cart.getOrDefault(key, 0); if (requested <= previous) { put(cart, key, requested); return; }
        Object entry = invoke(screen, "findEntry", key); if (entry == null) return;
        int low = previous, high = requested;
        while (low < high) {
            // Rounding the midpoint up makes low=candidate always move forward, and the long sum
            // avoids int overflow. Example: previous 2, requested 10, gives candidate 6. Valid
            // sets low=6, otherwise high=5.
            int candidate = (int)(low + ((long)high - low + 1L) / 2L); put(cart, key, candidate);
            boolean valid = totalsFit(screen, cart);
            // With the cart set one below the candidate, canIncreaseQuantity tells whether
            // reaching the candidate is affordable.
            if (valid && enforceAffordability) { put(cart, key, candidate - 1); valid = (Boolean)invoke(screen, "canIncreaseQuantity", entry); }
            if (valid) low = candidate; else high = candidate - 1;
        }
        // If no increase passes, low is still previous and the cart goes back to its starting
        // value.
        put(cart, key, low);
    }

    private static void put(Map<Object, Integer> cart, Object key, int value) { if (value == 0) cart.remove(key); else cart.put(key, value); }

    private static boolean totalsFit(Object screen, Map<Object, Integer> cart) {
        // Seconds are turned into ticks at 20 per second on top of 6000. An ArithmeticException
        // from the exact operations makes the cart not fit.
        long experience = 0, count = 0, ticks = 6_000;
        Map<String, Long> items = new HashMap<>();
        try {
            for (var value : cart.entrySet()) {
                Object entry = invoke(screen, "findEntry", value.getKey()); if (entry == null) continue;
                var level = (RecruitmentConfig.ArmyLevelConfig)invoke(entry, "levelConfig");
                long quantity = value.getValue(); count += quantity;
                experience += Math.max(0, level.getExpCost()) * quantity;
                ticks = Math.addExact(ticks, Math.multiplyExact(Math.max(0, level.getTimeCostSeconds()) * 20L, quantity));
                // Unit count and experience must each stay within int range.
                if (count > Integer.MAX_VALUE || experience > Integer.MAX_VALUE) return false;
                if (level.getItemCosts() != null) for (var cost : level.getItemCosts()) {
                    String id = RecruitmentMaterialHelper.normalizeCostId(cost.getItemId());
                    // Costs are summed per normalized item id, so two entries that spell the same
                    // item differently count toward one total.
                    long total = items.merge(id, Math.max(0, cost.getCount()) * quantity, Long::sum);
                    if (total > Integer.MAX_VALUE) return false;
                }
            }
            return true;
        } catch (ArithmeticException overflow) { return false; }
    }
}
