/*
 * Uses reflection to copy state that some entity classes expose only through public methods into
 * and out of a CompoundTag. That state is the current animation with its tick, the owner as an
 * entity id, and raw spawn-data bytes. Each snapshot method writes keys that the matching accept
 * method reads back. Method lookups are cached per entity class in ClassValues, where an empty
 * Optional means the class is skipped. Reflective failures are swallowed, so a failing step just
 * ends that method's work.
 */
package com.garmera.hywrecruitmentmanager.mage;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;

/** Best-effort NBT round trip for reflectively discovered animation, owner and spawn data. */
public final class PreviewAnimationState
{
	private PreviewAnimationState() {}

	/**
	 * Holds the five public animation accessors and the idle value to fall back on; idle may be
	 * null when no matching constant exists.
	 */
	private record Contract(Method get, Method set, Method list, Method tick, Method setTick,
							Object idle) {}

	private static final ClassValue<Optional<Contract>> CONTRACTS = new ClassValue<>()
	{
		@Override protected Optional<Contract> computeValue(Class<?> type)
		{
			try
			{
				Method get = type.getMethod("getAnimation");
				Class<?> animation = get.getReturnType();
				Method list = type.getMethod("getAnimations");
				// getAnimations must return an array of exactly getAnimation's return type,
				// because the value carried in the tag is a position in that array.
				if (!list.getReturnType().isArray() || list.getReturnType().getComponentType() != animation)
					return Optional.empty();
				Object idle = null;
				// The idle value is the first public static NONE or NO_ANIMATION constant found on
				// the animation type, otherwise a NO_ANIMATION field on the entity class itself.
				for (String name : new String[]{"NONE", "NO_ANIMATION"})
				{
					try { idle = animation.getField(name).get(null); break; }
					catch (ReflectiveOperationException ignored) {}
				}
				if (idle == null)
				{
					try { idle = type.getField("NO_ANIMATION").get(null); }
					catch (ReflectiveOperationException ignored) {}
				}
				// setAnimation is looked up with the animation type as its parameter; if it or
				// either tick method is absent, the whole contract is empty.
				return Optional.of(new Contract(get, type.getMethod("setAnimation", animation), list,
						type.getMethod("getAnimationTick"), type.getMethod("setAnimationTick", int.class),
						idle));
			}
			catch (ReflectiveOperationException | LinkageError unsupported)
			{
				return Optional.empty();
			}
		}
	};

	public static void snapshot(Entity entity, CompoundTag tag)
	{
		Contract contract = CONTRACTS.get(entity.getClass()).orElse(null);
		if (contract == null) return;
		try
		{
			Object current = contract.get.invoke(entity);
			Object[] animations = (Object[]) contract.list.invoke(entity);
			// The current animation is matched by identity; if it is not in the array the index
			// stays -1, which the receiving side turns into the idle value.
			int index = -1;
			for (int i = 0; i < animations.length; i++)
				if (animations[i] == current) { index = i; break; }
			tag.m_128405_("PreviewAnimationIndex", index);
			tag.m_128405_("PreviewAnimationTick", ((Number) contract.tick.invoke(entity)).intValue());
		}
		catch (ReflectiveOperationException | RuntimeException ignored) {}
	}

	public static void accept(Entity entity, CompoundTag tag)
	{
		if (!tag.m_128441_("PreviewAnimationIndex")) return;
		Contract contract = CONTRACTS.get(entity.getClass()).orElse(null);
		if (contract == null) return;
		try
		{
			Object[] animations = (Object[]) contract.list.invoke(entity);
			int index = tag.m_128451_("PreviewAnimationIndex");
			// An index outside the receiver's array, including -1, falls back to idle; with no
			// idle value nothing changes, not even the tick.
			Object next = index >= 0 && index < animations.length ? animations[index] : contract.idle;
			if (next == null) return;
			// setAnimation is skipped when that animation is already active, but the tick is still
			// written afterwards, clamped to 0 or more.
			if (contract.get.invoke(entity) != next)
				contract.set.invoke(entity, next);
			contract.setTick.invoke(entity, Math.max(0, tag.m_128451_("PreviewAnimationTick")));
		}
		catch (ReflectiveOperationException | RuntimeException ignored) {}
	}

