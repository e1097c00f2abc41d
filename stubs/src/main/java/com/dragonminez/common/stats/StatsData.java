// Stand-in for the host mod's per-player stats: character, status, resources, skills, techniques and cooldowns, saved to NBT
package com.dragonminez.common.stats;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.TpSource;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.racial.RacialData;
import com.dragonminez.common.stats.character.BonusStats;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.character.Cooldowns;
import com.dragonminez.common.stats.character.Effects;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.character.Stats;
import com.dragonminez.common.stats.character.Status;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.stats.techniques.Techniques;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class StatsData {
    private final Player player;
    private Character character = new Character();
    private Status status = new Status();
    private Resources resources = new Resources();
    private Stats stats = new Stats();
    private Skills skills = new Skills();
    private Skills baseSkills = new Skills();
    private Techniques techniques = new Techniques();
    private Techniques baseTechniques = new Techniques();
    private BonusStats bonusStats = new BonusStats();
    private Cooldowns cooldowns = new Cooldowns();
    private Effects effects = new Effects();
    private RacialData racialData = new RacialData();
    private PlayerQuestData playerQuestData = new PlayerQuestData();
    private FusedData fusedData;
    private boolean dataLoaded;
    private boolean initializedHealth;

    public StatsData(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return this.player;
    }

    public Character getCharacter() {
        return this.character;
    }

    public Status getStatus() {
        return this.status;
    }

    public Resources getResources() {
        return this.resources;
    }

    public Stats getStats() {
        return this.stats;
    }

    public Skills getSkills() {
        return this.skills;
    }

    public Skills getBaseSkills() {
        return this.baseSkills;
    }

    public Techniques getTechniques() {
        return this.techniques;
    }

    public Techniques getBaseTechniques() {
        return this.baseTechniques;
    }

    public BonusStats getBonusStats() {
        return this.bonusStats;
    }

    public Cooldowns getCooldowns() {
        return this.cooldowns;
    }

    public Effects getEffects() {
        return this.effects;
    }

    public RacialData getRacialData() {
        return this.racialData;
    }

    public PlayerQuestData getPlayerQuestData() {
        return this.playerQuestData;
    }

    public FusedData getFusedData() {
        return this.fusedData;
    }

    public void setFusedData(FusedData fusedData) {
        this.fusedData = fusedData;
    }

    public boolean isDataLoaded() {
        return this.dataLoaded;
    }

    public void setInitializedHealth(boolean initializedHealth) {
        this.initializedHealth = initializedHealth;
    }

    public int getLevel() {
        return (this.stats.getStrength() + this.stats.getStrikePower() + this.stats.getResistance()
                + this.stats.getVitality() + this.stats.getKiPower() + this.stats.getEnergy()) / 6;
    }

    private int statValue(String stat) {
        return switch (stat) {
            case "STR" -> this.stats.getStrength();
            case "SKP" -> this.stats.getStrikePower();
            case "DEF", "RES" -> this.stats.getResistance();
            case "VIT" -> this.stats.getVitality();
            case "PWR" -> this.stats.getKiPower();
            case "ENE" -> this.stats.getEnergy();
            default -> 0;
        };
    }

    public double getFormMultiplier(String stat) {
        FormConfig.FormData form = this.character.getActiveFormData();
        return form == null ? 1.0D : form.getStatMultiplier(stat);
    }

    public double getStackFormMultiplier(String stat) {
        FormConfig.FormData form = this.character.getActiveStackFormData();
        return form == null ? 1.0D : form.getStatMultiplier(stat);
    }

    public double getTotalMultiplier(String stat) {
        return getFormMultiplier(stat) * getStackFormMultiplier(stat);
    }

    public double getBattlePowerExact() {
        double power = 0.0D;
        for (String stat : new String[]{"STR", "SKP", "DEF", "VIT", "PWR", "ENE"}) power += statValue(stat) * getTotalMultiplier(stat);
        return power;
    }

    public double getMeleeDamage() {
        return this.stats.getStrength() * getTotalMultiplier("STR");
    }

    public double getKiDamage() {
        return this.stats.getKiPower() * getTotalMultiplier("PWR");
    }

    public float getMaxHealth() {
        return (float) (20.0D + this.stats.getVitality() * getTotalMultiplier("VIT"));
    }

    public int getMaxEnergy() {
        return (int) Math.round(this.stats.getEnergy() * 10 * getTotalMultiplier("ENE"));
    }

    public int getMaxStamina() {
        return (int) Math.round(this.stats.getResistance() * 10 * getTotalMultiplier("DEF"));
    }

    public int getMaxPoise() {
        return (int) Math.round(this.stats.getResistance() * 10 * getTotalMultiplier("DEF"));
    }

    public double getStaminaPerHit() {
        return 1.0D;
    }

    public double getStaminaRegenPerSecond() {
        return getMaxStamina() / 100.0D;
    }

    public double getHealthRegenPerSecond() {
        return getMaxHealth() / 100.0D;
    }

    public double getEnergyRegenPerSecond(boolean charging) {
        return getMaxEnergy() / (charging ? 20.0D : 100.0D);
    }

    private double formDrain(java.util.function.ToDoubleFunction<FormConfig.FormData> drain) {
        FormConfig.FormData form = this.character.getActiveFormData();
        FormConfig.FormData stack = this.character.getActiveStackFormData();
        return (form == null ? 0.0D : drain.applyAsDouble(form)) + (stack == null ? 0.0D : drain.applyAsDouble(stack));
    }

    public double getEffectiveEnergyDrain() {
        return formDrain(FormConfig.FormData::getEnergyDrain);
    }

    public double getEffectiveStaminaDrain() {
        return formDrain(FormConfig.FormData::getStaminaDrain);
    }

    public double getEffectiveHealthDrain() {
        return formDrain(FormConfig.FormData::getHealthDrain);
    }

    public double getAdjustedEnergyDrain() {
        return getEffectiveEnergyDrain();
    }

    public double getAdjustedStaminaDrain() {
        return getEffectiveStaminaDrain();
    }

    public double getAdjustedHealthDrain() {
        return getEffectiveHealthDrain();
    }

    public double calculatePostMitigationDamage(double damage, boolean defenceBroken, double defensePenetration) {
        if (defenceBroken) return damage;
        double defence = Math.max(0.0D, this.stats.getResistance() * getTotalMultiplier("DEF") - defensePenetration);
        return Math.max(0.0D, damage - defence);
    }

    public int attributeRewardPointShare(int points) {
        return points;
    }

    public double getKiAttackCostModifier() {
        return 1.0D;
    }

    public double getTpGlobalMultiplier() {
        return 1.0D;
    }

    public double getTpClassMultiplier() {
        return 1.0D;
    }

    public double getTpFrostDemonMultiplier() {
        return 1.0D;
    }

    public double getTpGravityMultiplier() {
        return 1.0D;
    }

    public double getTpWeightBellMultiplier() {
        return 1.0D;
    }

    public double getTpPotionEffectMultiplier() {
        return 1.0D;
    }

    public double getMutantTpMultiplier() {
        return 1.0D;
    }

    public double getTpHTCMultiplier() {
        return 1.0D;
    }

    public double getProgressionTpGainMultiplier() {
        return 1.0D;
    }

    public int applyTpBoosts(TpSource source, int amount) {
        return amount;
    }

    public void updateTransformationSkillLimits(String race) {
        this.skills.refreshNonFormSkillMaxLevels();
    }

    public void resetPlayerProgress(ServerPlayer player, CompoundTag keep, boolean keepCharacter, boolean keepSkills) {
        Character kept = this.character;
        Skills keptSkills = this.skills;
        load(new CompoundTag());
        if (keepCharacter) this.character = kept;
        if (keepSkills) this.skills = keptSkills;
        if (keep != null) load(keep);
    }

    public void copyFrom(StatsData other) {
        load(other.save());
        this.techniques.copyFrom(other.techniques);
        this.baseTechniques.copyFrom(other.baseTechniques);
        this.fusedData = other.fusedData;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Character", this.character.save());
        tag.m_128365_("Status", this.status.save());
        tag.m_128365_("Resources", this.resources.save());
        tag.m_128365_("Stats", this.stats.save());
        tag.m_128365_("Skills", this.skills.save());
        tag.m_128365_("BaseSkills", this.baseSkills.save());
        tag.m_128365_("Techniques", this.techniques.save());
        tag.m_128365_("BaseTechniques", this.baseTechniques.save());
        tag.m_128365_("BonusStats", this.bonusStats.save());
        tag.m_128365_("Cooldowns", this.cooldowns.save());
        tag.m_128365_("Effects", this.effects.save());
        tag.m_128365_("RacialData", this.racialData.save());
        tag.m_128365_("QuestData", this.playerQuestData.save());
        if (this.fusedData != null) tag.m_128365_("FusedData", this.fusedData.save());
        tag.m_128379_("InitializedHealth", this.initializedHealth);
        return tag;
    }

    public void load(CompoundTag tag) {
        this.character = new Character();
        this.character.load(tag.m_128469_("Character"));
        this.status = new Status();
        this.status.load(tag.m_128469_("Status"));
        this.resources = new Resources();
        this.resources.load(tag.m_128469_("Resources"));
        this.stats = new Stats();
        this.stats.load(tag.m_128469_("Stats"));
        this.skills = new Skills();
        this.skills.load(tag.m_128469_("Skills"));
        this.baseSkills = new Skills();
        this.baseSkills.load(tag.m_128469_("BaseSkills"));
        this.techniques = new Techniques();
        this.techniques.load(tag.m_128469_("Techniques"));
        this.baseTechniques = new Techniques();
        this.baseTechniques.load(tag.m_128469_("BaseTechniques"));
        this.bonusStats = new BonusStats();
        this.bonusStats.load(tag.m_128469_("BonusStats"));
        this.cooldowns = new Cooldowns();
        this.cooldowns.load(tag.m_128469_("Cooldowns"));
        this.effects = new Effects();
        this.effects.load(tag.m_128469_("Effects"));
        this.racialData = new RacialData();
        this.racialData.load(tag.m_128469_("RacialData"));
        this.playerQuestData = new PlayerQuestData();
        this.playerQuestData.load(tag.m_128469_("QuestData"));
        this.fusedData = tag.m_128441_("FusedData") ? FusedData.fromTag(tag.m_128469_("FusedData")) : null;
        this.initializedHealth = tag.m_128471_("InitializedHealth");
        this.dataLoaded = true;
    }
}
