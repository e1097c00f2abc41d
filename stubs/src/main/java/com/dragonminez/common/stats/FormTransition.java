// Stand-in for the host mod's form transition looks: the form and stack form a character shows, and a charge or revert toward one
package com.dragonminez.common.stats;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.character.Character;

public class FormTransition {
    public record Look(String formGroup, String form, FormConfig.FormData formData, String stackGroup, String stack,
                       FormConfig.FormData stackData) {
        public static Look current(Character character) {
            return new Look(character.getActiveFormGroup(), character.getActiveForm(), character.getActiveFormData(),
                    character.getActiveStackFormGroup(), character.getActiveStackForm(), character.getActiveStackFormData());
        }

        public boolean hasForm() {
            return this.form != null && !this.form.isEmpty();
        }

        public boolean hasStack() {
            return this.stack != null && !this.stack.isEmpty();
        }
    }

    public record Charge(Look look, float progress) {
    }

    public record Revert(Look look, float progress) {
    }
}
