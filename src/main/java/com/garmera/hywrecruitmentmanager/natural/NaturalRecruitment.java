/*
 * Turns a main-hand right-click on an unclaimed, eligible mob into a recruitment offer. It cancels
 * the interaction and asks NaturalNetwork to send the offer. The player's later join command
 * reaches recruit through NaturalNetwork.receive. recruit checks eligibility again and charges XP
 * and items on inventory copies. It then transfers every unclaimed mob sharing the clicked mob's
 * pair tag within 32 blocks, writes the charged inventory back, and marks each member claimed with
 * a supply flag set from the game mode.
 */
package com.garmera.hywrecruitmentmanager.natural;

import com.garmera.hywrecruitmentmanager.combat.NativeSupplyBridge;
import com.garmera.hywrecruitmentmanager.editor.runtime.EntityInteractionTargets;
import com.garmera.hywrecruitmentmanager.editor.runtime.ScaleRuntime;
import com.garmera.hywrecruitmentmanager.unit.UnitService;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.entity.utils.BaseCombatSupport;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class NaturalRecruitment {
    private NaturalRecruitment() {}
    /**
     * HIGHEST priority lets this handler cancel the interaction before lower-priority handlers act
     * on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) { offer(event, event.getTarget()); }
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interactAt(PlayerInteractEvent.EntityInteractSpecific event) { offer(event, event.getTarget()); }
    private static void offer(PlayerInteractEvent event, Entity target) {
        var mob = EntityInteractionTargets.mob(target);
        // Off-hand events are ignored, and so are non-server players and targets that resolve to
        // no unclaimed mob.
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getEntity() instanceof ServerPlayer player)
                || mob == null || !NaturalArmy.unclaimed(mob)) return;
        // The event is cancelled with SUCCESS only when both checks pass; otherwise the
        // interaction goes on as normal.
        if (eligible(player, mob) && player.m_21205_().m_41619_()) {
            event.setCanceled(true); event.setCancellationResult(InteractionResult.SUCCESS); NaturalNetwork.offer(player, mob);
        }
    }
    /**
     * Called both when offering and when recruiting, so a mob that was claimed, removed or moved
     * out of reach in between is refused. The mob's policy must have recruitment enabled and a
     * FRIENDLY alignment toward this player.
     */
    public static boolean eligible(ServerPlayer player, Mob mob) {
        return player.m_6084_() && !player.m_5833_() && mob.m_6084_() && !mob.m_213877_()
                && player.m_9236_() == mob.m_9236_() && EntityInteractionTargets.withinReach(player, mob)
                && NaturalArmy.unclaimed(mob) && NaturalArmy.policy(mob).recruitmentEnabled()
                && NaturalArmy.alignment(NaturalArmy.policy(mob), player) == NaturalSpawnRule.Alignment.FRIENDLY;
    }
    private static boolean matches(ItemStack stack, String item) {
        if (stack.m_41619_()) return false;
        // The pseudo-id "hundred_years_war:any_log" is matched by an item tag rather than by a
        // registry id.
        if (item.equals("hundred_years_war:any_log")) return stack.m_204117_(ItemTags.f_13182_);
        return ForgeRegistries.ITEMS.getKey(stack.m_41720_()).toString().equals(item);
    }
    public static void recruit(ServerPlayer player, UUID id, int option) {
        var entity = player.m_284548_().m_8791_(id);
        if (!(entity instanceof Mob mob) || !eligible(player, mob))
            throw new IllegalArgumentException("This unit is no longer available to join your army.");
        var policy = NaturalArmy.policy(mob);
        // Valid options are 0 to costs().size()-1; for example, with two costs only 0 and 1 are
        // accepted.
        if (option < 0 || option >= policy.costs().size()) throw new IllegalArgumentException("Choose a payment option.");
        var cost = policy.costs().get(option);
        // Payment is taken from copies first and only written back once the transfer succeeds
        var changed = player.m_150109_().f_35974_.stream().map(ItemStack::m_41777_).toList();
        if (!player.m_7500_()) {
            // XP is checked before any item is taken, and only the copies are touched until the
            // transfer succeeds.
            if (player.f_36078_ < policy.xp()) throw new IllegalArgumentException("Not enough XP levels.");
            for (var item : cost.items()) {
                int needed = item.count();
                // Takes items greedily in slot order; for example, needing 10 from stacks of 6 and
                // 8 empties the first and takes 4 from the second. Cost entries share the same
                // copies, so two entries for one item both draw from them.
                for (var stack : changed) {
                    if (!matches(stack, item.itemId())) continue;
                    int used = Math.min(needed, stack.m_41613_());
                    stack.m_41774_(used);
                    needed -= used;
                    if (needed == 0) break;
                }
                // A failure here leaves the real inventory untouched, because only the copies were
                // reduced.
                if (needed > 0) throw new IllegalArgumentException("Missing recruitment items: " + item.itemId());
            }
        }
        var pair = mob.getPersistentData().m_128342_("hyw_recruitment_manager:natural_army_pair");
        // orElseThrow raises a RuntimeException when the identity is missing, which receive
        // reports as a status message.
        var previousOwner = UnitService.readIdentity(mob).orElseThrow().ownerId();
        // The group is every unclaimed mob whose pair tag equals the clicked mob's, inside its
        // bounding box grown by 32 in each direction.
        var group = player.m_284548_().m_6443_(Mob.class, mob.m_20191_().m_82400_(32),
                candidate -> NaturalArmy.unclaimed(candidate)
                        && candidate.getPersistentData().m_128403_("hyw_recruitment_manager:natural_army_pair")
                        && candidate.getPersistentData().m_128342_("hyw_recruitment_manager:natural_army_pair").equals(pair));
        // The check and the transfer both run before the write-back, so a failing check charges
        // the player nothing.
        UnitService.checkEncounterTransfer(group, previousOwner, player.m_20148_());
        UnitService.transferEncounter(group, previousOwner, player.m_20148_());
        if (!player.m_7500_()) {
            // Commits the reduced copies slot by slot, then deducts the XP levels.
            for (int i = 0; i < changed.size(); i++) player.m_150109_().f_35974_.set(i, changed.get(i));
            player.m_6749_(-policy.xp()); player.m_150109_().m_6596_(); player.f_36095_.m_38946_();
        }
        // Every member gets the same supply flag, both in its persistent data and, where it
        // supports it, on the combat entity.
        boolean requiresSupply = player.f_8941_.m_9290_() == GameType.SURVIVAL;
        for (var member : group) {
            NaturalArmy.claimed(member);
            member.getPersistentData().m_128379_("hyw_recruitment_manager:requires_supply", requiresSupply);
            if (member instanceof BaseCombatSupport combat) combat.setRequiresSupply(requiresSupply);
            NativeSupplyBridge.manage(member);
            ScaleRuntime.publish(member);
        }
    }
}
