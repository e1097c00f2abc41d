// Stand-in for the host mod's saga fighter: turns on whoever hurts it; battle power, ki blast damage, flight, casting and combo state, ki skill pool, its next form once worn down
package com.dragonminez.common.init.entities.sagas;

import com.dragonminez.common.init.entities.IBattlePower;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;
import net.minecraftforge.registries.ForgeRegistries;

public class DBSagasEntity extends Monster implements GeoEntity, IBattlePower {
    public enum ComboType {
        BASIC, AIR, RAPID_KICKS, METEOR_COMBINATION, KI_CHARGE_ATTACK
    }

    public enum KiSkillType {
        KI_SMALL, GENERIC_KI_WAVE, KI_VOLLEY, KI_AIR_VOLLEY, KI_EXPLOSION, KI_LASER, KI_BARRIER, DEATH_BALL, BIG_BANG, MAKANKOSAPPO, KIENZAN, KAMEHAMEHA
    }

    public enum SkillRole {
        MELEE, RANGED, RANGED_TRAVEL, DEFENSE
    }

    public static class KiSkill {
        public final KiSkillType type;
        public final SkillRole role;
        public final int cooldown;
        public final float targetRange;
        public final int mainColor;
        public final int borderColor;
        public final int outlineColor;
        public int currentCooldown;

        public KiSkill(KiSkillType type, SkillRole role, int cooldown, float targetRange, int mainColor, int borderColor, int outlineColor) {
            this.type = type;
            this.role = role;
            this.cooldown = cooldown;
            this.targetRange = targetRange;
            this.mainColor = mainColor;
            this.borderColor = borderColor;
            this.outlineColor = outlineColor;
        }
    }

    private static final Map<String, String> NEXT_FORMS = Map.of(
            "saga_freezer_first", "saga_freezer_second", "saga_freezer_second", "saga_freezer_third",
            "saga_freezer_third", "saga_freezer_base", "saga_cell_imperfect", "saga_cell_semiperfect",
            "saga_cell_semiperfect", "saga_cell_perfect", "saga_garlick_jr", "saga_garlick_jr_transformed",
            "saga_janemba_fat", "saga_super_janemba");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final List<KiSkill> skillPool = new ArrayList<>();
    private int battlePower;
    private float kiBlastDamage;
    private float kiBlastSpeed = 1.0F;
    private double defaultMovementSpeed = 0.25D;
    private double defaultAttackSpeed = 1.0D;
    private double flySpeed = 0.5D;
    private boolean canFly;
    private boolean flying;
    private boolean flyingFast;
    private boolean casting;
    private boolean kiCharge;
    private boolean transforming;
    private boolean transformationDisabled;
    private boolean stunned;
    private int aiTierId;
    private int dbzStyle;
    private int textureVariant;
    private String auraType = "";
    private int auraColor;
    private int[] skillColors = new int[3];
    private float scaleVal = 1.0F;
    private int comboChance;
    private final java.util.EnumSet<ComboType> allowedCombos = java.util.EnumSet.noneOf(ComboType.class);
    private int comboStyle;
    private int comboCooldown;
    private boolean canEvade;
    private int evadeChance;
    private boolean evading;
    private boolean wildSense;
    private int wildSenseChance;
    private int zanzokenLevel;
    private int zanzokenChance;
    private boolean lightning;
    private int lightningColor;
    private KiSkill currentSkill;
    private ComboType currentCombo;

    public DBSagasEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8099_() {
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
    }

    /** Once worn down to half its health, a fighter with a next form takes it, at full health. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(this.m_6095_());
        String next = id == null ? null : NEXT_FORMS.get(id.m_135815_());
        if (hurt && next != null && this.m_6084_() && !this.transforming && !this.transformationDisabled && !this.m_9236_().f_46443_
                && this.m_21223_() <= this.m_21233_() / 2.0F
                && ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(id.m_135827_(), next)).m_20615_(this.m_9236_()) instanceof DBSagasEntity form) {
            this.transforming = true;
            finishTransformationSpawn(form, true);
        }
        return hurt;
    }

    /** The next form takes this one's place, maximum health, target and health (or full health), and this one is gone. */
    public void finishTransformationSpawn(DBSagasEntity newEntity, boolean fullHealth) {
        if (newEntity == null) return;
        newEntity.m_7678_(this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_(), this.m_146909_());
        AttributeInstance maxHealth = newEntity.m_21051_(Attributes.f_22276_);
        if (maxHealth != null) maxHealth.m_22100_(this.m_21233_());
        newEntity.m_21153_(fullHealth ? newEntity.m_21233_() : this.m_21223_());
        newEntity.m_6710_(this.m_5448_());
        this.m_9236_().m_7967_(newEntity);
        this.m_146870_();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_().m_22268_(Attributes.f_22276_, 100.0D).m_22268_(Attributes.f_22281_, 5.0D);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }

    public String getGeckolibModelName() {
        return "";
    }

    @Override
    public int getBattlePower() {
        return this.battlePower;
    }

    @Override
    public void setBattlePower(int battlePower) {
        this.battlePower = battlePower;
    }

    public float getKiBlastDamage() {
        return this.kiBlastDamage;
    }

