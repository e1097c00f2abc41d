// Stand-in for the host mod's skill update request: the client asks to buy the next level of a skill, priced by the skills catalog or the race's form skill costs (a predefined technique's skill teaches it), or to toggle it
package com.dragonminez.common.network.C2S;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class UpdateSkillC2S {
    public enum SkillAction {
        UPGRADE, TOGGLE
    }

    private final String skillName;
    private final SkillAction action;

    public UpdateSkillC2S(String skillName, SkillAction action) {
        this.skillName = skillName;
        this.action = action;
    }

    public UpdateSkillC2S(FriendlyByteBuf buffer) {
        this(buffer.m_130277_(), buffer.m_130066_(SkillAction.class));
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130070_(this.skillName);
        buffer.m_130068_(this.action);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        context.get().enqueueWork(() -> {
            ServerPlayer player = context.get().getSender();
            if (player == null) return;
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(stats -> {
                if (this.action == SkillAction.TOGGLE) {
                    if (stats.getSkills().getSkillLevel(this.skillName) > 0)
                        stats.getSkills().setSkillActive(this.skillName, !stats.getSkills().isSkillActive(this.skillName));
                } else {
                    // The next level costs the configured TP price of that level: the skills catalog's, else the race's price for a form skill (-1: not for sale).
                    List<Integer> prices = prices(this.skillName, stats.getCharacter().getRaceName());
                    int level = stats.getSkills().getSkillLevel(this.skillName);
                    if (level >= prices.size() || prices.get(level) < 0) return;
                    int price = prices.get(level);
                    if (stats.getResources().getTrainingPoints() < price) return;
                    stats.getResources().removeTrainingPoints(price);
                    // A form skill has as many levels as its race prices.
                    if (ConfigManager.getSkillsConfig().getSkillCosts(this.skillName) == null)
                        stats.getSkills().registerDefaultSkill(this.skillName, Math.max(prices.size(), stats.getSkills().getMaxSkillLevel(this.skillName)));
                    stats.getSkills().setSkillLevel(this.skillName, level + 1);
                    // The skill of a predefined technique teaches that technique.
                    if (level == 0 && PredefinedTechniques.isPredefinedTechniqueId(this.skillName)) stats.getTechniques().unlockTechnique(PredefinedTechniques.copyOf(this.skillName));
                }
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            });
        });
        context.get().setPacketHandled(true);
    }

    /** The TP price of each level of the skill for a character of the race, as the skills menu shows it. */
    public static List<Integer> prices(String skillName, String race) {
        SkillsConfig.SkillCosts costs = ConfigManager.getSkillsConfig().getSkillCosts(skillName);
        if (costs != null && costs.getCosts() != null) return costs.getCosts();
        RaceCharacterConfig character = ConfigManager.getRaceCharacter(race);
        return character == null ? List.of() : List.of(character.getFormSkillTpCosts(skillName));
    }
}
