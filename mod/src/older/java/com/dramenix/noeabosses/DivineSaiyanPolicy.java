/*
 * Enforces Super Saiyan Rose rules for players whose body swap id is set and whose mind race is
 * "demon". On each server player tick, it sets the "divinerose" skill to 1 when ready and 0
 * otherwise, and zeroes "godforms" for these players. It then clears any active, stack or selected
 * form that forbidden rejects. BodySwapService.sync runs only when something changed.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class DivineSaiyanPolicy {
    public static final String GROUP = "divinerose";

    private DivineSaiyanPolicy() {
    }

    public static V090Data data(Player p) {
        return p.m_9236_().f_46443_ ? V090ClientState.get(p.m_20148_()) : V090Data.get(p);
    }

    public static boolean special(Player p) {
        V090Data d = data(p);
        // Needs a set body swap id and a mind race of exactly "demon", which is case-sensitive.
        return !d.bodySwapId.isEmpty() && "demon".equals(d.bodyMindRace);
    }

    public static boolean ready(StatsData s) {
        // For example, with ROSE_SUPER_LEVEL at 3, a special Saiyan at superforms 2 is not ready,
        // while one at 3 is.
        return s != null && s.getPlayer() != null && special(s.getPlayer())
                && "saiyan".equals(s.getCharacter().getRaceName())
                && s.getSkills().getSkillLevel("superforms")
                >= ((Integer) V1Config.value((ForgeConfigSpec.ConfigValue) V1Config.ROSE_SUPER_LEVEL)).intValue();
    }

    public static boolean forbidden(StatsData s, String group, String form) {
        if (s == null || s.getPlayer() == null)
            return false;
        // In the divinerose group, every form is forbidden unless the player is ready and the form
        // is "supersaiyanrose" in any letter case.
        if ("divinerose".equalsIgnoreCase(group))
            return !ready(s) || !"supersaiyanrose".equalsIgnoreCase(form);
        if (!special(s.getPlayer()))
            return false;
        String f = form == null ? "" : form.toLowerCase(Locale.ROOT);
        // Other groups are restricted only for special players. The whole godforms group is
        // forbidden, and so is any form whose name contains supersaiyangod or supersaiyanblue. A
        // null form counts as empty.
        return "godforms".equalsIgnoreCase(group) || f.contains("supersaiyangod") || f.contains("supersaiyanblue");
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.START || !(e.player instanceof ServerPlayer p))
            return;
        StatsData s = StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null);
        if (s == null)
            return;
        com.dragonminez.common.stats.character.Character c = s.getCharacter();
        // Skips players with no tie to divinerose. Players who lost special status but still hold
        // the skill or a rose group keep being processed, so their skill drops to 0 and their rose
        // forms get cleared.
        if (!special(p) && s.getSkills().getSkillLevel("divinerose") == 0 && !"divinerose".equals(c.getActiveFormGroup())
                && !"divinerose".equals(c.getActiveStackFormGroup())
                && !"divinerose".equals(c.getSelectedFormGroup()))
            return;
        boolean changed = false;
        int level = ready(s) ? 1 : 0;
        if (s.getSkills().getSkillLevel("divinerose") != level) {
            s.getSkills().registerDefaultSkill("divinerose", 1);
            s.getSkills().setSkillLevel("divinerose", level);
            changed = true;
        }
        // Special players never keep godforms above 0.
        if (special(p) && s.getSkills().getSkillLevel("godforms") > 0) {
            s.getSkills().setSkillLevel("godforms", 0);
            changed = true;
        }
        c = s.getCharacter();
        // Each of the three form slots is checked on its own. The selected slot is cleared by
        // blanking both its group and its form.
        if (forbidden(s, c.getActiveFormGroup(), c.getActiveForm())) {
            c.clearActiveForm(p);
            changed = true;
        }
        if (forbidden(s, c.getActiveStackFormGroup(), c.getActiveStackForm())) {
            c.clearActiveStackForm(p);
            changed = true;
        }
        if (forbidden(s, c.getSelectedFormGroup(), c.getSelectedForm())) {
            c.setSelectedFormGroup("");
            c.setSelectedForm("");
            changed = true;
        }
        if (changed)
            BodySwapService.sync(p);
    }
}
