// Stand-in for the Hundred Years War mod's EngineerOperatedSiegeEntity (not the real class): a siege engine worked by one engineer in its operator seat.
package ydmsama.hundred_years_war.main.entity.entities.siege;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import ydmsama.hundred_years_war.main.entity.entities.BaseCombatEntity;
import ydmsama.hundred_years_war.main.entity.entities.tags.SiegeUnit;
import ydmsama.hundred_years_war.main.entity.utils.MultiSeatVehicle;
import ydmsama.hundred_years_war.main.entity.utils.SiegeEngineer;

public class EngineerOperatedSiegeEntity extends BaseCombatEntity
        implements MultiSeatVehicle, CrewOperatedSiegeWeapon, SiegeMode, SiegeUnit {
    private static final EntityDataAccessor<Boolean> ENGINEER_IN_MELEE_MODE =
            SynchedEntityData.m_135353_(EngineerOperatedSiegeEntity.class, EntityDataSerializers.f_135035_);

    private final Seat operatorSeat = new Seat(SeatType.OPERATOR, new Vec3(0.0D, 0.0D, -1.5D));
    private final Map<Entity, Seat> entitySeatMap = new HashMap<>();
    private boolean lastOperationalState;
    private boolean siegeModeEnabled;

    public EngineerOperatedSiegeEntity(EntityType<? extends EngineerOperatedSiegeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        m_20088_().m_135372_(ENGINEER_IN_MELEE_MODE, false);
    }

    @Override
    public List<Seat> getSeats() {
        return List.of(operatorSeat);
    }

    @Override
    public Optional<Seat> getSeatForEntity(Entity entity) {
        return Optional.ofNullable(entitySeatMap.get(entity));
    }

    /** Only an engineer may take the operator seat. */
    @Override
    public Optional<Seat> assignSeat(Entity passenger) {
        if (!canEntityMount(passenger)) {
            return Optional.empty();
        }
        operatorSeat.setOccupant(passenger);
        entitySeatMap.put(passenger, operatorSeat);
        return Optional.of(operatorSeat);
    }

    @Override
    public void releaseSeat(Entity passenger) {
        Seat seat = entitySeatMap.remove(passenger);
        if (seat != null) {
            seat.setOccupant(null);
        }
    }

    @Override
    public boolean canEntityMount(Entity passenger) {
        return passenger instanceof SiegeEngineer
                && (!operatorSeat.isOccupied() || operatorSeat.getOccupant() == passenger);
    }

    @Override
    public boolean hasOperationalCrew() {
        return operatorSeat.isOccupied();
    }

    /** Keeps the synced melee flag and the last known crew state in step with the operator seat. */
    protected void syncOperationalState() {
        lastOperationalState = hasOperationalCrew();
        m_20088_().m_135381_(ENGINEER_IN_MELEE_MODE, !lastOperationalState);
    }

    public boolean isEngineerInMeleeMode() {
        return m_20088_().m_135370_(ENGINEER_IN_MELEE_MODE);
    }

    protected boolean shouldAlignEngineerBodyToVehicle(Entity passenger) {
        return passenger == operatorSeat.getOccupant();
    }

    @Override
    public boolean isSiegeModeEnabled() {
        return siegeModeEnabled;
    }

    @Override
    public void setSiegeModeEnabled(boolean enabled) {
        this.siegeModeEnabled = enabled;
    }

    @Override
    public boolean isNeutralUncrewedSiegeWeapon() {
        return m_21805_() == null && m_20197_().isEmpty();
    }

    public double getMaxUnloadDistance() {
        return 4.0D;
    }

    public double getUnloadHeightRange() {
        return 2.0D;
    }
}
