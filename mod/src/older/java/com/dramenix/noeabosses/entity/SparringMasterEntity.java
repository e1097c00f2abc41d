/*
 * Configures a flying sparring opponent on the DBSagasEntity base whose look and evasion depend on
 * a synced style string. setStyle sets evasion for that style and, for styles found in
 * SparringStyleCatalog, clears equipment and applies the catalog's aura and colors. The model name
 * comes from the same string, catalog entries first. Incoming damage is first offered to
 * WhisCombatDodgePolicy, which can cancel the hit with a particle effect. The style is saved, and
 * loading passes it back through setStyle so the derived settings are rebuilt.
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
     * Synced style with a default of "roshi"; it drives both setStyle's settings and the model
     * name.
     */
    private static final EntityDataAccessor<String> STYLE =
            SynchedEntityData.m_135353_(SparringMasterEntity.class, EntityDataSerializers.f_135030_);

    public SparringMasterEntity(EntityType<? extends Monster> type, Level level) {
        super((EntityType) type, level);
        // Base combat and look settings; setStyle later overrides evasion and, for catalog styles,
        // the aura and skill colors.
        setCanFly(true); setDBZStyle(0); setAuraType("base"); setAuraColor(0xF4D35E); setSkillColors(0xF4D35E, 0xFFFFFF, 0x8B5A00);
        setTextureVariant(0); setTransformationDisabled(true); setAiTierById(3); setBattlePower(1);
        setDefaultMovementSpeed(0.32D); setDefaultAttackSpeed(5.0D); setFlySpeed(0.36D); setKiBlastSpeed(1.25F);
        setEvade(true, 70); setZanzoken(true, 100); setCombo(0, 80);
        addKiSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 150, 0.9F); addKiSkill(DBSagasEntity.KiSkillType.KI_SMALL, 85, 0.75F);
    }

    @Override protected void m_8097_() { super.m_8097_(); f_19804_.m_135372_(STYLE, "roshi"); }
    public void setStyle(String style) {
        // Null or blank input falls back to "roshi", so the synced value is never empty.
        String resolved = style == null || style.isBlank() ? "roshi" : style;
        f_19804_.m_135381_(STYLE, resolved); // the model is selected from this.
        // whis_custom sets evade, wild sense and zanzoken with value 1; every other style restores
        // the constructor's 70 and 100 and turns wild sense off.
        if ("whis_custom".equals(resolved)) { setEvade(true, 1); setWildSense(true, 1); setZanzoken(true, 1); }
        else { setEvade(true, 70); setWildSense(false, 0); setZanzoken(true, 100); }

        SparringStyleCatalog.Style custom = SparringStyleCatalog.get(resolved);
        // Styles not in the catalog keep their current equipment and colors.
        if (custom != null) {
            clearRenderedEquipment();
            setAuraType(custom.auraType()); setAuraColor(custom.auraColor());
            setSkillColors(custom.auraColor(), 0xFFFFFF, darken(custom.auraColor()));
            // Set after clearRenderedEquipment, so the offhand item survives the reset for these
            // two styles.
            if ("goku_black".equals(resolved) || "goku_black_rose".equals(resolved)) {
                m_8061_(EquipmentSlot.OFFHAND, new ItemStack(MainItems.GREEN_POTHALA_PAIR.get()));
            }
        }
    }
    private void clearRenderedEquipment() {
        m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.CHEST, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.LEGS, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.FEET, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        m_8061_(EquipmentSlot.OFFHAND, ItemStack.f_41583_);
    }
    /**
     * Scales each RGB channel to two fifths with truncation, e.g. 0xF4D35E gives 0x615425 (244→97,
     * 211→84, 94→37); alpha bits are dropped.
     */
    private static int darken(int color) {
        int red = ((color >> 16) & 0xFF) * 2 / 5, green = ((color >> 8) & 0xFF) * 2 / 5, blue = (color & 0xFF) * 2 / 5;
        return (red << 16) | (green << 8) | blue;
    }

    private void equipGokuBlack() {
        m_8061_(EquipmentSlot.CHEST, new ItemStack(MainItems.BLACKGOKU_ARMOR.get(ArmorItem.Type.CHESTPLATE).get()));
        m_8061_(EquipmentSlot.LEGS, new ItemStack(MainItems.BLACKGOKU_ARMOR.get(ArmorItem.Type.LEGGINGS).get()));
        m_8061_(EquipmentSlot.FEET, new ItemStack(MainItems.BLACKGOKU_ARMOR.get(ArmorItem.Type.BOOTS).get()));
        m_8061_(EquipmentSlot.OFFHAND, new ItemStack(MainItems.GREEN_POTHALA_PAIR.get()));
    }
    public String getStyle() { return f_19804_.m_135370_(STYLE); }
    @Override public boolean m_6469_(DamageSource source, float amount) {
        // The causing entity's presence, the amount, a random number in [0,1) and whether one of
        // three fighter tags is present all go to the dodge policy.
        Entity attacker = source == null ? null : source.m_7639_();
        boolean combatFighter = m_19880_().contains("noeabosses.sparring_enemy")
                || m_19880_().contains("noeabosses.spectate_fighter")
                || m_19880_().contains("noeabosses.top_fighter");
        if (WhisCombatDodgePolicy.shouldDodge(getStyle(), combatFighter, attacker != null, amount, m_217043_().m_188500_())) {
            performWhisDodgeEffect();
            // Returning false cancels the hit, so the base class never sees the damage.
            return false;
        }
        return super.m_6469_(source, amount);
    }

    private void performWhisDodgeEffect() {
        setEvading(true);
        if (m_9236_() instanceof ServerLevel serverLevel) {
            // Sends 7 particles from the server at 55% of body height, spread 0.24 horizontally
            // and 0.42 vertically.
            serverLevel.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + m_20206_() * 0.55D,
                    m_20189_(), 7, 0.24D, 0.42D, 0.24D, 0.035D);
        }
    }
    @Override public String getGeckolibModelName() {
        SparringStyleCatalog.Style custom = SparringStyleCatalog.get(getStyle());
        if (custom != null) return custom.model();
        // Known style names map to fixed models; any other value falls back to the roshi model.
        return switch (getStyle()) {
            case "beerus_custom" -> "beerus_custom";
            case "whis_custom" -> "whis_custom";
            case "karin" -> "noea_spar_karin";
            case "oldkai" -> "noea_spar_oldkai";
            case "goku_black" -> "saga_goku";
            case "goku_black_rose" -> "saga_goku_ssj";
            default -> "noea_spar_roshi";
        };
    }
    @Override public void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128359_("NoeaSparStyle", getStyle()); }
    /**
     * Without the key the default "roshi" stays and setStyle isn't called, so evasion keeps its
     * constructor values.
     */
    @Override public void m_7378_(CompoundTag tag) { super.m_7378_(tag); if (tag.m_128441_("NoeaSparStyle")) setStyle(tag.m_128461_("NoeaSparStyle")); }
}
