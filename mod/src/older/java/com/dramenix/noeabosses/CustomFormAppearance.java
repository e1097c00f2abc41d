/*
 * Names the template, head and antenna of a Created Form as restricted identifier strings, along
 * with a body type number. The same checks in valid cover loaded data and the designs that hold
 * this record. load falls back to LEGACY for anything that fails them. The buffer constructor and
 * encode share one field order and the same length limits.
 */
package com.dramenix.noeabosses;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * Small allow-listed visual package for Created Forms.
 */
public record CustomFormAppearance(String template, String head, String antenna,
                                   int bodyType) {
    /**
     * Empty strings match the allowed pattern and -1 is in range, so LEGACY itself passes valid.
     */
    public static final CustomFormAppearance LEGACY =
            new CustomFormAppearance("", "", "", -1);

    /**
     * Limits of 256, 128 and 128 match the ones encode writes with.
     */
    public CustomFormAppearance(FriendlyByteBuf buffer) {
        this(buffer.m_130136_(256), buffer.m_130136_(128),
                buffer.m_130136_(128), buffer.m_130242_());
    }

    /**
     * bodyType may run from -1 to 100, and empty strings are allowed.
     */
    public boolean valid() {
        return identifier(template, 256)
                && identifier(head, 128)
                && identifier(antenna, 128)
                && bodyType >= -1
                && bodyType <= 100;
    }

    /**
     * Letters, digits and the characters _ . / : + - only, up to max characters. A null value
     * fails.
     */
    private static boolean identifier(String value, int max) {
        return value != null
                && value.length() <= max
                && value.matches("[a-zA-Z0-9_./:+-]*");
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("template", template);
        tag.m_128359_("head", head);
        tag.m_128359_("antenna", antenna);
        tag.m_128405_("bodyType", bodyType);
        return tag;
    }

    /**
     * A missing bodyType reads as -1. If any field fails valid, the whole appearance is replaced
     * by LEGACY, not repaired field by field.
     */
    public static CustomFormAppearance load(CompoundTag tag) {
        CustomFormAppearance value = new CustomFormAppearance(
                tag.m_128461_("template"),
                tag.m_128461_("head"),
                tag.m_128461_("antenna"),
                tag.m_128441_("bodyType") ? tag.m_128451_("bodyType") : -1);
        return value.valid() ? value : LEGACY;
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130072_(template, 256);
        buffer.m_130072_(head, 128);
        buffer.m_130072_(antenna, 128);
        buffer.m_130130_(bodyType);
    }
}
