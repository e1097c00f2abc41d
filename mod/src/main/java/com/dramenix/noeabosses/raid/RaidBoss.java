/*
 * Lists the four raid bosses with display text, model and texture names, three hex int values and
 * one or more signature attack kinds; callers select a boss by ordinal through byId.
 */
package com.dramenix.noeabosses.raid;

public enum RaidBoss {
    BROLY("Legendary Broly", "Broly", "Break his Galactic Meteor charge. Evade his Berserk Rush.",
            "saga_broly_lssj", "saga_broly_lssj", 0x85FF38, 0xE8FFC9, 0xFFDA74,
            RaidAttack.Kind.METEOR, RaidAttack.Kind.RUSH),
    JANEMBA("Super Janemba", "Janemba", "Find the safe portal. Stay behind the sweeping Phantom Sword.",
            "saga_super_janemba", "saga_super_janemba", 0xF04B9A, 0xFFD5F4, 0x9561FF,
            RaidAttack.Kind.RIFT, RaidAttack.Kind.SWORD),
    BEERUS("Beerus the Destroyer", "Beerus", "Watch the orbits of his Hakai Constellation.",
            "beerus_custom", "beerus_boss", 0xB25CFF, 0xF3D6FF, 0xFFCF60, RaidAttack.Kind.ORBS),
    NOEA("Noea the Destroyer", "Noea", "Gather inside the blue circle to share Celestial Requiem.",
            "noea", "noea_destroyer", 0x40DEFF, 0xD5FAFF, 0xFFD574, RaidAttack.Kind.REQUIEM);

    public final String title, shortName, hint, model, texture;
    public final int primary, bright, accent;
    private final RaidAttack.Kind[] signatures;
    RaidBoss(String title, String shortName, String hint, String model, String texture,
            int primary, int bright, int accent, RaidAttack.Kind... signatures) {
        this.title = title; this.shortName = shortName; this.hint = hint; this.model = model;
        this.texture = texture; this.primary = primary; this.bright = bright;
        this.accent = accent; this.signatures = signatures;
    }
    public RaidAttack.Kind signature(int index) {
        // floorMod wraps any index, negatives included: Broly gives METEOR for 0 or -2 and RUSH
        // for 1 or -1, while Beerus and Noea always return their single kind.
        return signatures[Math.floorMod(index, signatures.length)];
    }
    public int signatureCount() { return signatures.length; }
    /**
     * An out-of-range id such as -1 or 4 yields BROLY instead of throwing.
     */
    public static RaidBoss byId(int id) { return id >= 0 && id < values().length ? values()[id] : BROLY; }
}
