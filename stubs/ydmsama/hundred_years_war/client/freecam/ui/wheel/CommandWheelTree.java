// Stand-in for the Hundred Years War mod's CommandWheelTree (not the real class): the command wheel's slices and the selection actions behind them.
package ydmsama.hundred_years_war.client.freecam.ui.wheel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.client.freecam.selection.SelectionHandler;
import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;

public class CommandWheelTree {
    private final CommandWheelNode root = new CommandWheelNode("wheel.hundred_years_war.root", "", null)
            .add(new CommandWheelNode("wheel.hundred_years_war.entity_manage", "add_nearby", this::addNearbyToSelection))
            .add(new CommandWheelNode("wheel.hundred_years_war.select_look_nearby", "select_nearby",
                    this::executeSelectLookedEntity))
            .add(new CommandWheelNode("wheel.hundred_years_war.select_same_type", "", this::executeSelectSameTypeEntities))
            .add(new CommandWheelNode("wheel.hundred_years_war.combined_formation", "",
                    this::executeCombinedFormationCreate));

    public CommandWheelNode getRoot() {
        return root;
    }

    private void addNearbyToSelection() {
        if (Minecraft.m_91087_().f_91074_ != null) {
            addNearbyEntities(Minecraft.m_91087_().f_91074_.m_20183_(), 20);
        }
    }

    private List<Entity> controllableNear(Vec3 center, double radius) {
        Minecraft mc = Minecraft.m_91087_();
        List<Entity> result = new ArrayList<>();
        if (mc.f_91073_ == null) {
            return result;
        }
        AABB area = new AABB(center, center).m_82400_(radius);
        for (Entity entity : mc.f_91073_.m_104735_()) {
            if (area.m_82390_(entity.m_20182_()) && SelectionHandler.getInstance().hasControl(entity)) {
                result.add(entity);
            }
        }
        return result;
    }

    private void addToSelection(List<Entity> entities) {
        List<Entity> selected = new ArrayList<>(SelectionHandler.getInstance().getSelectedEntities());
        for (Entity entity : entities) {
            if (!selected.contains(entity)) {
                selected.add(entity);
            }
        }
        SelectionHandler.getInstance().setSelectedEntities(selected);
    }

    public void addNearbyEntities(BlockPos center, int radius) {
        addToSelection(controllableNear(Vec3.m_82528_(center), radius));
    }

    public int selectEntitiesNearPosition(Vec3 center, int radius) {
        addToSelection(controllableNear(center, radius));
        return SelectionHandler.getInstance().getSelectedEntities().size();
    }

    /** "select_entity" when a controllable HYW unit is aimed at, else "select_nearby". */
    public String determineLookNearbySelectionState() {
        return lookedUnit() != null ? "select_entity" : "select_nearby";
    }

    private Entity lookedUnit() {
        HitResult hit = CommandWheelHandler.getInstance().getLastHitResult();
        if (hit == null) {
            hit = CommandWheelHandler.getInstance().performWheelRayTrace();
        }
        return hit instanceof EntityHitResult entityHit && entityHit.m_82443_() instanceof BaseCombatEntity unit
                && SelectionHandler.getInstance().hasControl(unit) ? unit : null;
    }

    public void executeSelectLookedEntity() {
        Entity unit = lookedUnit();
        if (unit != null) {
            addToSelection(List.of(unit));
        } else {
            HitResult hit = CommandWheelHandler.getInstance().getLastHitResult();
            if (hit != null) {
                selectEntitiesNearPosition(hit.m_82450_(), 5);
            }
        }
        CommandWheelHandler.getInstance().closeCommandWheel();
    }

    public void executeSelectSameTypeEntities() {
        Entity unit = lookedUnit();
        if (unit != null) {
            SelectionHandler.getInstance().selectAllEntitiesOfSameType(unit, false);
        }
        CommandWheelHandler.getInstance().closeCommandWheel();
    }

    /** The entities a slice would select, to highlight them before the choice. */
    public List<Entity> getSelectionPreviewEntities(CommandWheelNode node) {
        if (node == null) {
            return List.of();
        }
        return switch (node.getTitleKey()) {
            case "wheel.hundred_years_war.select_same_type" -> lookedUnit() == null ? List.of()
                    : SelectionHandler.getInstance().collectEntitiesOfSameType(lookedUnit(), false);
            case "wheel.hundred_years_war.select_look_nearby" -> lookedUnit() == null ? List.of() : List.of(lookedUnit());
            default -> List.of();
        };
    }

    public boolean hasFacingSupport() {
        return !SelectionHandler.getInstance().getSelectedEntities().isEmpty();
    }

    public void executeCombinedFormationCreate() {
        CommandWheelHandler.getInstance().selectFormation("combined");
        CommandWheelHandler.getInstance().closeCommandWheel();
    }

    public void executeCombinedFormationDissolve() {
        CommandWheelHandler.getInstance().dissolveSelectedFormations();
        CommandWheelHandler.getInstance().closeCommandWheel();
    }
}
