/*
 * Holds the client's copy of natural spawn rules and applies server frames to it and to the open
 * screens. A header frame starts a new revision, rule and choice frames fill lists for that
 * revision, and the end frame opens the browser on an immutable snapshot. Status, offer,
 * acknowledgement and change frames go to whichever related screen is showing; logging out wipes
 * everything.
 */
package com.garmera.hywrecruitmentmanager.natural.client;

import com.garmera.hywrecruitmentmanager.editor.data.TemplateCodec;
import com.garmera.hywrecruitmentmanager.natural.NaturalNetwork;
import com.garmera.hywrecruitmentmanager.natural.NaturalSpawnRule;
import com.garmera.hywrecruitmentmanager.natural.NaturalSpawnStore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "hyw_recruitment_manager", value = Dist.CLIENT)
public final class ClientNaturalSpawns {
    /**
     * parent is the screen to return to, browser the open rule list, and revision the id of the
     * list being received.
     */
    private static Screen parent; private static NaturalSpawnScreen browser; private static long revision;
    public record Snapshot(long revision, NaturalNetwork.Metadata metadata, List<NaturalSpawnRule> rules,
                           List<NaturalNetwork.Choice> choices) {}
    private static NaturalNetwork.Metadata metadata;
    private static final List<NaturalSpawnRule> rules = new ArrayList<>();
    private static final List<NaturalNetwork.Choice> choices = new ArrayList<>();

    /**
     * Clears all state so nothing from one server carries into the next session.
     */
    @SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        parent = null; browser = null; metadata = null; revision = 0; rules.clear(); choices.clear();
    }
    /**
     * Only records the return screen and asks the server; the browser opens later when the
     * end-of-list frame arrives.
     */
    public static void open(Screen from) { parent = from; NaturalNetwork.request(); }
    /**
     * With browser cleared, later rules-changed frames are ignored until the list is requested
     * again.
     */
    public static void close() { browser = null; NaturalNetwork.close(); }
    /**
     * Copies the lists so screens keep a fixed view while later frames change the live lists.
     */
    private static Snapshot snapshot() {
        return new Snapshot(revision, metadata, List.copyOf(rules), List.copyOf(choices));
    }

    public static void accept(NaturalNetwork.Frame frame) {
        var minecraft = Minecraft.m_91087_();
        // Frames arriving without a local player and level are dropped.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) return;
        // frame kinds: 0 header, 1 rule, 2 choice, 3 end of list, 4 status, 5 offer, 6 join acknowledged, 7 rules changed
        switch (frame.kind()) {
            // A header resets both lists, so rule and choice frames from an older revision no
            // longer match and are ignored.
            case 0 -> {
                revision = frame.revision();
                metadata = TemplateCodec.GSON.fromJson(frame.json(), NaturalNetwork.Metadata.class);
                rules.clear(); choices.clear();
            }
            // Rule and choice lists are capped at 256 and 16384 entries; extra frames are silently
            // dropped.
            case 1 -> { if (frame.revision() == revision && rules.size() < 256) rules.add(NaturalSpawnStore.parse(frame.json())); }
            case 2 -> { if (frame.revision() == revision && choices.size() < 16384)
                    choices.add(TemplateCodec.GSON.fromJson(frame.json(), NaturalNetwork.Choice.class)); }
            case 3 -> {
                // The browser opens only if a header was parsed for this same revision.
                if (frame.revision() == revision && metadata != null) {
                    browser = new NaturalSpawnScreen(parent, snapshot());
                    minecraft.m_91152_(browser);
                }
            }
            case 4 -> {
                // Status text is shown only by the natural spawn, rule or join screens; with any
                // other screen it is discarded.
                if (minecraft.f_91080_ instanceof NaturalSpawnScreen screen) screen.message = frame.json();
                else if (minecraft.f_91080_ instanceof NaturalRuleScreen screen) screen.feedback(frame.json());
                else if (minecraft.f_91080_ instanceof NaturalJoinScreen screen) screen.feedback(frame.json());
            }
            case 5 -> {
                var offer = TemplateCodec.GSON.fromJson(frame.json(), NaturalNetwork.Offer.class);
                // A second offer for the same entity keeps the current join screen and its chosen
                // payment; another entity opens a new join screen over whatever is showing.
                if (!(minecraft.f_91080_ instanceof NaturalJoinScreen current && current.sameOffer(offer)))
                    minecraft.m_91152_(new NaturalJoinScreen(minecraft.f_91080_, offer));
            } case 6 -> {
                // The join screen closes only if the frame's revision matches its offer's
                // transaction id.
                if (minecraft.f_91080_ instanceof NaturalJoinScreen screen && screen.acknowledges(frame.revision()))
                    screen.m_7379_();
            } case 7 -> {
                // A rules change from elsewhere refreshes an open browser, while an open rule
                // editor keeps its draft and only shows a notice.
                if (frame.revision() == revision && metadata != null && browser != null) {
                    browser.update(snapshot());
                    if (minecraft.f_91080_ instanceof NaturalRuleScreen screen)
                        screen.feedback("Another editor updated natural spawns. Your draft is unchanged; return to the rule list for the latest settings.");
                }
            }
            default -> {}
        }
    }
}
