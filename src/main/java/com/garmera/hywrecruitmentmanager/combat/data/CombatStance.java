/*
 * Enumerates combat stances, each bound to a lowercase string id; DEFAULT_STANCE points at
 * FREE_FIGHT rather than at the constant named DEFAULT.
 */
package com.garmera.hywrecruitmentmanager.combat.data;

public enum CombatStance {
	CEASE_FIRE("cease_fire"), DEFAULT("default"), FREE_FIGHT("free_fight"), FREE_ROAM("free_roam"), INDISCRIMINATE("indiscriminate");

	public static final CombatStance DEFAULT_STANCE = FREE_FIGHT;

	private final String id;

	CombatStance(String id) {
		this.id = id;
	}

	public String id() { return id; }

	/**
	 * Exact, case-sensitive match; a null or unknown id throws.
	 */
	public static CombatStance fromId(String id) {
		for (CombatStance stance : values()) {
			if (stance.id.equals(id))
				return stance;
		}
		throw new IllegalArgumentException("Unknown combat stance: " + id);
	}
}
