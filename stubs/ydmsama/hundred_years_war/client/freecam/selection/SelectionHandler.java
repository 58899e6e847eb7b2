// Stand-in for the Hundred Years War mod's SelectionHandler (not the real class): the client's RTS selection (box selection, same-type picks) and the order markers of selected units.
package ydmsama.hundred_years_war.client.freecam.selection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.client.freecam.Freecam;
import ydmsama.hundred_years_war.client.utils.ClientRelationHelper;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.utils.RelationSystem;

public class SelectionHandler {
    private static final SelectionHandler INSTANCE = new SelectionHandler();
    private static final double FOV_DEGREES = 70.0D;

    private final List<Entity> selectedEntities = new CopyOnWriteArrayList<>();
    private final List<BlockPos> selectedBlockEntities = new CopyOnWriteArrayList<>();
    private final Map<Entity, CopyOnWriteArraySet<TargetInfo>> combinedTargetMap = new ConcurrentHashMap<>();
    private final Map<Entity, BlockPos> bombardTargetMap = new ConcurrentHashMap<>();
    private final Map<Entity, CopyOnWriteArrayList<BlockPos>> patrolPointsMap = new ConcurrentHashMap<>();
    private List<Entity> snapshot = List.of();
    private boolean selecting;
    private double startX;
    private double startY;
    private double endX;
    private double endY;

    public static SelectionHandler getInstance() {
        return INSTANCE;
    }

    // Selection

    /** The selected entities (the live list). */
    public List<Entity> getSelectedEntities() {
        return selectedEntities;
    }

    public void setSelectedEntities(List<? extends Entity> entities) {
        selectedEntities.clear();
        for (Entity entity : entities) {
            if (entity != null && !selectedEntities.contains(entity)) {
                selectedEntities.add(entity);
            }
        }
    }

    public List<BlockPos> getSelectedBlockEntities() {
        return selectedBlockEntities;
    }

    public boolean isSelecting() {
        return selecting;
    }

    /** Whether the local player commands this entity: owned by them or handed over to them. */
    public boolean hasControl(Entity entity) {
        Minecraft mc = Minecraft.m_91087_();
        if (entity == null || !entity.m_6084_() || mc.f_91074_ == null) {
            return false;
        }
        if (entity instanceof BaseCombatEntity unit && mc.f_91074_.m_20148_().equals(unit.m_21805_())) {
            return true;
        }
        return ClientRelationHelper.getInstance().getRelationWithPlayer(entity) == RelationSystem.RelationType.CONTROL;
    }

    public void startSelection(double x, double y) {
        selecting = true;
        startX = x;
        startY = y;
        endX = x;
        endY = y;
    }

    public void updateSelection(double x, double y) {
        endX = x;
        endY = y;
        updateSelectedEntities();
    }

