// Stand-in for the host mod's player status: creation, fusion, flight and combat flags, saved to NBT
package com.dragonminez.common.stats.character;

import com.dragonminez.common.stats.extras.ActionMode;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;

public class Status {
    private boolean hasCreatedCharacter = false;
    private boolean alive = true;
    private boolean fused = false;
    private boolean fusionLeader = false;
    private String fusionName = "";
    private String fusionType = "";
    private int fusionTimer = 0;
    private int potaraPoseTimer = 0;
    private boolean actionCharging = false;
    private boolean chargingKi = false;
    private boolean blocking = false;
    private boolean stunEffect = false;
    private boolean knockedDown = false;
    private boolean strikeLocked = false;
    private int flightMode = 0;
    private boolean androidUpgraded = false;
    private boolean permanentAura = false;
    private boolean auraActive = false;
    private boolean tailVisible = true;
    private boolean forceHalo = false;
    private int tempReturnTimer = 0;
    private UUID fusionPartnerUUID;
    private UUID potaraPartnerUUID;
    private CompoundTag originalAppearance = new CompoundTag();
    private ActionMode selectedAction = ActionMode.FORM;
    private boolean canRecustomize = false;

    public boolean isHasCreatedCharacter() {
        return this.hasCreatedCharacter;
    }

    public void setHasCreatedCharacter(boolean hasCreatedCharacter) {
        this.hasCreatedCharacter = hasCreatedCharacter;
    }

