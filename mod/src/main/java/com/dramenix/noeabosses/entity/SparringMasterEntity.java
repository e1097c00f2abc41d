/*
 * Defines a sparring opponent whose behaviour and look are chosen by a style string held in synced
 * entity data. setStyle is the single entry point: it normalises the name, sets dodge chances and,
 * for styles found in SparringStyleCatalog, clears equipment and replaces aura and skill colours.
 * The same style drives getGeckolibModelName, which prefers the catalog model and falls back to a
 * fixed table. Damage first goes through WhisCombatDodgePolicy, which can cancel the hit and show
 * a dodge effect. The style is saved and reloaded through setStyle so its settings are reapplied.
 */
package com.dramenix.noeabosses.entity;

import com.dramenix.noeabosses.SparringStyleCatalog;
import com.dramenix.noeabosses.WhisCombatDodgePolicy;
import com.dragonminez.common.init.MainItems;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class SparringMasterEntity extends DBSagasEntity {
    /**
     * Synced style name, registered with the default "roshi" in m_8097_; that default is what
     * remains when no saved style is loaded.
     */
    private static final EntityDataAccessor<String> STYLE = SynchedEntityData.m_135353_(
            SparringMasterEntity.class, EntityDataSerializers.f_135030_);

    /**
     * Base setup shared by every style. setStyle later overrides the dodge settings and, for
     * catalog styles, the aura and skill colours, but leaves movement, combo and ki skills as set
     * here.
     */
    public SparringMasterEntity(EntityType<? extends Monster> type, Level level) {
        super((EntityType) type, level);
        setCanFly(true); setDBZStyle(0); setAuraType("base"); setAuraColor(0xF4D35E);
        setSkillColors(0xF4D35E, 0xFFFFFF, 0x8B5A00); setTextureVariant(0);
        setTransformationDisabled(true); setAiTierById(3); setBattlePower(1);
        setDefaultMovementSpeed(0.32D); setDefaultAttackSpeed(5D); setFlySpeed(0.36D); setKiBlastSpeed(1.25F);
        setEvade(true, 70); setZanzoken(1, 100); setCombo(0, 80);
        addKiSkill(KiSkillType.GENERIC_KI_WAVE, 150, 0.9F);
        addKiSkill(KiSkillType.KI_SMALL, 85, 0.75F);
    }

    @Override protected void m_8097_() { super.m_8097_(); this.f_19804_.m_135372_(STYLE, "roshi"); }

    /**
     * A null or blank name becomes "roshi". The else branch matters when changing styles: leaving
     * "whis_custom" restores the 70 and 100 chances and turns wild sense off. Styles absent from
     * the catalog keep whatever equipment and aura were already set.
     */
    public void setStyle(String style) {
        String clean = style == null || style.isBlank() ? "roshi" : style;
        this.f_19804_.m_135381_(STYLE, clean);
        if ("whis_custom".equals(clean)) {
            setEvade(true, 1);
            setWildSense(true, 1);
            setZanzoken(1, 1);
        } else {
            setEvade(true, 70);
            setWildSense(false, 0);
            setZanzoken(1, 100);
        }

        // Catalog styles supply their own aura and reset the rendered equipment.
        SparringStyleCatalog.Style external = SparringStyleCatalog.get(clean);
        if (external != null) {
            clearRenderedEquipment();
            setAuraType(external.auraType());
            setAuraColor(external.auraColor());
            setSkillColors(external.auraColor(), 0xFFFFFF, darken(external.auraColor()));
            // The catalog branch cleared all six slots just before, so this off-hand item is the
            // only equipment setStyle leaves on these two styles.
            if ("goku_black".equals(clean) || "goku_black_rose".equals(clean)) {
                this.m_8061_(EquipmentSlot.OFFHAND, new ItemStack(MainItems.GREEN_POTHALA_PAIR.get()));
            }
        }
    }

    private void clearRenderedEquipment() {
        this.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        this.m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
    }

    /**
     * Scales each RGB channel to two fifths with integer division and drops any bits above the low
     * 24. For example, 0xF4D35E gives channels 97, 84 and 37, which is 0x615425.
     */
    private static int darken(int color) {
        int r = ((color >> 16) & 0xFF) * 2 / 5;
        int g = ((color >> 8) & 0xFF) * 2 / 5;
        int b = (color & 0xFF) * 2 / 5;
        return (r << 16) | (g << 8) | b;
    }

    private void equipGokuBlack() {
        this.m_8061_(EquipmentSlot.CHEST,
                new ItemStack(MainItems.BLACKGOKU_ARMOR.get(ArmorItem.Type.CHESTPLATE).get()));
        this.m_8061_(EquipmentSlot.LEGS,
                new ItemStack(MainItems.BLACKGOKU_ARMOR.get(ArmorItem.Type.LEGGINGS).get()));
        this.m_8061_(EquipmentSlot.FEET,
                new ItemStack(MainItems.BLACKGOKU_ARMOR.get(ArmorItem.Type.BOOTS).get()));
        this.m_8061_(EquipmentSlot.OFFHAND,
                new ItemStack(MainItems.GREEN_POTHALA_PAIR.get()));
    }
    public String getStyle() { return this.f_19804_.m_135370_(STYLE); }

    /**
     * The attacker flag passed to the policy is whether source.m_7639_() is non-null, and the
     * random value comes from m_217043_(). A dodge returns false, so the parent never sees the
     * hit.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        Entity attacker = source == null ? null : source.m_7639_();
        // Any one of the three tags marks this entity as a combat fighter for the dodge policy.
        boolean combatFighter = m_19880_().contains("noeabosses.sparring_enemy")
                || m_19880_().contains("noeabosses.spectate_fighter")
                || m_19880_().contains("noeabosses.top_fighter");
        if (WhisCombatDodgePolicy.shouldDodge(getStyle(), combatFighter,
                attacker != null, amount, m_217043_().m_188500_())) {
            performWhisDodgeEffect();
            return false;
        }
        return super.m_6469_(source, amount);
    }

    /**
     * Sets the evading flag on every dodge but spawns the seven particles only when the level is a
     * ServerLevel, at 55 percent of m_20206_() above m_20186_().
     */
    private void performWhisDodgeEffect() {
        setEvading(true);
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + m_20206_() * 0.55D,
                    m_20189_(), 7, 0.24D, 0.42D, 0.24D, 0.035D);
        }
    }

    /**
     * Catalog entries take precedence over the built-in table, and any unknown style name falls
     * through to the "noea_spar_roshi" model.
     */
    @Override public String getGeckolibModelName() {
        SparringStyleCatalog.Style external = SparringStyleCatalog.get(getStyle());
        if (external != null) return external.model();
        return switch (getStyle()) { case "beerus_custom" -> "beerus_custom"; case "whis_custom" -> "whis_custom"; case "karin" -> "noea_spar_karin"; case "oldkai" -> "noea_spar_oldkai"; case "goku_black" -> "saga_goku"; case "goku_black_rose" -> "saga_goku_ssj"; default -> "noea_spar_roshi"; };
    }

    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128359_("NoeaSparStyle", getStyle()); }
    /**
     * Loading routes through setStyle, so dodge chances and catalog visuals are rebuilt; when the
     * key is absent, the default from m_8097_ stays.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("NoeaSparStyle")) setStyle(tag.m_128461_("NoeaSparStyle")); }
}
