// Stand-in for the Hundred Years War mod's MultiSeatVehicle (not the real class): a vehicle with typed seats.
package ydmsama.hundred_years_war.main.entity.utils;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public interface MultiSeatVehicle {
    enum SeatType {
        OPERATOR,
        RANGED,
        PASSENGER
    }

    class Seat {
        private final SeatType type;
        private final Vec3 position;
        private Entity occupant;

        /** position: the seat's offset from the vehicle's origin. */
        public Seat(SeatType type, Vec3 position) {
            this.type = type;
            this.position = position;
        }

        public SeatType getType() {
            return type;
        }

        public Vec3 getPosition() {
            return position;
        }

        public Entity getOccupant() {
            return occupant;
        }

        public void setOccupant(Entity occupant) {
            this.occupant = occupant;
        }

        public boolean isOccupied() {
            return occupant != null;
        }
    }

    List<Seat> getSeats();

    default Optional<Seat> getSeatForEntity(Entity entity) {
        return getSeats().stream().filter(seat -> seat.getOccupant() == entity).findFirst();
    }

    default Optional<Seat> assignSeat(Entity entity) {
        Optional<Seat> current = getSeatForEntity(entity);
        if (current.isPresent()) {
            return current;
        }
        Optional<Seat> free = getSeats().stream().filter(seat -> !seat.isOccupied()).findFirst();
        free.ifPresent(seat -> seat.setOccupant(entity));
        return free;
    }

    default void releaseSeat(Entity entity) {
        getSeatForEntity(entity).ifPresent(seat -> seat.setOccupant(null));
    }

    default boolean canEntityMount(Entity entity) {
        return getSeatForEntity(entity).isPresent() || getSeats().stream().anyMatch(seat -> !seat.isOccupied());
    }

    default int getPassengerCount() {
        return (int) getSeats().stream().filter(Seat::isOccupied).count();
    }

    default int getMaxPassengers() {
        return getSeats().size();
    }

    default boolean shouldDisablePassengerAi(Entity passenger, Seat seat) {
        return seat.getType() != SeatType.RANGED;
    }
}
