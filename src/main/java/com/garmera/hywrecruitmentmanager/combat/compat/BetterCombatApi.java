package com.garmera.hywrecruitmentmanager.combat.compat;

import com.garmera.hywrecruitmentmanager.editor.data.BetterCombatPresetSpec;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

/**
 * Reflective view of the optional Better Combat mod. Without it every weapon lookup answers null and every config
 * value its fallback; with it, a weapon's attributes (or the unit's preset profile) are read as plain records whose
 * attacks are those whose Better Combat conditions hold for the mob.
 */
public final class BetterCombatApi {
    private static Method attributes;

    private BetterCombatApi() {
    }

    public record Weapon(List<Attack> attacks, boolean twoHanded, double range) {}

    public record Attack(String animation, double upswing, double multiplier, double angle, Sound sound) {}

    public record Sound(String id, float volume, float pitch, float randomness) {}

    public static boolean loaded() {
        return ModList.get() != null && ModList.get().isLoaded("bettercombat");
    }

    /** A value of Better Combat's server config, or the fallback. */
    public static double config(String key, double fallback) {
        if (!loaded()) return fallback;
        try {
            Object config = Class.forName("net.bettercombat.BetterCombat").getField("config").get(null);
            return config.getClass().getField(key).get(config) instanceof Number value ? value.doubleValue() : fallback;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return fallback;
        }
    }

    public static double upswingMultiplier() {
        return config("upswing_multiplier", 1.0);
    }

    public static boolean usableProfile(Object profile) {
        try {
            return profile != null && loaded() && ((Number) call(profile, "attackRange")).doubleValue() > 0.0
                    && ((Object[]) call(profile, "attacks")).length > 0;
        } catch (ReflectiveOperationException | RuntimeException invalid) {
            return false;
        }
    }

    public static Weapon profileMetadata(Mob mob, Object profile) {
        return convert(profile, mob, false, false);
    }

    /** The main-hand weapon as the mob fights with it: its Full-profile preset, else the item's attributes. */
    public static Weapon metadata(Mob mob, ItemStack stack) {
        return BetterCombatPresets.full(mob) ? profileMetadata(mob, BetterCombatPresets.selected(mob))
                : nativeMetadata(mob, stack);
    }

    public static Weapon nativeMetadata(Mob mob, ItemStack stack) {
        return convert(raw(stack), mob, false, false);
    }

    /** The attacks available to one hand, with dual wielding taken into account. */
    public static Weapon weapon(Mob mob, ItemStack stack, boolean offHand, boolean dual) {
        return convert(!offHand && BetterCombatPresets.full(mob) ? BetterCombatPresets.selected(mob) : raw(stack),
                mob, offHand, dual);
    }

    /** The raw Better Combat attributes shown for a hand: the selected preset in the main hand, else the item's. */
    public static Object visualAttributes(Mob mob, ItemStack stack, boolean offHand) {
        Object preset = offHand ? null : BetterCombatPresets.selected(mob);
        return preset != null ? preset : raw(stack);
    }

    public static Weapon visualWeapon(Mob mob) {
        return convert(visualAttributes(mob, mob.m_21205_(), false), mob, false, false);
    }

    public static Weapon visualMetadata(Mob mob) {
        return visualWeapon(mob);
    }

    /** The swing shown for an attack: a main-hand attack takes its animation from an animation-only preset. */
    public static Attack visualAttack(Mob mob, Attack attack, int combo, boolean offHand, boolean dual) {
        if (offHand || BetterCombatPresets.spec(mob).mode() != BetterCombatPresetSpec.Mode.VISUAL_ONLY) return attack;
        Weapon preset = convert(BetterCombatPresets.selected(mob), mob, false, dual);
        return preset == null ? attack
                : preset.attacks().get(Math.floorMod(dual ? combo / 2 : combo, preset.attacks().size()));
    }

    /**
     * Whether the attack, swung from the origin along the pitch and across its angle about the yaw, reaches the box
     * within the range.
     */
    public static boolean intersects(Attack attack, double range, Vec3 origin, float pitch, float yaw, AABB box) {
        Vec3 centre = box.m_82399_().m_82546_(origin);
        float half = attack.angle() > 0.0 && attack.angle() < 360.0 ? (float) attack.angle() * 0.5F : 180.0F;
        float swing = Mth.m_14094_((float) Math.toDegrees(Math.atan2(-centre.f_82479_, centre.f_82481_)), yaw, half);
        Vec3 end = origin.m_82549_(Vec3.m_82498_(pitch, swing).m_82490_(range));
        return box.m_82390_(origin) || box.m_82371_(origin, end).isPresent();
    }

    private static Object raw(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !loaded()) return null;
        try {
            if (attributes == null) attributes = Class.forName("net.bettercombat.logic.WeaponRegistry")
                    .getMethod("getAttributes", ItemStack.class);
            return attributes.invoke(null, stack);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            return null;
        }
    }

    private static Weapon convert(Object weapon, Mob mob, boolean offHand, boolean dual) {
        if (weapon == null || !loaded()) return null;
        try {
            List<Attack> attacks = new ArrayList<>();
            for (Object attack : (Object[]) call(weapon, "attacks")) {
                if (attack == null || call(attack, "animation") == null || !holds(attack, mob, offHand, dual))
                    continue;
                Object swing = call(attack, "swingSound");
                Sound sound = swing == null || call(swing, "id") == null ? null : new Sound((String) call(swing, "id"),
                        (Float) call(swing, "volume"), (Float) call(swing, "pitch"), (Float) call(swing, "randomness"));
                attacks.add(new Attack((String) call(attack, "animation"), (Double) call(attack, "upswing"),
                        (Double) call(attack, "damageMultiplier"), (Double) call(attack, "angle"), sound));
            }
            return attacks.isEmpty() ? null : new Weapon(List.copyOf(attacks), (Boolean) call(weapon, "isTwoHanded"),
                    (Double) call(weapon, "attackRange"));
        } catch (ReflectiveOperationException | RuntimeException invalid) {
            return null;
        }
    }

    /** Better Combat's attack conditions, all of which must hold. */
    private static boolean holds(Object attack, Mob mob, boolean offHand, boolean dual)
            throws ReflectiveOperationException {
        Object[] conditions = (Object[]) call(attack, "conditions");
        if (conditions == null) return true;
        ItemStack main = mob.m_21205_(), off = mob.m_21206_();
        for (Object condition : conditions) {
            boolean holds = switch (String.valueOf(condition)) {
                case "NOT_DUAL_WIELDING" -> !dual;
                case "DUAL_WIELDING_ANY" -> dual;
                case "DUAL_WIELDING_SAME" -> dual && main.m_41720_() == off.m_41720_();
                case "DUAL_WIELDING_SAME_CATEGORY" -> dual && raw(main) != null && raw(off) != null
                        && Objects.equals(call(raw(main), "category"), call(raw(off), "category"));
                case "NO_OFFHAND_ITEM" -> off.m_41619_();
                case "OFF_HAND_SHIELD" -> ManagedShields.shield(off);
                case "MAIN_HAND_ONLY" -> !offHand;
                case "OFF_HAND_ONLY" -> offHand;
                case "MOUNTED" -> mob.m_20159_();
                default -> false;
            };
            if (!holds) return false;
        }
        return true;
    }

    private static Object call(Object target, String method) throws ReflectiveOperationException {
        return target.getClass().getMethod(method).invoke(target);
    }
}
