/*
 * Runs the editor and recruitment traffic for natural spawns over one channel. Clients send
 * Command messages whose action codes mean request, save, delete, join or close. The server
 * answers with Frame messages whose kind says how the client should read the JSON. receive
 * throttles each player, checks permissions and input, changes the NaturalSpawnStore, and then
 * streams a snapshot to the sender and to the other open editors. The static LAST map and the
 * VIEWERS audience are shared server-side state that is cleared on logout and on server stop.
 */
package com.garmera.hywrecruitmentmanager.natural;

import com.garmera.hywrecruitmentmanager.editor.TemplateStore;
import com.garmera.hywrecruitmentmanager.editor.data.CostOption;
import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.editor.data.TemplatePurpose;
import com.garmera.hywrecruitmentmanager.editor.data.TrashedUnit;
import com.garmera.hywrecruitmentmanager.editor.data.UnitTemplate;
import com.garmera.hywrecruitmentmanager.editor.recruitment.NativeTemplateCatalog;
import com.garmera.hywrecruitmentmanager.editor.runtime.TemplateSpawner;
import com.garmera.hywrecruitmentmanager.natural.client.ClientNaturalSpawns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;
import net.minecraftforge.registries.ForgeRegistries;

import ydmsama.hundred_years_war.main.utils.RelationSystem;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager")
public final class NaturalNetwork {
    /**
     * Caps the JSON string that both message types write and read, at 262144 characters.
     */
    public static final int LIMIT = 256 * 1024;
    /**
     * The channel accepts a peer only when its reported protocol version equals "5", on both
     * sides.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("hyw_recruitment_manager", "natural_spawn"), () -> "5", v -> "5".equals(v), v -> "5".equals(v));
    /**
     * Action codes used here are 0 request, 1 save rule JSON, 2 delete the rule id held in json, 3
     * join JSON and 4 close; revision is only filled for save and delete.
     */
    public record Command(int action, long revision, String json) {}
    /**
     * Kinds sent here are 0 metadata, 1 rule, 2 choice, 3 or 7 end of snapshot, 4 status text, 5
     * recruitment offer and 6 join confirmation.
     */
    public record Frame(int kind, long revision, String json) {}
    public record Choice(String key, String source, UnitTemplate template, String group) {
        public Choice(String key, String source, UnitTemplate template) { this(key, source, template, ""); }
        /**
         * Turns a null group into "", so label() and the three-argument constructor never see
         * null.
         */
        public Choice { group = group == null ? "" : group; }
        /**
         * For example, template "Archer" in group "North" gives "Archer  |  North"; an empty group
         * gives just "Archer".
         */
        public String label() { return group.isEmpty() ? template.name() : template.name() + "  |  " + group; }
    }
    public record Metadata(List<String> dimensions, List<String> biomes, Map<String, String> teams) {}
    public record Offer(UUID entity, String name, List<CostOption> costs, int xp) {}
    public record Join(UUID entity, int option) {}
    /**
     * Holds, per player UUID, the tick value of that player's last command that passed the
     * throttle.
     */
    private static final Map<UUID, Integer> LAST = new HashMap<>();
    private static final NaturalEditorAudience VIEWERS = new NaturalEditorAudience();
    private NaturalNetwork() {}