    public boolean isAlive() {
        return this.alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public boolean isFused() {
        return this.fused;
    }

    public void setFused(boolean fused) {
        this.fused = fused;
    }

    public boolean isFusionLeader() {
        return this.fusionLeader;
    }

    public void setFusionLeader(boolean fusionLeader) {
        this.fusionLeader = fusionLeader;
    }

    public String getFusionName() {
        return this.fusionName;
    }

    public void setFusionName(String fusionName) {
        this.fusionName = fusionName;
    }

    public void setFusionType(String fusionType) {
        this.fusionType = fusionType;
    }

    public int getFusionTimer() {
        return this.fusionTimer;
    }

    public void setFusionTimer(int fusionTimer) {
        this.fusionTimer = fusionTimer;
    }

    public void setPotaraPoseTimer(int potaraPoseTimer) {
        this.potaraPoseTimer = potaraPoseTimer;
    }

    public boolean isActionCharging() {
        return this.actionCharging;
    }

    public void setActionCharging(boolean actionCharging) {
        this.actionCharging = actionCharging;
    }

    public boolean isChargingKi() {
        return this.chargingKi;
    }

    public void setChargingKi(boolean chargingKi) {
        this.chargingKi = chargingKi;
    }

    public boolean isBlocking() {
        return this.blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    public boolean isStunEffect() {
        return this.stunEffect;
    }

    public void setStunEffect(boolean stunEffect) {
        this.stunEffect = stunEffect;
    }

    public boolean isKnockedDown() {
        return this.knockedDown;
    }

    public void setKnockedDown(boolean knockedDown) {
        this.knockedDown = knockedDown;
    }

    public boolean isStrikeLocked() {
        return this.strikeLocked;
    }

    public void setStrikeLocked(boolean strikeLocked) {
        this.strikeLocked = strikeLocked;
    }

    public int getFlightMode() {
        return this.flightMode;
    }

    public void setFlightMode(int flightMode) {
        this.flightMode = flightMode;
    }

    public boolean isAndroidUpgraded() {
        return this.androidUpgraded;
    }

    public void setAndroidUpgraded(boolean androidUpgraded) {
        this.androidUpgraded = androidUpgraded;
    }

    public boolean isPermanentAura() {
        return this.permanentAura;
    }

    public void setPermanentAura(boolean permanentAura) {
        this.permanentAura = permanentAura;
    }

    public boolean isAuraActive() {
        return this.auraActive;
    }

    public boolean isTailVisible() {
        return this.tailVisible;
    }

    public void setTailVisible(boolean tailVisible) {
        this.tailVisible = tailVisible;
    }

    public void setForceHalo(boolean forceHalo) {
        this.forceHalo = forceHalo;
    }

    public int getTempReturnTimer() {
        return this.tempReturnTimer;
    }

    public boolean isStunned() {
        return this.stunEffect;
    }

    public UUID getFusionPartnerUUID() {
        return this.fusionPartnerUUID;
    }

    public void setFusionPartnerUUID(UUID partner) {
        this.fusionPartnerUUID = partner;
    }

    public void setPotaraPartnerUUID(UUID partner) {
        this.potaraPartnerUUID = partner;
    }

    public void setOriginalAppearance(CompoundTag appearance) {
        this.originalAppearance = appearance == null ? new CompoundTag() : appearance;
    }

    public boolean isCanRecustomize() {
        return this.canRecustomize;
    }

    public void setCanRecustomize(boolean canRecustomize) {
        this.canRecustomize = canRecustomize;
    }

    public ActionMode getSelectedAction() {
        return this.selectedAction;
    }

    public void setSelectedAction(ActionMode selectedAction) {
        this.selectedAction = selectedAction;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128379_("HasCreatedCharacter", this.hasCreatedCharacter);
        tag.m_128379_("Alive", this.alive);
        tag.m_128379_("Fused", this.fused);
        tag.m_128379_("FusionLeader", this.fusionLeader);
        tag.m_128359_("FusionName", this.fusionName);
        tag.m_128359_("FusionType", this.fusionType);
        tag.m_128405_("FusionTimer", this.fusionTimer);
        tag.m_128405_("PotaraPoseTimer", this.potaraPoseTimer);
        tag.m_128379_("ActionCharging", this.actionCharging);
        tag.m_128379_("ChargingKi", this.chargingKi);
        tag.m_128379_("Blocking", this.blocking);
        tag.m_128379_("StunEffect", this.stunEffect);
        tag.m_128379_("KnockedDown", this.knockedDown);
        tag.m_128379_("StrikeLocked", this.strikeLocked);
        tag.m_128405_("FlightMode", this.flightMode);
        tag.m_128379_("AndroidUpgraded", this.androidUpgraded);
        tag.m_128379_("PermanentAura", this.permanentAura);
        tag.m_128379_("AuraActive", this.auraActive);
        tag.m_128379_("TailVisible", this.tailVisible);
        tag.m_128379_("ForceHalo", this.forceHalo);
        tag.m_128405_("TempReturnTimer", this.tempReturnTimer);
        if (this.fusionPartnerUUID != null) tag.m_128362_("FusionPartnerUUID", this.fusionPartnerUUID);
        if (this.potaraPartnerUUID != null) tag.m_128362_("PotaraPartnerUUID", this.potaraPartnerUUID);
        tag.m_128365_("OriginalAppearance", this.originalAppearance.m_6426_());
        tag.m_128359_("SelectedAction", this.selectedAction.name());
        tag.m_128379_("CanRecustomize", this.canRecustomize);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.m_128441_("HasCreatedCharacter")) this.hasCreatedCharacter = tag.m_128471_("HasCreatedCharacter");
        if (tag.m_128441_("Alive")) this.alive = tag.m_128471_("Alive");
        if (tag.m_128441_("Fused")) this.fused = tag.m_128471_("Fused");
        if (tag.m_128441_("FusionLeader")) this.fusionLeader = tag.m_128471_("FusionLeader");
        if (tag.m_128441_("FusionName")) this.fusionName = tag.m_128461_("FusionName");
        if (tag.m_128441_("FusionType")) this.fusionType = tag.m_128461_("FusionType");
        if (tag.m_128441_("FusionTimer")) this.fusionTimer = tag.m_128451_("FusionTimer");
        if (tag.m_128441_("PotaraPoseTimer")) this.potaraPoseTimer = tag.m_128451_("PotaraPoseTimer");
        if (tag.m_128441_("ActionCharging")) this.actionCharging = tag.m_128471_("ActionCharging");
        if (tag.m_128441_("ChargingKi")) this.chargingKi = tag.m_128471_("ChargingKi");
        if (tag.m_128441_("Blocking")) this.blocking = tag.m_128471_("Blocking");
        if (tag.m_128441_("StunEffect")) this.stunEffect = tag.m_128471_("StunEffect");
        if (tag.m_128441_("KnockedDown")) this.knockedDown = tag.m_128471_("KnockedDown");
        if (tag.m_128441_("StrikeLocked")) this.strikeLocked = tag.m_128471_("StrikeLocked");
        if (tag.m_128441_("FlightMode")) this.flightMode = tag.m_128451_("FlightMode");
        if (tag.m_128441_("AndroidUpgraded")) this.androidUpgraded = tag.m_128471_("AndroidUpgraded");
        if (tag.m_128441_("PermanentAura")) this.permanentAura = tag.m_128471_("PermanentAura");
        if (tag.m_128441_("AuraActive")) this.auraActive = tag.m_128471_("AuraActive");
        if (tag.m_128441_("TailVisible")) this.tailVisible = tag.m_128471_("TailVisible");
        if (tag.m_128441_("ForceHalo")) this.forceHalo = tag.m_128471_("ForceHalo");
        if (tag.m_128441_("TempReturnTimer")) this.tempReturnTimer = tag.m_128451_("TempReturnTimer");
        this.fusionPartnerUUID = tag.m_128403_("FusionPartnerUUID") ? tag.m_128342_("FusionPartnerUUID") : null;
        this.potaraPartnerUUID = tag.m_128403_("PotaraPartnerUUID") ? tag.m_128342_("PotaraPartnerUUID") : null;
        this.originalAppearance = tag.m_128469_("OriginalAppearance");
        this.canRecustomize = tag.m_128471_("CanRecustomize");
        if (tag.m_128441_("SelectedAction")) this.selectedAction = ActionMode.valueOf(tag.m_128461_("SelectedAction"));
    }
}
