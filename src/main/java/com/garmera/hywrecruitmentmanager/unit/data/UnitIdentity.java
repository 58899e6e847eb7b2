/*
 * An immutable unit identity; UnitIdentityCodec writes and reads all five components.
 */
package com.garmera.hywrecruitmentmanager.unit.data;

import java.util.UUID;

public record UnitIdentity(UUID entityId, UUID ownerId, String factionId, UnitCategory category, UnitRank rank) {
}
