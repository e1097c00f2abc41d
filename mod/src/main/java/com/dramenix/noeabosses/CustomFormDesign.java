/*
 * Holds one Created Form design, made up of name, styles, toggles, eight colours, three stat
 * points and an appearance, for two form slots. Designs are built from defaults, from a V090Data
 * slot or from a network buffer. valid checks ranges and the stat total. apply writes a design
 * into the slot picked by tier and then calls data.sanitize. Tier 2 and above selects the second
 * slot, and every lower tier selects the first.
 */
package com.dramenix.noeabosses;

import net.minecraft.network.FriendlyByteBuf;

/** Immutable Created Form design sent over the network and stored in player data. */
public record CustomFormDesign(String name, int hairStyle, int auraStyle,
        boolean lightning, boolean auraEnabled, boolean particlesEnabled,
        int hairColor, int bodyColor, int bodyColor2, int bodyColor3,
        int eyeColor, int eyeColor2, int auraColor, int auraColor2,
        int power, int guard, int speed,
        CustomFormAppearance appearance) {

    /**
     * Builds a design with LEGACY as its appearance, for callers that have no appearance data.
     */
    public CustomFormDesign(String name, int hairStyle, int auraStyle,
            boolean lightning, boolean auraEnabled, boolean particlesEnabled,
            int hairColor, int bodyColor, int bodyColor2, int bodyColor3,
            int eyeColor, int eyeColor2, int auraColor, int auraColor2,
            int power, int guard, int speed) {
        this(name, hairStyle, auraStyle, lightning, auraEnabled,
                particlesEnabled, hairColor, bodyColor, bodyColor2, bodyColor3,
                eyeColor, eyeColor2, auraColor, auraColor2,
                power, guard, speed, CustomFormAppearance.LEGACY);
    }

    /**
     * Mirrors encode field by field. The name is read with the same 24 limit encode uses, and the
     * appearance is read last through its own buffer constructor.
     */
    public CustomFormDesign(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(24), buffer.m_130242_(), buffer.m_130242_(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(),
                buffer.readInt(), buffer.readInt(), buffer.readInt(),
                buffer.readInt(), buffer.readInt(), buffer.readInt(),
                buffer.readInt(), buffer.readInt(), buffer.m_130242_(),
                buffer.m_130242_(), buffer.m_130242_(),
                new CustomFormAppearance(buffer));
    }

    /**
     * Copies every field and replaces only the appearance, since the record cannot be changed in
     * place.
     */
    public CustomFormDesign withAppearance(CustomFormAppearance value) {
        return new CustomFormDesign(name, hairStyle, auraStyle, lightning,
                auraEnabled, particlesEnabled, hairColor, bodyColor, bodyColor2,
                bodyColor3, eyeColor, eyeColor2, auraColor, auraColor2,
                power, guard, speed, value);
    }

    /**
     * Same as defaults(1), the first-slot design.
     */
    public static CustomFormDesign defaults() {
        return defaults(1);
    }

    /**
     * Tier 2 or higher changes only the name and hairStyle 1 in place of 0. Every tier gets the
     * same colours and LEGACY appearance. Stats of 2, 2 and 2 sum to 6, the total valid requires.
     */
    public static CustomFormDesign defaults(int tier) {
        return new CustomFormDesign(tier >= 2 ? "Created Form II" : "Created Form", tier >= 2 ? 1 : 0, 1, true, true, true,
                0xF4F4F4, 0xE8B58A, 0xC7835F, 0xF0D0AE,
                0x55E7FF, 0xFFFFFF, 0x55E7FF, 0xFFFFFF, 2, 2, 2);
    }

    /**
     * Reads the first slot, as from(data, 1).
     */
    public static CustomFormDesign from(V090Data data) {
        return from(data, 1);
    }

    /**
     * A null data gives the defaults for that tier. Tier 2 and above reads the customForm2 fields,
     * and any other tier, including 0 or negatives, reads the first-slot fields.
     */
    public static CustomFormDesign from(V090Data data, int tier) {
        if (data == null) return defaults(tier);
        if (tier >= 2) {
            return new CustomFormDesign(data.customForm2Name,
                    data.customForm2HairStyle, data.customForm2AuraStyle,
                    data.customForm2Lightning, data.customForm2AuraEnabled,
                    data.customForm2ParticlesEnabled, data.customForm2HairColor,
                    data.customForm2BodyColor, data.customForm2BodyColor2,
                    data.customForm2BodyColor3, data.customForm2EyeColor,
                    data.customForm2EyeColor2, data.customForm2AuraColor,
                    data.customForm2AuraColor2, data.customForm2Power,
                    data.customForm2Guard, data.customForm2Speed,
                    data.customForm2Appearance);
        }
        return new CustomFormDesign(data.customFormName, data.customFormHairStyle,
                data.customFormAuraStyle, data.customFormLightning,
                data.customFormAuraEnabled, data.customFormParticlesEnabled,
                data.customFormHairColor, data.customFormBodyColor, data.customFormBodyColor2,
                data.customFormBodyColor3, data.customFormEyeColor,
                data.customFormEyeColor2, data.customFormAuraColor,
                data.customFormAuraColor2, data.customFormPower, data.customFormGuard,
                data.customFormSpeed, data.customFormAppearance);
    }

    /**
     * Sets the wire layout the buffer constructor reads. A null name is written as an empty
     * string.
     */
    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(name == null ? "" : name, 24);
        buffer.m_130130_(hairStyle);
        buffer.m_130130_(auraStyle);
        buffer.writeBoolean(lightning);
        buffer.writeBoolean(auraEnabled);
        buffer.writeBoolean(particlesEnabled);
        buffer.writeInt(hairColor);
        buffer.writeInt(bodyColor);
        buffer.writeInt(bodyColor2);
        buffer.writeInt(bodyColor3);
        buffer.writeInt(eyeColor);
        buffer.writeInt(eyeColor2);
        buffer.writeInt(auraColor);
        buffer.writeInt(auraColor2);
        buffer.m_130130_(power);
        buffer.m_130130_(guard);
        buffer.m_130130_(speed);
        appearance.encode(buffer);
    }

    /**
     * The name must be non-blank and must equal its trimmed self after
     * V090Data.boundedCustomFormName, so anything that function changes beyond trimming fails.
     * Each stat must be 0 to 3 and the three must total exactly 6. For example 3, 2, 1 and 3, 3, 0
     * pass, while 3, 3, 1 totals 7 and fails.
     */
    public boolean valid() {
        String clean = V090Data.boundedCustomFormName(name);
        int total = power + guard + speed;
        return appearance != null && appearance.valid()
                && !clean.isBlank() && clean.equals(name == null ? "" : name.trim())
                && hairStyle >= 0 && hairStyle <= 5
                && auraStyle >= 0 && auraStyle <= 2
                && power >= 0 && power <= 3
                && guard >= 0 && guard <= 3
                && speed >= 0 && speed <= 3
                && total == 6
                && isRgb(hairColor) && isRgb(bodyColor) && isRgb(bodyColor2)
                && isRgb(bodyColor3) && isRgb(eyeColor) && isRgb(eyeColor2)
                && isRgb(auraColor) && isRgb(auraColor2);
    }

    /**
     * Writes into the first slot, as apply(data, 1).
     */
    public void apply(V090Data data) {
        apply(data, 1);
    }

    /**
     * Marks the chosen slot created and raises customFormTier with Math.max, never lowering it.
     * Applying a tier-1 design after a tier-2 one leaves the tier at 2.
     */
    public void apply(V090Data data, int tier) {
        if (tier >= 2) {
            data.customForm2Appearance = appearance;
            data.customForm2Created = true;
            data.customFormTier = Math.max(data.customFormTier, 2);
            data.customForm2Name = name;
            data.customForm2HairStyle = hairStyle;
            data.customForm2AuraStyle = auraStyle;
            data.customForm2Lightning = lightning;
            data.customForm2AuraEnabled = auraEnabled;
            data.customForm2ParticlesEnabled = particlesEnabled;
            data.customForm2HairColor = hairColor;
            data.customForm2BodyColor = bodyColor;
            data.customForm2BodyColor2 = bodyColor2;
            data.customForm2BodyColor3 = bodyColor3;
            data.customForm2EyeColor = eyeColor;
            data.customForm2EyeColor2 = eyeColor2;
            data.customForm2AuraColor = auraColor;
            data.customForm2AuraColor2 = auraColor2;
            data.customForm2Power = power;
            data.customForm2Guard = guard;
            data.customForm2Speed = speed;
        } else {
            data.customFormAppearance = appearance;
            data.customFormCreated = true;
            data.customFormTier = Math.max(data.customFormTier, 1);
            data.customFormName = name;
            data.customFormHairStyle = hairStyle;
            data.customFormAuraStyle = auraStyle;
            data.customFormLightning = lightning;
            data.customFormAuraEnabled = auraEnabled;
            data.customFormParticlesEnabled = particlesEnabled;
            data.customFormHairColor = hairColor;
            data.customFormBodyColor = bodyColor;
            data.customFormBodyColor2 = bodyColor2;
            data.customFormBodyColor3 = bodyColor3;
            data.customFormEyeColor = eyeColor;
            data.customFormEyeColor2 = eyeColor2;
            data.customFormAuraColor = auraColor;
            data.customFormAuraColor2 = auraColor2;
            data.customFormPower = power;
            data.customFormGuard = guard;
            data.customFormSpeed = speed;
        }
        // Runs after every field of the slot is written, so sanitize sees the complete new design.
        data.sanitize();
    }

    /**
     * Allows only 24-bit colours, 0 to 0xFFFFFF. A value with any alpha bits set lies outside that
     * range and fails.
     */
    private static boolean isRgb(int color) { return color >= 0 && color <= 0xFFFFFF; }
}
