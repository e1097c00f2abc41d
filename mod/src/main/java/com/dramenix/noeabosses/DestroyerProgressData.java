/*
 * Holds one player's Destroyer progression as an immutable record and moves it to and from the
 * player's persistent NBT, under a DragonBlockNoeaV095 root that holds a DestroyerProgress entry.
 * get migrates the player and then loads; each transition method returns a new record with one
 * group of fields changed; save writes a record back. Callers must save the returned copy for a
 * change to persist. Load and save clamp or trim most fields to the same bounds. A record read
 * with a schema newer than SCHEMA_VERSION is frozen: transitions return it unchanged and save
 * writes nothing, so the newer stored entry is left as it was.
 */
package com.dramenix.noeabosses;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** Immutable Destroyer-candidate state stored per player. */
public record DestroyerProgressData(int schemaVersion,int trainingPoints,int trialsMask,
        int destructionEnergy,long lastTrainingGameTime,long lastEnergyGameTime,
        String initiatedBy,int observedRegistryRevision,long trialPlanetId,String trialPlanetOutcome,int uniformHue) {
    /**
     * save always writes this version, and a stored value above it marks the record as future
     * schema.
     */
    public static final int SCHEMA_VERSION=2; public static final String FIELD="DestroyerProgress";
    /**
     * MAX_ENERGY_STORAGE is a hard ceiling applied on load and save, independent of the per-rank
     * maximum passed to energy.
     */
    public static final int MAX_TRAINING=100; private static final int MAX_ENERGY_STORAGE=100_000;
    /**
     * Starting state: no points, trials or energy, empty strings, planet id 0 and a uniform hue of
     * 220.
     */
    public static DestroyerProgressData fresh(){return new DestroyerProgressData(SCHEMA_VERSION,0,0,0,0L,0L,"",0,0L,"",220);}
    public static DestroyerProgressData load(CompoundTag persistentData){
        // A missing root or a missing progress entry yields fresh(), so a new player reads as all
        // zeros.
        if(!persistentData.m_128425_("DragonBlockNoeaV095",10))return fresh();
        CompoundTag root=persistentData.m_128469_("DragonBlockNoeaV095"); if(!root.m_128425_(FIELD,10))return fresh();
        // Negative or absent versions become 0 and are then treated as current; only a value above
        // SCHEMA_VERSION is kept as read.
        CompoundTag tag=root.m_128469_(FIELD); int schema=Math.max(0,tag.m_128451_("SchemaVersion"));
        // A newer schema gets a placeholder that keeps that version and sets initiatedBy to
        // "future-schema". futureSchema() is then true, so neither the transitions nor save will
        // overwrite the newer entry.
        if(schema>SCHEMA_VERSION)return new DestroyerProgressData(schema,0,0,0,0L,0L,"future-schema",0,0L,"",220);
        // Each field is sanitized as it is read: training 0..100, trial bits masked to the known
        // trials, energy 0..100000, times and revision at least 0, strings trimmed and cut to 64
        // or 16 characters, and hue wrapped into 0..359 with 220 when absent; TrialPlanetId is
        // taken as stored.
        return new DestroyerProgressData(SCHEMA_VERSION,clamp(tag.m_128451_("TrainingPoints"),0,MAX_TRAINING),
                tag.m_128451_("TrialsMask")&DestroyerTrial.ALL_MASK,clamp(tag.m_128451_("DestructionEnergy"),0,MAX_ENERGY_STORAGE),
                Math.max(0L,tag.m_128454_("LastTrainingGameTime")),Math.max(0L,tag.m_128454_("LastEnergyGameTime")),
                bounded(tag.m_128461_("InitiatedBy"),64),Math.max(0,tag.m_128451_("ObservedRegistryRevision")),
                tag.m_128454_("TrialPlanetId"),bounded(tag.m_128461_("TrialPlanetOutcome"),16),
                normalizeHue(tag.m_128425_("UniformHue",3)?tag.m_128451_("UniformHue"):220));}
    /**
     * Migration runs on the player first, so load reads whatever layout it leaves behind.
     */
    public static DestroyerProgressData get(ServerPlayer player){V095PlayerData.migrate(player);return load(player.getPersistentData());}
    /**
     * Whether unknown keys survive is read from the current server policy snapshot at the moment
     * of saving.
     */
    public static void save(ServerPlayer player,DestroyerProgressData data){save(player.getPersistentData(),data,V095ServerPolicySnapshot.current().preserveUnknownSaveData());}
    static void save(CompoundTag persistentData,DestroyerProgressData data,boolean preserveUnknownSaveData){
        // Null or future-schema data is not written. When preservation is on and an entry already
        // exists, keys not set below carry over from it; otherwise the entry starts empty. Other
        // entries under the root are kept because the root is built from the existing one.
        if(data==null||data.futureSchema())return; CompoundTag root=persistentData.m_128425_("DragonBlockNoeaV095",10)?persistentData.m_128469_("DragonBlockNoeaV095").m_6426_():new CompoundTag(); CompoundTag output=preserveUnknownSaveData&&root.m_128425_(FIELD,10)?root.m_128469_(FIELD).m_6426_():new CompoundTag();
        // Values are clamped again on write, so a record built directly with out-of-range numbers
        // still saves within bounds; for example, trainingPoints 150 is stored as 100.
        output.m_128405_("SchemaVersion",SCHEMA_VERSION); output.m_128405_("TrainingPoints",clamp(data.trainingPoints,0,MAX_TRAINING)); output.m_128405_("TrialsMask",data.trialsMask&DestroyerTrial.ALL_MASK);
        output.m_128405_("DestructionEnergy",clamp(data.destructionEnergy,0,MAX_ENERGY_STORAGE)); output.m_128356_("LastTrainingGameTime",Math.max(0L,data.lastTrainingGameTime)); output.m_128356_("LastEnergyGameTime",Math.max(0L,data.lastEnergyGameTime));
        // Putting the entry into the root and then the root into the persistent data replaces both
        // keys.
        output.m_128359_("InitiatedBy",bounded(data.initiatedBy,64)); output.m_128405_("ObservedRegistryRevision",Math.max(0,data.observedRegistryRevision)); output.m_128356_("TrialPlanetId",data.trialPlanetId); output.m_128359_("TrialPlanetOutcome",bounded(data.trialPlanetOutcome,16)); output.m_128405_("UniformHue",normalizeHue(data.uniformHue)); root.m_128365_(FIELD,output); persistentData.m_128365_("DragonBlockNoeaV095",root);}
    /**
     * Records who began the candidacy, trimmed and capped at 64 characters, and the registry
     * revision observed then; all other progress is kept.
     */
    public DestroyerProgressData begin(String source,int observedRevision){if(futureSchema())return this;return new DestroyerProgressData(SCHEMA_VERSION,trainingPoints,trialsMask,destructionEnergy,lastTrainingGameTime,lastEnergyGameTime,bounded(source,64),Math.max(0,observedRevision),trialPlanetId,trialPlanetOutcome,uniformHue);}
    /**
     * Negative awards count as zero and the total stops at MAX_TRAINING: 95 points plus an award
     * of 10 gives 100. The game time becomes the last training time.
     */
    public DestroyerProgressData train(long gameTime,int award){if(futureSchema())return this;return new DestroyerProgressData(SCHEMA_VERSION,clamp(trainingPoints+Math.max(0,award),0,MAX_TRAINING),trialsMask,destructionEnergy,Math.max(0L,gameTime),lastEnergyGameTime,initiatedBy,observedRegistryRevision,trialPlanetId,trialPlanetOutcome,uniformHue);}
    /**
     * A null trial leaves the mask unchanged, and the result is masked to ALL_MASK.
     */
    public DestroyerProgressData complete(DestroyerTrial trial){if(futureSchema())return this;int updated=trial==null?trialsMask:trialsMask|trial.bit();return new DestroyerProgressData(SCHEMA_VERSION,trainingPoints,updated&DestroyerTrial.ALL_MASK,destructionEnergy,lastTrainingGameTime,lastEnergyGameTime,initiatedBy,observedRegistryRevision,trialPlanetId,trialPlanetOutcome,uniformHue);}
    public DestroyerProgressData recoverDestroyedTrial(boolean targetDestroyed){
        // The record comes back unchanged unless the target was destroyed, a trial planet is
        // recorded, CONTROL is done and JUDGMENT is not.
        if(futureSchema()||!targetDestroyed||trialPlanetId==0L||!DestroyerTrial.CONTROL.completed(trialsMask)||DestroyerTrial.JUDGMENT.completed(trialsMask))return this;
        // Only the CONTROL bit is cleared, and the planet id and outcome are forgotten. For
        // example, planet 42 with CONTROL set becomes planet 0 with outcome "" and CONTROL clear.
        return new DestroyerProgressData(SCHEMA_VERSION,trainingPoints,trialsMask&~DestroyerTrial.CONTROL.bit(),destructionEnergy,
                lastTrainingGameTime,lastEnergyGameTime,initiatedBy,observedRegistryRevision,0L,"",uniformHue);}
    /**
     * amount is an absolute value, not a delta. It is held within 0..maximum, and a negative
     * maximum counts as 0; amount 105 with maximum 100 stores 100.
     */
    public DestroyerProgressData energy(int amount,int maximum,long gameTime){if(futureSchema())return this;return new DestroyerProgressData(SCHEMA_VERSION,trainingPoints,trialsMask,clamp(amount,0,Math.max(0,maximum)),lastTrainingGameTime,Math.max(0L,gameTime),initiatedBy,observedRegistryRevision,trialPlanetId,trialPlanetOutcome,uniformHue);}
    public DestroyerProgressData observeRevision(int revision){if(futureSchema())return this;return new DestroyerProgressData(SCHEMA_VERSION,trainingPoints,trialsMask,destructionEnergy,lastTrainingGameTime,lastEnergyGameTime,initiatedBy,Math.max(0,revision),trialPlanetId,trialPlanetOutcome,uniformHue);}
    /**
     * The planet id is stored as given, and the outcome is trimmed and cut to 16 characters.
     */
    public DestroyerProgressData planetTrial(long planetId,String outcome){if(futureSchema())return this;return new DestroyerProgressData(SCHEMA_VERSION,trainingPoints,trialsMask,destructionEnergy,lastTrainingGameTime,lastEnergyGameTime,initiatedBy,observedRegistryRevision,planetId,bounded(outcome,16),uniformHue);}
    /**
     * The hue wraps through floorMod: -30 becomes 330 and 400 becomes 40.
     */
    public DestroyerProgressData uniformHue(int hue){if(futureSchema())return this;return new DestroyerProgressData(SCHEMA_VERSION,trainingPoints,trialsMask,destructionEnergy,lastTrainingGameTime,lastEnergyGameTime,initiatedBy,observedRegistryRevision,trialPlanetId,trialPlanetOutcome,normalizeHue(hue));}
    /**
     * True only when every known trial bit is set; bits outside ALL_MASK are ignored.
     */
    public boolean allTrialsComplete(){return (trialsMask&DestroyerTrial.ALL_MASK)==DestroyerTrial.ALL_MASK;}
    public boolean futureSchema(){return schemaVersion>SCHEMA_VERSION;}
    /**
     * bounded turns null into "", trims whitespace, then keeps the first maximum characters.
     */
    private static int clamp(int value,int low,int high){return Math.max(low,Math.min(high,value));} private static String bounded(String value,int maximum){if(value==null)return "";String trimmed=value.trim();return trimmed.length()<=maximum?trimmed:trimmed.substring(0,maximum);} private static int normalizeHue(int hue){return Math.floorMod(hue,360);}
}