	/**
	 * Reflective getOwner/setOwner pair. The owner travels as an entity id and is resolved against
	 * the given actors on the receiving side.
	 */
	private record OwnerContract(Method get, Method set) {}

	/**
	 * getOwner must return an Entity type; setOwner is the first public one-argument method found
	 * whose parameter accepts an Entity.
	 */
	private static final ClassValue<Optional<OwnerContract>> OWNERS = new ClassValue<>()
	{
		@Override protected Optional<OwnerContract> computeValue(Class<?> type)
		{
			try
			{
				Method get = type.getMethod("getOwner");
				if (!Entity.class.isAssignableFrom(get.getReturnType()))
					return Optional.empty();
				for (Method set : type.getMethods())
					if (set.getName().equals("setOwner") && set.getParameterCount() == 1
							&& Entity.class.isAssignableFrom(set.getParameterTypes()[0]))
						return Optional.of(new OwnerContract(get, set));
			}
			catch (ReflectiveOperationException | LinkageError ignored) {}
			return Optional.empty();
		}
	};

	public static void ownerSnapshot(Entity actor, CompoundTag tag)
	{
		OwnerContract contract = OWNERS.get(actor.getClass()).orElse(null);
		if (contract == null) return;
		try
		{
			// Only an Entity owner is recorded, by its id; a null owner writes nothing.
			if (contract.get.invoke(actor) instanceof Entity owner)
				tag.m_128405_("PreviewOwner", owner.m_19879_());
		}
		catch (ReflectiveOperationException | RuntimeException ignored) {}
	}

	public static void ownerAccept(Entity actor, CompoundTag tag, java.util.Map<Integer, Entity> actors)
	{
		OwnerContract contract = OWNERS.get(actor.getClass()).orElse(null);
		if (contract == null || !tag.m_128441_("PreviewOwner")) return;
		// The stored id is resolved in the receiver's actor map, not the level, and the owner is
		// set only if it fits setOwner's parameter type, so a missing or wrong-typed actor changes
		// nothing.
		Entity owner = actors.get(tag.m_128451_("PreviewOwner"));
		if (owner == null || !contract.set.getParameterTypes()[0].isInstance(owner)) return;
		try { contract.set.invoke(actor, owner); }
		catch (ReflectiveOperationException | RuntimeException ignored) {}
	}

	/** Copies spawn data written by the entity's spawn-data methods, up to 16 KiB each, into the tag. */
	public static void spawnSnapshot(Entity entity, CompoundTag tag)
	{
		// Each writer is tried on its own, so a failure in one still lets the other be captured;
		// the tag key carries the writer's name.
		for (String name : new String[]{"writeSpawnData", "writeAdditionalAddEntityData"})
		{
			try
			{
				Method method = entity.getClass().getMethod(name, FriendlyByteBuf.class);
				// The buffer is made only after the method lookup succeeds, and the finally
				// releases it whether or not the write throws.
				FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
				try
				{
					method.invoke(entity, buf);
					// Output over 16384 bytes is dropped whole rather than truncated, so no key is
					// written for that writer.
					if (buf.readableBytes() <= 16_384)
					{
						byte[] bytes = new byte[buf.readableBytes()];
						buf.readBytes(bytes);
						tag.m_128382_("PreviewSpawn_" + name, bytes);
					}
				}
				finally { buf.release(); }
			}
			catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
		}
	}

	public static void spawnAccept(Entity entity, CompoundTag tag)
	{
		for (String name : new String[]{"writeSpawnData", "writeAdditionalAddEntityData"})
		{
			String key = "PreviewSpawn_" + name;
			if (!tag.m_128441_(key)) continue;
			// The stored bytes are wrapped rather than copied, and the wrapper is released after
			// the paired reader runs, whether or not it throws.
			FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(tag.m_128463_(key)));
			try
			{
				// Each key is replayed through its paired reader: writeSpawnData data goes to
				// readSpawnData, the other to readAdditionalAddEntityData.
				entity.getClass().getMethod(name.equals("writeSpawnData") ? "readSpawnData" : "readAdditionalAddEntityData",
						FriendlyByteBuf.class).invoke(entity, buf);
			}
			catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {}
			finally { buf.release(); }
		}
	}
}