    public void setKiBlastDamage(float kiBlastDamage) {
        this.kiBlastDamage = kiBlastDamage;
    }

    public void setKiBlastSpeed(float kiBlastSpeed) {
        this.kiBlastSpeed = kiBlastSpeed;
    }

    public void setDefaultMovementSpeed(double speed) {
        this.defaultMovementSpeed = speed;
    }

    public void setDefaultAttackSpeed(double speed) {
        this.defaultAttackSpeed = speed;
    }

    public void setFlySpeed(double speed) {
        this.flySpeed = speed;
    }

    public void setCanFly(boolean canFly) {
        this.canFly = canFly;
    }

    public boolean isFlying() {
        return this.flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying && this.canFly;
    }

    public boolean isFlyingFast() {
        return this.flyingFast;
    }

    public void setFlyingFast(boolean flyingFast) {
        this.flyingFast = flyingFast;
    }

    public boolean isCasting() {
        return this.casting;
    }

    public void setCasting(boolean casting) {
        this.casting = casting;
    }

    public void setKiCharge(boolean kiCharge) {
        this.kiCharge = kiCharge;
    }

    public boolean isTransforming() {
        return this.transforming;
    }

    public void setTransforming(boolean transforming) {
        this.transforming = transforming;
    }

    public void setTransformationDisabled(boolean disabled) {
        this.transformationDisabled = disabled;
    }

    public boolean isStunned() {
        return this.stunned;
    }

    public int getAiTierId() {
        return this.aiTierId;
    }

    public void setAiTierById(int aiTierId) {
        this.aiTierId = aiTierId;
    }

    public void setDBZStyle(int style) {
        this.dbzStyle = style;
    }

    public int getTextureVariant() {
        return this.textureVariant;
    }

    public void setTextureVariant(int variant) {
        this.textureVariant = variant;
    }

    public String getAuraType() {
        return this.auraType;
    }

    public void setAuraType(String auraType) {
        this.auraType = auraType;
    }

    public void setAuraColor(int color) {
        this.auraColor = color;
    }

    public void setSkillColors(int main, int border, int outline) {
        this.skillColors = new int[]{main, border, outline};
    }

    public void addKiSkill(KiSkillType type, int cooldownTicks, float targetRange, int main, int border, int outline) {
        SkillRole role = switch (type) {
            case KI_BARRIER -> SkillRole.DEFENSE;
            case GENERIC_KI_WAVE, KI_LASER, MAKANKOSAPPO, KIENZAN, DEATH_BALL, BIG_BANG, KAMEHAMEHA -> SkillRole.RANGED_TRAVEL;
            default -> SkillRole.RANGED;
        };
        this.skillPool.add(new KiSkill(type, role, cooldownTicks, targetRange, main, border, outline));
    }

    public void addKiSkill(KiSkillType type, int cooldownTicks, float targetRange) {
        addKiSkill(type, cooldownTicks, targetRange, this.skillColors[0], this.skillColors[1], this.skillColors[2]);
    }

    public float getScaleVal() {
        return this.scaleVal;
    }

    public void setScaleVal(float scale) {
        this.scaleVal = scale;
    }

    public void setAllowedCombos(int chance, ComboType... combos) {
        this.comboChance = chance;
        this.allowedCombos.clear();
        this.allowedCombos.addAll(java.util.List.of(combos));
    }

    public void setCombo(int style, int cooldown) {
        this.comboStyle = style;
        this.comboCooldown = cooldown;
    }

    public void setEvade(boolean canEvade, int chance) {
        this.canEvade = canEvade;
        this.evadeChance = chance;
    }

    public void setEvading(boolean evading) {
        this.evading = evading;
    }

    public void setWildSense(boolean wildSense, int chance) {
        this.wildSense = wildSense;
        this.wildSenseChance = chance;
    }

    public void setZanzoken(int level, int chance) {
        this.zanzokenLevel = level;
        this.zanzokenChance = chance;
    }

    public void setZanzoken(boolean enabled, int chance) {
        setZanzoken(enabled ? 1 : 0, chance);
    }

    public void setLightning(boolean lightning) {
        this.lightning = lightning;
    }

    public void setLightningColor(int color) {
        this.lightningColor = color;
    }

    public List<KiSkill> getSkillPool() {
        return this.skillPool;
    }

    public boolean hasSkillReady() {
        return this.currentSkill == null && this.skillPool.stream().anyMatch(skill -> skill.currentCooldown <= 0);
    }

    public void startSkill(KiSkill skill) {
        this.currentSkill = skill;
        this.casting = true;
        skill.currentCooldown = skill.cooldown;
    }

    public void stopCasting() {
        this.currentSkill = null;
        this.casting = false;
        this.kiCharge = false;
    }

    public void stopCombo() {
        this.currentCombo = null;
    }

    public void interruptCombo() {
        this.currentCombo = null;
    }

    public void rotateBodyToTarget(LivingEntity target) {
        double dx = target.m_20185_() - m_20185_();
        double dz = target.m_20189_() - m_20189_();
        float yaw = (float) (Math.atan2(dz, dx) * 180.0D / Math.PI) - 90.0F;
        m_146922_(yaw);
    }
}