    /** Selects the controllable entities inside the dragged box. */
    public void updateSelectedEntities() {
        Minecraft mc = Minecraft.m_91087_();
        if (!selecting || mc.f_91073_ == null) {
            return;
        }
        List<Entity> inside = new ArrayList<>();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (hasControl(entity) && isEntityInSelectionBox(entity, mc)) {
                inside.add(entity);
            }
        }
        setSelectedEntities(inside);
    }

    public void endSelection() {
        updateSelectedEntities();
        selecting = false;
    }

    public int selectAllControllableEntities() {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return 0;
        }
        List<Entity> all = new ArrayList<>();
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (hasControl(entity)) {
                all.add(entity);
            }
        }
        setSelectedEntities(all);
        return all.size();
    }

    /** Controllable entities of the reference's type, on screen only when asked. */
    public List<Entity> collectEntitiesOfSameType(Entity reference, boolean requireOnScreen) {
        Minecraft mc = Minecraft.m_91087_();
        List<Entity> result = new ArrayList<>();
        if (reference == null || mc.f_91073_ == null) {
            return result;
        }
        double savedStartX = startX;
        double savedStartY = startY;
        double savedEndX = endX;
        double savedEndY = endY;
        try {
            startX = 0.0D;
            startY = 0.0D;
            endX = mc.m_91268_().m_85443_();
            endY = mc.m_91268_().m_85444_();
            for (Entity entity : mc.f_91073_.m_104735_()) {
                if (entity.m_6095_() == reference.m_6095_() && hasControl(entity)
                        && (!requireOnScreen || isEntityInSelectionBox(entity, mc))) {
                    result.add(entity);
                }
            }
        } finally {
            startX = savedStartX;
            startY = savedStartY;
            endX = savedEndX;
            endY = savedEndY;
        }
        return result;
    }

    public void selectAllEntitiesOfSameType(Entity reference, boolean requireOnScreen) {
        setSelectedEntities(collectEntitiesOfSameType(reference, requireOnScreen));
    }

    /** The given units plus every loaded unit sharing a formation group with one of them. */
    public List<Entity> collectSelectionExpandedByFormation(Collection<? extends Entity> selected) {
        List<Entity> result = new ArrayList<>(selected);
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            return result;
        }
        Set<UUID> groups = ConcurrentHashMap.newKeySet();
        for (Entity entity : selected) {
            if (entity instanceof BaseCombatEntity unit && unit.getFormationGroupId() != null) {
                groups.add(unit.getFormationGroupId());
            }
        }
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (entity instanceof BaseCombatEntity unit && unit.getFormationGroupId() != null
                    && groups.contains(unit.getFormationGroupId()) && !result.contains(entity)) {
                result.add(entity);
            }
        }
        return result;
    }

    public void saveSelectionSnapshot() {
        snapshot = List.copyOf(selectedEntities);
    }

    public void restoreSelectionSnapshot() {
        setSelectedEntities(snapshot.stream().filter(Entity::m_6084_).toList());
    }

    /** Projects the entity's centre through the camera (70 degree view) and tests it against the dragged box. */
    private boolean isEntityInSelectionBox(Entity entity, Minecraft mc) {
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 delta = entity.m_20191_().m_82399_().m_82546_(camera.m_90583_());
        double yaw = Math.toRadians(camera.m_90590_());
        double pitch = Math.toRadians(camera.m_90589_());
        Vec3 forward = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
        Vec3 right = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
        Vec3 up = new Vec3(-right.f_82481_ * forward.f_82480_,
                right.f_82481_ * forward.f_82479_ - right.f_82479_ * forward.f_82481_, right.f_82479_ * forward.f_82480_);
        double depth = delta.m_82526_(forward);
        if (depth <= 0.05D) {
            return false;
        }
        double width = mc.m_91268_().m_85443_();
        double height = mc.m_91268_().m_85444_();
        double scale = Math.tan(Math.toRadians(FOV_DEGREES) / 2.0D) * depth;
        double screenX = (delta.m_82526_(right) / (scale * width / height) + 1.0D) / 2.0D * width;
        double screenY = (1.0D - delta.m_82526_(up) / scale) / 2.0D * height;
        return screenX >= Math.min(startX, endX) && screenX <= Math.max(startX, endX)
                && screenY >= Math.min(startY, endY) && screenY <= Math.max(startY, endY);
    }

    /** A solid block between the two points; leaves do not count. */
    private boolean isBlockedBySolidExceptFoliage(Minecraft mc, Vec3 from, Vec3 to, Entity ignored) {
        if (mc.f_91073_ == null) {
            return false;
        }
        BlockHitResult hit = mc.f_91073_.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, ignored == null ? Freecam.getFreeCamera() : ignored));
        return hit.m_6662_() != HitResult.Type.MISS
                && !mc.f_91073_.m_8055_(hit.m_82425_()).m_204336_(BlockTags.f_13035_);
    }

    // Order markers of units

    public Map<Entity, CopyOnWriteArraySet<TargetInfo>> getCombinedTargetMap() {
        return combinedTargetMap;
    }

    public Map<Entity, BlockPos> getBombardTargetMap() {
        return bombardTargetMap;
    }

    public BlockPos getBombardTarget(Entity entity) {
        return bombardTargetMap.get(entity);
    }

    public Map<Entity, CopyOnWriteArrayList<BlockPos>> getPatrolPointsMap() {
        return patrolPointsMap;
    }

    private void add(Entity entity, TargetInfo target) {
        combinedTargetMap.computeIfAbsent(entity, ignored -> new CopyOnWriteArraySet<>()).add(target);
    }

    private void remove(Entity entity, String... types) {
        CopyOnWriteArraySet<TargetInfo> targets = combinedTargetMap.get(entity);
        if (targets != null) {
            targets.removeIf(target -> List.of(types).contains(target.getType()));
        }
    }

    public void updateTargetPos(Entity entity, BlockPos pos) {
        add(entity, new TargetInfo("target", pos, null));
    }

    public void updateFormTargetPos(Entity entity, BlockPos pos) {
        add(entity, new TargetInfo("formTarget", pos, null));
    }

    public void updateAttackTargetPos(Entity entity, BlockPos pos) {
        add(entity, new TargetInfo("attackTarget", pos, null));
    }

    public void updateFormAttackTargetPos(Entity entity, BlockPos pos) {
        add(entity, new TargetInfo("formAttackTarget", pos, null));
    }

    public void updateTarget(Entity entity, Entity target) {
        add(entity, new TargetInfo("entityTarget", null, target));
    }

    public void updateFollowTarget(Entity entity, Entity target) {
        remove(entity, "followTarget");
        add(entity, new TargetInfo("followTarget", null, target));
    }

    public void updatePatrolPoint(Entity entity, BlockPos pos) {
        patrolPointsMap.computeIfAbsent(entity, ignored -> new CopyOnWriteArrayList<>()).add(pos);
    }

    public void clearAllTargetPos(Entity entity) {
        remove(entity, "target", "formTarget");
    }

    public void clearAllAttackTargetPos(Entity entity) {
        remove(entity, "attackTarget", "formAttackTarget");
    }

    public void clearAllTargets(Entity entity) {
        remove(entity, "entityTarget");
    }

    public void clearAllFollowTargets(Entity entity) {
        remove(entity, "followTarget");
    }

    public void clearAllPatrolPoints(Entity entity) {
        patrolPointsMap.remove(entity);
    }

    /** Drops the follow markers that point at the given entity. */
    public void clearFollowTargetsOf(UUID followed) {
        for (CopyOnWriteArraySet<TargetInfo> targets : combinedTargetMap.values()) {
            targets.removeIf(target -> "followTarget".equals(target.getType()) && target.getHywTarget() != null
                    && target.getHywTarget().m_20148_().equals(followed));
        }
    }

    /** Drops the patrol points of the selected units. */
    public static void clearPatrolPoints() {
        for (Entity entity : INSTANCE.selectedEntities) {
            INSTANCE.patrolPointsMap.remove(entity);
        }
    }

    /** Drops every order marker. */
    public static void ClearAllRendering() {
        INSTANCE.combinedTargetMap.clear();
        INSTANCE.bombardTargetMap.clear();
        INSTANCE.patrolPointsMap.clear();
    }
}
