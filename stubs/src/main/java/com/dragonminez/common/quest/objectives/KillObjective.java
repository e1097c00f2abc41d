// Stand-in for the host mod's kill objective: which entity, how many, its stats, spawn and count modes
package com.dragonminez.common.quest.objectives;

import com.dragonminez.common.quest.QuestObjective;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public class KillObjective extends QuestObjective {
    public enum SpawnMode {
        NONE, QUEST
    }

    public enum CountMode {
        ANY, QUEST_SPAWNED_ONLY
    }

    private final String entityId;
    private final double health;
    private final double meleeDamage;
    private final double kiDamage;
    private final SpawnMode spawnMode;
    private final CountMode countMode;
    private final int textureVariant;
    private final int aiTier;
    private final boolean boss;
    private final String displayName;

    public KillObjective(String entityId, int count, double health, double meleeDamage, double kiDamage, SpawnMode spawnMode,
                         CountMode countMode, int textureVariant, int aiTier, boolean boss, String displayName, String form,
                         String formGroup, String stackForm, String stackFormGroup, String spawnLocation, String dimension) {
        super(ObjectiveType.KILL, count);
        this.entityId = entityId;
        this.health = health;
        this.meleeDamage = meleeDamage;
        this.kiDamage = kiDamage;
        this.spawnMode = spawnMode;
        this.countMode = countMode;
        this.textureVariant = textureVariant;
        this.aiTier = aiTier;
        this.boss = boss;
        this.displayName = displayName;
    }

    public String getEntityId() {
        return this.entityId;
    }

    public EntityType<?> resolveEntityType() {
        return ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.parse(this.entityId));
    }

    public double getHealth() {
        return this.health;
    }

    public double getMeleeDamage() {
        return this.meleeDamage;
    }

    public double getKiDamage() {
        return this.kiDamage;
    }

    public int getTextureVariant() {
        return this.textureVariant;
    }

    public int getAiTier() {
        return this.aiTier;
    }
}
