/*
 * Whenever the active form group is "absorbed", replaces the character's active form data and
 * active stack form data with a form decoded from the bound player's selected absorption record.
 * noea$bindAbsorbedOwner has to run first. Without an owner, the snapshot lookup yields null and
 * the Majin Android check yields false, so both injected getters return null for the absorbed
 * group. The decoded snapshot is cached by its JSON text, and the Majin Android body copy is
 * cached by the config instance it was built from. Repeated getter calls therefore reuse the same
 * objects until one of those sources changes.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.AbsorbedCharacterAccess;
import com.dramenix.noeabosses.AbsorbedForms;
import com.dramenix.noeabosses.MajinAbsorptionService;
import com.dramenix.noeabosses.MajinAndroidEvents;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Exposes the selected absorbed form through the character's form data. */
@Mixin(value = com.dragonminez.common.stats.character.Character.class, remap = false)
public abstract class AbsorbedCharacterMixin implements AbsorbedCharacterAccess {

    /**
     * Player whose absorption data feeds every lookup here; it stays null until
     * noea$bindAbsorbedOwner is called.
     */
    @Unique private Player noea$absorbedOwner;

    /**
     * JSON of the record decoded last; noea$snapshot compares it with the current record's
     * formJson to decide whether to decode again.
     */
    @Unique private String noea$absorbedJson = "";

    @Unique private AbsorbedForms.Snapshot noea$absorbedSnapshot;

    /**
     * Config instance that noea$majinCopy was built from. It is compared by identity, so a
     * different FormData object forces a rebuild even if its contents are equal.
     */
    @Unique private FormConfig.FormData noea$majinBodySource;

    /**
     * Derived from the current snapshot, so it is cleared whenever the snapshot is decoded again.
     */
    @Unique private FormConfig.FormData noea$majinCopy;

    @Override
    public void noea$bindAbsorbedOwner(Player player) {
        this.noea$absorbedOwner = player;
    }

    @Override
    public boolean noea$isMajinAndroidCopy() {
        // Casting through Object lets this mixin call the target class's own getters on itself.
        var character = (com.dragonminez.common.stats.character.Character) (Object) this;
        // All three gates must pass: an owner is bound, the race is eligible, and the active group
        // is "absorbed".
        if (this.noea$absorbedOwner == null || !MajinAndroidEvents.eligibleRace(character)
                || !"absorbed".equals(character.getActiveFormGroup())) {
            return false;
        }
        // When f_46443_ is false, the state comes from the owner's persistent NBT; otherwise it
        // comes from V090ClientState.renderView.
        if (!this.noea$absorbedOwner.m_9236_().f_46443_) {
            CompoundTag tag = this.noea$absorbedOwner.getPersistentData().m_128469_("DragonBlockNoeaV090");
            ListTag absorptions = tag.m_128437_("absorptions", 10);
            // When m_128441_ reports false, active becomes -1, which fails the range check below.
            int active = tag.m_128441_("activeAbsorption") ? tag.m_128451_("activeAbsorption") : -1;
            // Example: with activeAbsorption 2 and three stored records, record 2's stableId must
            // equal the character's active form; with two records the result is false.
            return tag.m_128471_("majinAndroidAbsorption") && active >= 0 && active < absorptions.size()
                    && absorptions.m_128728_(active).m_128461_("stableId").equals(character.getActiveForm());
        }
        // Applies the same flag, range and stableId checks to the V090Data view keyed by the
        // owner's m_20148_.
        V090Data data = V090ClientState.renderView(this.noea$absorbedOwner.m_20148_());
        return data.majinAndroidAbsorption && data.activeAbsorption >= 0
                && data.activeAbsorption < data.absorptions().size()
                && data.absorptions().get(data.activeAbsorption).stableId().equals(character.getActiveForm());
    }

    @Unique
    private AbsorbedForms.Snapshot noea$snapshot() {
        // Returns null when there is no owner, the active index is out of range, or the selected
        // record's stableId differs from the active form.
        if (this.noea$absorbedOwner == null) return null;
        var data = MajinAbsorptionService.data(this.noea$absorbedOwner);
        if (data.activeAbsorption < 0 || data.activeAbsorption >= data.absorptions().size()) return null;
        var record = data.absorptions().get(data.activeAbsorption);
        if (!record.stableId().equals(((com.dragonminez.common.stats.character.Character) (Object) this).getActiveForm())) return null;
        // Decodes again only when the JSON text changes, so unchanged records reuse the cached
        // snapshot.
        if (!record.formJson().equals(this.noea$absorbedJson)) {
            this.noea$absorbedJson = record.formJson();
            this.noea$absorbedSnapshot = AbsorbedForms.read(this.noea$absorbedJson);
            this.noea$majinCopy = null;
        }
        return this.noea$absorbedSnapshot;
    }

    @Inject(method = "getActiveFormData", at = @At("HEAD"), cancellable = true, remap = false)
    private void noea$absorbedForm(CallbackInfoReturnable<FormConfig.FormData> cir) {
        // For any other group the original getter runs unchanged.
        if (!"absorbed".equals(((com.dragonminez.common.stats.character.Character) (Object) this).getActiveFormGroup()))
            return;
        var snapshot = this.noea$snapshot();
        if (snapshot != null && this.noea$isMajinAndroidCopy()) {
            var body = ConfigManager.getForm("human", "majinandroidforms", "majinandroid");
            // Rebuilds when there is no copy yet or when the config lookup returned a different
            // object than last time.
            if (this.noea$majinCopy == null || body != this.noea$majinBodySource) {
                this.noea$majinBodySource = body;
                this.noea$majinCopy = AbsorbedForms.majinAndroidBody(snapshot.form(), body);
            }
            cir.setReturnValue(this.noea$majinCopy);
            return;
        }
        // For the absorbed group the original method never runs; without a snapshot the result is
        // null.
        cir.setReturnValue(snapshot == null ? null : snapshot.form());
    }

    @Inject(method = "getActiveStackFormData", at = @At("HEAD"), cancellable = true, remap = false)
    private void noea$absorbedStack(CallbackInfoReturnable<FormConfig.FormData> cir) {
        // Keyed on the stack group rather than the active group, so the stack and regular
        // overrides are independent.
        if (!"absorbed".equals(((com.dragonminez.common.stats.character.Character) (Object) this).getActiveStackFormGroup()))
            return;
        var snapshot = this.noea$snapshot();
        cir.setReturnValue(snapshot == null ? null : snapshot.stack());
    }
}