    public static void register() {
        // Discriminator 0 is server-bound; the handler runs on the main thread and drops any
        // packet with no sender.
        CHANNEL.messageBuilder(Command.class, 0, NetworkDirection.PLAY_TO_SERVER).encoder((m,b)->{b.m_130130_(m.action());b.writeLong(m.revision());b.m_130072_(m.json(),LIMIT);})
                .decoder(b->new Command(b.m_130242_(),b.readLong(),b.m_130136_(LIMIT))).consumerMainThread((m,c)->{ServerPlayer p=c.get().getSender();if(p!=null)receive(p,m);}).add();
        // Discriminator 1 is client-bound; DistExecutor keeps the client handler from running on a
        // dedicated server.
        CHANNEL.messageBuilder(Frame.class,1,NetworkDirection.PLAY_TO_CLIENT).encoder((m,b)->{b.m_130130_(m.kind());b.writeLong(m.revision());b.m_130072_(m.json(),LIMIT);})
                .decoder(b->new Frame(b.m_130242_(),b.readLong(),b.m_130136_(LIMIT))).consumerMainThread((m,c)->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->ClientNaturalSpawns.accept(m))).add();
    }
    public static void request() { CHANNEL.sendToServer(new Command(0,0,"")); }
    public static void close() { CHANNEL.sendToServer(new Command(4,0,"")); }
    public static void save(long revision, NaturalSpawnRule rule) { CHANNEL.sendToServer(new Command(1,revision,TemplateCodec.GSON.toJson(rule))); }
    public static void delete(long revision, String id) { CHANNEL.sendToServer(new Command(2,revision,id)); }
    /**
     * Revision is 0 because joining does not touch the spawn store.
     */
    public static void join(UUID entity, int option) { CHANNEL.sendToServer(new Command(3,0,TemplateCodec.GSON.toJson(new Join(entity,option)))); }
    /**
     * Checks eligibility again so the offer is never sent for a mob the player cannot recruit; the
     * costs and XP come from the mob's policy.
     */
    public static void offer(ServerPlayer player, Mob mob) {
        if (!NaturalRecruitment.eligible(player, mob)) return;
        var p = NaturalArmy.policy(mob);
        send(player, 5, 0, TemplateCodec.GSON.toJson(new Offer(mob.m_20148_(), mob.m_7755_().getString(), p.costs(), p.xp())));
    }

    public static void receive(ServerPlayer player, Command command) {
        // Close is handled before the throttle, so it is never rejected and never updates LAST.
        if (command.action() == 4) { VIEWERS.close(player.m_20148_()); return; }
        // Throttle requests to one per two server ticks per player
        int now=player.f_8924_.m_129921_(); Integer last=LAST.get(player.m_20148_()); if(last!=null&&now-last<2){send(player,4,0,"Please wait a moment and try again.");return;}LAST.put(player.m_20148_(),now);
        // Every RuntimeException below, whether from JSON parsing, a missing value or validation,
        // is turned into a kind 4 status frame.
        try{
            if(!player.m_6084_()||player.m_5833_())throw new IllegalArgumentException("You cannot do that now.");
            // Join is handled before the permission check, so any player may recruit; the
            // confirmation frame puts the low 64 bits of the entity UUID in the revision field.
            if(command.action() == 3){var j=TemplateCodec.GSON.fromJson(command.json(),Join.class);NaturalRecruitment.recruit(player,j.entity(),j.option());send(player,6,j.entity().getLeastSignificantBits(),"Joined your army.");return;}
            // Everything past this point edits or lists rules and needs permission level 2.
            if(!player.m_20310_(2)) throw new IllegalArgumentException("OP 2 permission is required to edit natural spawns.");
            var store=NaturalSpawnStore.get(player.f_8924_);
            // Validation runs in this order: the dimension must exist, then every biome must be in
            // the biome registry, then each member's template is validated and its loot items must
            // exist and not be air, and finally every payment item in rule-level and per-member
            // join costs is checked, with "hundred_years_war:any_log" exempt because recruitment
            // matches it by tag. store.put runs only after all checks pass.
            if(command.action()==1){var rule=NaturalSpawnStore.parse(command.json());if(player.f_8924_.m_129784_().stream().noneMatch(k->k.m_135782_().toString().equals(rule.dimension())))throw new IllegalArgumentException("Unknown dimension.");for(String b:rule.biomes())if(!player.f_8924_.m_206579_().m_175515_(Registries.f_256952_).m_7804_(new ResourceLocation(b)))throw new IllegalArgumentException("Unknown biome: "+b);for(var member:rule.members()){TemplateSpawner.validate(player.m_284548_(),member.template());for(var item:member.loot().items())if(!ForgeRegistries.ITEMS.containsKey(new ResourceLocation(item.itemId()))||item.itemId().equals("minecraft:air"))throw new IllegalArgumentException("Unknown loot item: "+item.itemId());}var prices=new ArrayList<>(rule.joinCosts());for(var member:rule.members())prices.addAll(rule.joinCosts(member));for(var option:prices)for(var item:option.items())if(!item.itemId().equals("hundred_years_war:any_log")&&(!ForgeRegistries.ITEMS.containsKey(new ResourceLocation(item.itemId()))||item.itemId().equals("minecraft:air")))throw new IllegalArgumentException("Unknown payment item.");store.put(command.revision(),rule);}
            else if(command.action()==2)store.remove(command.revision(),command.json());else if(command.action()!=0)throw new IllegalArgumentException("Unknown operation.");
            // Registers the sender as an open editor, so it receives refreshes after edits made by
            // others.
            VIEWERS.open(player.m_20148_());
            snapshot(player);
            // Only after a change: each other open viewer that passes the same permission and
            // state checks as the sender (the sender's UUID is excluded) gets a refresh snapshot
            // ending in kind 7.
            if(command.action()!=0)for(var viewer:VIEWERS.recipients(player.f_8924_.m_6846_().m_11314_(),p->p.m_20148_(),p->p.m_20310_(2)&&p.m_6084_()&&!p.m_5833_(),player.m_20148_()))snapshot(viewer,false);
            // The status frame carries the store revision after the change, which the client
            // echoes in its next save or delete.
            send(player,4,store.revision(),command.action()==0?"Choose a rule or create a new one.":"Natural spawn settings saved.");
        }catch(RuntimeException invalid){send(player,4,0,Objects.toString(invalid.getMessage(),"Invalid spawn settings."));}
    }

    public static void snapshot(ServerPlayer player){snapshot(player,true);}
    /**
     * Sends metadata first, then every rule, then choices, then an end frame (3 when opening, 7
     * for a refresh), all stamped with one revision read once. Metadata holds sorted dimension and
     * biome ids, plus teams keyed "hyw:"+id and "minecraft:"+name. Choices are the saved templates
     * usable for natural spawns, the native imports, trashed units whose template (or an import
     * with the same source) is usable, and each rule member keyed "ruleId/memberKey" with the rule
     * name as its group.
     */
    private static void snapshot(ServerPlayer player,boolean open){var store=NaturalSpawnStore.get(player.f_8924_);var teams=new LinkedHashMap<String,String>();RelationSystem.getAllTeams().forEach((id,t)->teams.put("hyw:"+id,t.getTeamName()+" (HYW)"));player.m_36329_().m_83491_().forEach(t->teams.put("minecraft:"+t.m_5758_(),t.m_5758_()+" (Minecraft)"));var meta=new Metadata(player.f_8924_.m_129784_().stream().map(k->k.m_135782_().toString()).sorted().toList(),player.f_8924_.m_206579_().m_175515_(Registries.f_256952_).m_6566_().stream().map(Object::toString).sorted().toList(),teams);long rev=store.revision();send(player,0,rev,TemplateCodec.GSON.toJson(meta));store.rules().forEach(r->send(player,1,rev,TemplateCodec.GSON.toJson(r)));var templateStore=TemplateStore.get(player.f_8924_);for(var t:templateStore.templates())if(t.usedFor(TemplatePurpose.NATURAL_SPAWN))sendChoice(player,rev,new Choice(t.id(),"Saved",t));var imports=NativeTemplateCatalog.imports(player.f_8924_,true);for(var t:NativeTemplateCatalog.imports(player.f_8924_))sendChoice(player,rev,new Choice(t.id(),"Saved",t));for(TrashedUnit trash:templateStore.trash()){var t=trash.template();if(t==null)t=imports.stream().filter(x->Objects.equals(x.source(),trash.source())).findFirst().orElse(null);if(t!=null&&t.usedFor(TemplatePurpose.NATURAL_SPAWN))sendChoice(player,rev,new Choice(trash.key(),"Trash",t));}for(var rule:store.rules())for(var member:rule.members())sendChoice(player,rev,new Choice(rule.id()+"/"+member.key(),"Spawn rules",member.template(),rule.name()));send(player,open?3:7,rev,"");}

    private static void sendChoice(ServerPlayer player,long rev,Choice choice){send(player,2,rev,TemplateCodec.GSON.toJson(choice));}
    /**
     * FakePlayer instances are skipped, so server-side simulated players never get a packet sent
     * to them.
     */
    private static void send(ServerPlayer player, int kind, long revision, String json) { if(!(player instanceof FakePlayer)) CHANNEL.send(PacketDistributor.PLAYER.with(()->player),new Frame(kind,revision,json)); }
    /**
     * Drops the player's throttle entry and viewer registration, so neither outlives the session.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){LAST.remove(event.getEntity().m_20148_());VIEWERS.close(event.getEntity().m_20148_());}
    /**
     * Clears all static state, so nothing carries into the next server started in the same JVM.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event){LAST.clear();VIEWERS.clear();}
}
