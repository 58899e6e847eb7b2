package com.garmera.hywrecruitmentmanager.mage;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Motion snapshots for rendered preview actors: position, velocity, rotations and grounded state,
 * with the previous snapshot kept as interpolation history.
 */
public final class PreviewActorMotion
{
	private record Pose(Vec3 position, Vec3 velocity, float yaw, float pitch, float head, float body, boolean grounded)
	{
		static Pose read(Entity entity)
		{
			return new Pose(
					entity.m_20182_(),
					entity.m_20184_(),
					entity.m_146908_(),
					entity.m_146909_(),
					entity instanceof LivingEntity living ? living.m_6080_() : entity.m_146908_(),
					entity instanceof LivingEntity living ? living.f_20883_ : entity.m_146908_(),
					entity.m_20096_());
		}
	}

	private Pose previous, current;
	private long receivedNanos;
	/** Time over which a received pose blends from the previous one. */
	private static final double VISUAL_MOVEMENT_NANOS = 50_000_000.0;
	/** Horizontal speed between the last two snapshots, clamped to 1. */
	private float walkingSpeed;

	public void accept(Entity entity)
	{
		Pose next = Pose.read(entity);
		// The first snapshot, or a jump past the distance threshold, resets history to the new
		// pose so it snaps instead of sliding across the gap.
		if (current == null || current.position().m_82557_(next.position()) > 144.0)
			previous = next;
		else
			previous = current;
		current = next;
		receivedNanos = System.nanoTime();
		// The vertical component is zeroed, then the length is scaled by 4. For example, 0.1
		// blocks between snapshots gives 0.4, and 0.25 or more clamps to 1.
		walkingSpeed = (float) Math.min(1.0,
				next.position().m_82546_(previous.position()).m_82542_(1.0, 0.0, 1.0).m_82553_() * 4.0);
		restore(entity);
	}

	/** Writes the latest snapshot and its predecessor back onto the entity. */
	public void restore(Entity entity)
	{
		// Before the first accept there is nothing to write. position and currentPosition also
		// need at least one accept.
		if (current == null) return;
		entity.m_146884_(current.position());
		entity.m_20256_(current.velocity());
		entity.m_6853_(current.grounded());
		// Both sets of previous-position fields get the previous pose, so the renderer
		// interpolates from previous to current.
		entity.f_19854_ = previous.position().f_82479_;
		entity.f_19855_ = previous.position().f_82480_;
		entity.f_19856_ = previous.position().f_82481_;
		entity.f_19790_ = previous.position().f_82479_;
		entity.f_19791_ = previous.position().f_82480_;
		entity.f_19792_ = previous.position().f_82481_;
		entity.m_146922_(current.yaw());
		entity.m_146926_(current.pitch());
		entity.f_19859_ = previous.yaw();
		entity.f_19860_ = previous.pitch();

		if (entity instanceof LivingEntity living)
		{
			living.m_5616_(current.head());
			living.m_5618_(current.body());
			living.f_20886_ = previous.head();
			living.f_20884_ = previous.body();
		}
	}

	/** Interpolation progress for the current frame. */
	public float renderFraction()
	{
		return fraction(System.nanoTime(), receivedNanos);
	}

	/** Linear 0..1 progress since the last pose arrived. */
	public static float fraction(long now, long received)
	{
		// For example, 25 ms after receipt gives 0.5. Clamping keeps the value at 0 if the clock
		// reads earlier than receipt, and at 1 after 50 ms.
		return (float) Math.max(0.0, Math.min(1.0, (now - received) / VISUAL_MOVEMENT_NANOS));
	}

	/** Drives the limb animation from the last observed horizontal speed; passengers are skipped. */
	public void animate(Entity entity)
	{
		// Entities that are not alive get speed 0, so their limbs stop.
		if (!(entity instanceof LivingEntity living) || entity.m_20159_()) return;
		living.f_267362_.m_267771_(entity.m_6084_() ? walkingSpeed : 0.0F);
	}

	/** Presentation-only interpolation between the previous and the latest pose. */
	public Vec3 position(float fraction)
	{
		return previous.position().m_165921_(current.position(), Math.max(0.0F, Math.min(1.0F, fraction)));
	}

	/** Latest snapshot position. */
	public Vec3 currentPosition()
	{
		return current.position();
	}
}
