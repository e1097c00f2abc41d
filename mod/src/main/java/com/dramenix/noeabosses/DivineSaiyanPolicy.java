/*
 * Decides whether a player may use the divinerose form group and the god forms, and enforces this
 * at the start of each server player tick. data() picks the client-side cached state or the saved
 * server data, depending on which side the player's level is on; special() and ready() build on
 * it, and forbidden() combines them per form group. The tick grants divinerose skill level 1 once
 * the player qualifies. It then clears any active, stacked or selected form that forbidden()
 * rejects, and syncs once if anything changed.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class DivineSaiyanPolicy {
    public static final String GROUP = "divinerose";

    public static V090Data data(Player player) {
        return player.m_9236_().f_46443_ ? V090ClientState.get(player.m_20148_()) : V090Data.get(player);
    }

    public static boolean special(Player player) { V090Data data = data(player); return !data.bodySwapId.isEmpty() && GlindRace.includes(data.bodyMindRace); }
    /**
     * All four conditions must hold: post-Buu progression complete, a special swapped body, the
     * Saiyan race name, and a superforms level at or above the configured ROSE_SUPER_LEVEL.
     */
    public static boolean ready(StatsData s) { return PostBuuProgression.complete(s) && s != null && s.getPlayer() != null && special(s.getPlayer()) && "saiyan".equals(s.getCharacter().getRaceName()) && s.getSkills().getSkillLevel("superforms") >= V1Config.value(V1Config.ROSE_SUPER_LEVEL); }

    public static boolean forbidden(StatsData s, String group, String form) {
        if (s == null || s.getPlayer() == null) return false;
        // Inside divinerose, supersaiyanrose is the only allowed form, and only while ready(); any
        // other form in that group is always rejected.
        if (GROUP.equalsIgnoreCase(group)) return !ready(s) || !"supersaiyanrose".equalsIgnoreCase(form);
        // Players without a special body are never restricted outside divinerose.
        if (!special(s.getPlayer())) return false;
        String f = form == null ? "" : form.toLowerCase(Locale.ROOT);
        // Special bodies lose the whole godforms group plus any form whose lowercased name
        // contains supersaiyangod or supersaiyanblue, so a name such as SuperSaiyanBlueEvolved is
        // also rejected.
        return "godforms".equalsIgnoreCase(group) || f.contains("supersaiyangod") || f.contains("supersaiyanblue");
    }

    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof ServerPlayer player)) return;
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null); if (s == null) return;
        com.dragonminez.common.stats.character.Character c = s.getCharacter();
        // Players with no tie to divinerose in their body, skills or any form slot return early,
        // so the form checks below never touch them.
        boolean active = special(player) || s.getSkills().getSkillLevel(GROUP) != 0 || GROUP.equals(c.getActiveFormGroup()) || GROUP.equals(c.getActiveStackFormGroup()) || GROUP.equals(c.getSelectedFormGroup());
        if (!active) return;
        boolean changed = false;
        if (ready(s) && s.getSkills().getSkillLevel(GROUP) < 1) { s.getSkills().registerDefaultSkill(GROUP, 1); s.getSkills().setSkillLevel(GROUP, 1); changed = true; }
        c=s.getCharacter();
        if (forbidden(s,c.getActiveFormGroup(),c.getActiveForm())) { c.clearActiveForm(player); changed = true; }
        if (forbidden(s,c.getActiveStackFormGroup(),c.getActiveStackForm())) { c.clearActiveStackForm(player); changed = true; }
        if (forbidden(s,c.getSelectedFormGroup(),c.getSelectedForm())) { c.setSelectedFormGroup(""); c.setSelectedForm(""); changed = true; }
        // The three form slots are checked first and synced only once afterwards, so a tick that
        // clears several slots sends a single update.
        if (changed) BodySwapService.sync(player);
    }
    private DivineSaiyanPolicy() {}
}
