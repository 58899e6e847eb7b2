/*
 * Keeps one save session per player, keyed by UUID, between opening a Save Scroll Unit offer and
 * saving it. open reads the held scroll, finds a base template, builds a default offer and records
 * a session whose token is the offer id. save rejects the request unless that token matches, the
 * session has not expired and the held stack still matches the recorded one. It then rebuilds the
 * template with the player's chosen options.
 */
package com.garmera.hywrecruitmentmanager.editor.runtime;

import com.garmera.hywrecruitmentmanager.editor.TemplateStore;
import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.recruitment.NativeTemplateCatalog;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/// Server-side save sessions opened from the held Scroll Unit item.
public final class ScrollSaveSession {
    /**
     * A second open by the same player replaces the earlier session. save never removes an entry,
     * so only clear or clearAll do.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();

    private ScrollSaveSession() {
    }

    public static UnitTemplate open(ServerPlayer player) {
        ItemStack stack = player.m_21205_();
        ScrollUnitSnapshot.Entry entry = ScrollUnitSnapshot.read(stack);
        CompoundTag settings = entry.unit().m_128469_("ForgeData")
                .m_128469_("hyw_recruitment_manager:native_settings");
        TemplateStore store = TemplateStore.get(player.f_8924_);
        // The first stored template whose familyId equals the scroll's recorded familyId becomes
        // the base.
        UnitTemplate original = store.templates().stream()
                .filter(t -> t.familyId().equals(settings.m_128461_("familyId")))
                .findFirst().orElse(null);
        // The fallback applies only to entity ids with the hundred_years_war: prefix. Among native
        // imports of that exact entity type, the lowest-level one is chosen; otherwise original
        // stays null.
        if (original == null && entry.unit().m_128461_("id").startsWith("hundred_years_war:")) {
            original = NativeTemplateCatalog.imports(player.f_8924_, true).stream()
                    .filter(t -> t.unit().entityType().equals(entry.unit().m_128461_("id")))
                    .min(Comparator.comparingInt(UnitTemplate::level))
                    .orElse(null);
        }
        // The default offer uses the scroll's own name and faction, only the FACTION purpose, and
        // keeps both level and health.
        UnitTemplate offer = ScrollUnitSnapshot.template(entry, original, entry.name(),
                entry.identity().factionId(), Set.of(TemplatePurpose.FACTION), true, true);
        // The session stays valid for 12000 server ticks.
        SESSIONS.put(player.m_20148_(), new Session(stack.m_41777_(), entry, original,
                offer.id(), player.f_8924_.m_129921_() + 12_000L));
        return offer;
    }

    public static UnitTemplate save(ServerPlayer player, Options options) {
        Session session = SESSIONS.get(player.m_20148_());
        // The expiry check is inclusive. A session opened at tick 1000 expires at 13000, so a save
        // at 13000 passes and one at 13001 fails.
        if (options == null || session == null || session.expires() < player.f_8924_.m_129921_()
                || !Objects.equals(options.token(), session.token())
                || !ItemStack.m_150942_(session.stack(), player.m_21205_())) {
            throw new IllegalArgumentException("The held scroll changed. Reopen Save Scroll Unit.");
        }
        return ScrollUnitSnapshot.template(session.entry(), session.original(), options.name(),
                options.faction(), options.purposes(), options.keepLevel(), options.keepHealth());
    }

    public static void clear(UUID player) {
        SESSIONS.remove(player);
    }

    public static void clearAll() {
        SESSIONS.clear();
    }

    public record Options(String token, String name, String faction,
                          Set<TemplatePurpose> purposes, boolean keepLevel, boolean keepHealth) {
    }

    private record Session(ItemStack stack, ScrollUnitSnapshot.Entry entry,
                            UnitTemplate original, String token, long expires) {
    }
}
