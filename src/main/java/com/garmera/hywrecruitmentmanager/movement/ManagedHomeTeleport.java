/*
 * Vetoes teleports that would return a managed mob to its home or spawn anchor while that mob is
 * the current ManagedSpawnContext. reject compares the destination with the home position from
 * m_21534_, when m_21536_ is true, and with values returned by getters found by reflection and
 * cached per class in ANCHORS. A destination within the 2.25 threshold of any anchor is refused,
 * and every other teleport passes.
 */
package com.garmera.hywrecruitmentmanager.movement;

import com.garmera.hywrecruitmentmanager.editor.runtime.NativeTemplateSettings;
import com.garmera.hywrecruitmentmanager.mage.MageCasting;
import com.garmera.hywrecruitmentmanager.unit.ManagedSpawnContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public final class ManagedHomeTeleport {
    /**
     * Per-class immutable list, possibly empty, of public no-argument getters with these names
     * returning BlockPos or Vec3; lookup failures just skip the name.
     */
    private static final ClassValue<List<Method>> ANCHORS = new ClassValue<>() {
        @Override
        protected List<Method> computeValue(Class<?> type) {
            ArrayList<Method> result = new ArrayList<>();
            for (String name : List.of("getSpawnBlockPos", "getSpawnPos", "getSpawnPosition",
                    "getHomePos", "getHomePosition", "getArenaCenter")) {
                try {
                    Method method = type.getMethod(name);
                    if (BlockPos.class.isAssignableFrom(method.getReturnType())
                            || Vec3.class.isAssignableFrom(method.getReturnType())) {
                        result.add(method);
                    }
                } catch (ReflectiveOperationException | LinkageError ignored) {
                }
            }
            return List.copyOf(result);
        }
    };

    private ManagedHomeTeleport() { }

    public static boolean reject(Entity entity, double x, double y, double z) {
        // Teleports made from a spell callback are never vetoed.
        if (entity instanceof Mob caster && MageCasting.spellCallback(caster)) {
            return false;
        }
        // Only a live, added, managed or unit-tagged mob that is the current spawn context, has
        // preventHomeTeleport set and has no living target is considered; every other entity
        // passes.
        if (!(entity instanceof Mob mob) || mob.m_9236_().f_46443_
                || mob.f_19797_ <= 0 || !mob.m_6084_() || !mob.isAddedToWorld()
                || ManagedSpawnContext.current() != mob
                || !mob.getPersistentData().m_128441_("hyw_recruitment_manager:unit")
                        && !NativeTemplateSettings.managed(mob)
                || !NativeTemplateSettings.behavior(mob).preventHomeTeleport()
                || mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            return false;
        }
        // Short hops, where m_20275_ to the destination is under 4.0, are never vetoed.
        if (mob.m_20275_(x, y, z) < 4.0) return false;
        Vec3 destination = new Vec3(x, y, z);
        if (mob.m_21536_() && near(destination, mob.m_21534_())) {
            return true;
        }
        // A getter that throws is ignored and the next one is tried, so one bad getter never
        // blocks the check.
        for (Method method : ANCHORS.get(mob.getClass())) {
            try {
                Object anchor = method.invoke(mob);
                if (anchor instanceof BlockPos pos && near(destination, pos)) return true;
                if (anchor instanceof Vec3 vector
                        && destination.m_82557_(vector) <= 2.25) {
                    return true;
                }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            }
        }
        return false;
    }

    /**
     * Block anchors are converted with m_82539_ and use the same 2.25 threshold (1.5 squared) as
     * the Vec3 check in reject.
     */
    private static boolean near(Vec3 destination, BlockPos anchor) {
        return destination.m_82557_(Vec3.m_82539_(anchor)) <= 2.25;
    }
}
