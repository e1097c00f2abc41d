/*
 * Handles right-click item uses by server players and turns each recognised developer item into a
 * direct edit of that player's stats data. The player's StatsData is looked up once and handed to
 * private helpers that rewrite stats, skills, techniques, form masteries, saga quests and current
 * resources. Some helpers also call WaifuWishEvents.sync and send the player a translated message.
 * The event is cancelled with SUCCESS only when a listed item was handled without throwing.
 * grantDivineMastery is the one public helper and reuses the mastery code outside the item flow.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Resources;
import com.dragonminez.common.stats.character.Stats;
import com.dragonminez.common.stats.extras.FormMasteries;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.dragonminez.common.stats.techniques.Techniques;

import java.lang.reflect.Method;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class DevToolEvents {
    private DevToolEvents(){}

    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickItem event){
        // Client-side calls return here, so every edit below runs once, on the server copy of the
        // player.
        if(!(event.getEntity() instanceof ServerPlayer player)) return;
        ItemStack stack=event.getItemStack();
        Item item=stack.m_41720_();
        // Without the stats capability nothing is changed and the event is left alone, so the item
        // behaves normally.
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if(data == null) return;
        // The flag starts true and is cleared either by the final else for unlisted items or by
        // any exception. That exception is swallowed here, so a helper that throws halfway leaves
        // its earlier writes in place.
        boolean ok=true;
        try {
            // Only the rose crystal also calls m_41774_(1) on the stack, and only after unlockRose
            // returns. The saga power items below pick their level by realistic mode, for example
            // Saiyan saga gives 500 with realistic mode on and 1,500 with it off. DEV_EVERYTHING
            // runs restore last, so current resources are filled after all other edits.
            if(item==DevItems.ROSE_CRYSTAL.get()) { unlockRose(player,data); stack.m_41774_(1); }
            else if(item==DevItems.DEV_UNLOCK_ALL_SKILLS.get()) unlockAllSkills(data);
            else if(item==DevItems.DEV_MAX_MASTERY.get()) maxMastery(data);
            else if(item==DevItems.DEV_MAX_STATS.get()) maxStats(data);
            else if(item==DevItems.DEV_ALIGNMENT_GOOD.get()) data.getResources().setAlignment(100);
            else if(item==DevItems.DEV_ALIGNMENT_NEUTRAL.get()) data.getResources().setAlignment(0);
            else if(item==DevItems.DEV_ALIGNMENT_EVIL.get()) data.getResources().setAlignment(-100);
            else if(item==DevItems.DEV_COMPLETE_STORY.get()) completeStory(data);
            else if(item==DevItems.DEV_FULL_RESTORE.get()) restore(player,data);
            else if(item==DevItems.DEV_POWER_SAIYAN_SAGA.get()) setSagaPower(player,data,RealisticModeService.isEnabled(player.f_8924_)?500:1_500);
            else if(item==DevItems.DEV_POWER_FRIEZA_SAGA.get()) setSagaPower(player,data,RealisticModeService.isEnabled(player.f_8924_)?1_000:20_000);
            else if(item==DevItems.DEV_POWER_CELL_SAGA.get()) setSagaPower(player,data,RealisticModeService.isEnabled(player.f_8924_)?2_000:150_000);
            else if(item==DevItems.DEV_POWER_BUU_SAGA.get()) setSagaPower(player,data,RealisticModeService.isEnabled(player.f_8924_)?3_000:750_000);
            else if(item==DevItems.DEV_POWER_SUPER.get()) setSagaPower(player,data,5_000_000);
            else if(item==DevItems.DEV_ALL_TECHNIQUES.get()) unlockAllTechniques(data);
            else if(item==DevItems.DEV_EVERYTHING.get()) { maxStats(data); unlockAllSkills(data); unlockAllTechniques(data); maxMastery(data); completeStory(data); unlockRose(player,data); restore(player,data); }
            else ok=false;
        } catch(Throwable ignored){ ok=false; }
        // Cancelling with a SUCCESS result stops the item's own right-click handling from running
        // for handled items.
        if(ok) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
        }
    }

    /**
     * Writes the same value to all six stats and clears pending attribute points, then refills
     * current resources via restore.
     */
    private static void setSagaPower(ServerPlayer player, StatsData data, int value) {
        Stats stats=data.getStats();
        stats.setStrength(value);
        stats.setStrikePower(value);
        stats.setResistance(value);
        stats.setVitality(value);
        stats.setKiPower(value);
        stats.setEnergy(value);
        // Training points never drop below 100,000: a value of 1,500 gives 30,000, so 100,000 is
        // used, while 750,000 gives 15,000,000.
        data.getResources().setTrainingPoints(Math.max(100_000F,value*20F));
        data.getResources().setPendingAttributePoints(0);
        restore(player,data);
    }
    /**
     * Unlike setSagaPower it does not call restore, so current resources stay as they were unless
     * the caller restores afterwards.
     */
    private static void maxStats(StatsData data){
        Stats stats=data.getStats();
        int value=100_000_000;
        stats.setStrength(value);
        stats.setStrikePower(value);
        stats.setResistance(value);
        stats.setVitality(value);
        stats.setKiPower(value);
        stats.setEnergy(value);
        data.getResources().setTrainingPoints(2_000_000_000F);
        // 2,000,000,000 stays below the int limit of 2,147,483,647.
        data.getResources().setPendingAttributePoints(2_000_000_000);
    }
    private static void unlockAllSkills(StatsData data){
        Skills skills=data.getSkills();
        SkillsConfig config=ConfigManager.getSkillsConfig();
        // Every skill id in the skills config is raised to its max level, with a floor of 1, so a
        // skill whose max is 0 still gets level 1. A null config or skill map skips this loop.
        if(config!=null && config.getSkills()!=null) for(String id:config.getSkills().keySet()) skills.setSkillLevel(id,Math.max(1,skills.getMaxSkillLevel(id)));
        // Each skill is registered before its level is set. Math.max means a higher existing level
        // is kept.
        skills.registerDefaultSkill("godforms",3); skills.setSkillLevel("godforms",Math.max(3,skills.getSkillLevel("godforms")));
        skills.registerDefaultSkill("beastforms",1); skills.setSkillLevel("beastforms",Math.max(1,skills.getSkillLevel("beastforms")));
        // These four levels are set outright, so a higher existing level is lowered to the value
        // given.
        skills.setSkillLevel("ultrainstinct",2); skills.setSkillLevel("ultraego",1); skills.setSkillLevel("hakai",1); skills.setSkillLevel("frostgodforms",2);
    }
    private static void unlockAllTechniques(StatsData data){
        Techniques techniques=data.getTechniques();
        // Both the general and the strike registries are walked, and each entry goes through
        // unlock.
        for(TechniqueData technique:PredefinedTechniques.REGISTRY.values()) unlock(techniques,technique);
        for(TechniqueData technique:PredefinedTechniques.STRIKE_REGISTRY.values()) unlock(techniques,technique);
    }
    /**
     * Each technique is rebuilt through its no-arg constructor and loaded from the registry
     * entry's save(), so the player receives a new instance, not the registry object. A null
     * entry, a missing constructor or any failure skips that technique silently.
     */
    private static void unlock(Techniques techniques,TechniqueData technique){ if(technique==null) return; try{ var c=technique.getClass().getDeclaredConstructor(); TechniqueData copy=c.newInstance(); copy.load(technique.save()); techniques.unlockTechnique(copy);}catch(Throwable ignored){} }
    private static void maxMastery(StatsData data){
        com.dragonminez.common.stats.character.Character character=data.getCharacter();
        FormMasteries masteries=character.getFormMasteries();
        Map<String,FormConfig> forms=ConfigManager.getAllFormsForRace(character.getRace());
        // For each form group of the player's race, every form gets its configured max mastery, or
        // 100 when none is set. The same number is passed as both value arguments. Null maps,
        // groups or form maps are skipped.
        if(forms!=null) for(var race:forms.entrySet()) if(race.getValue()!=null&&race.getValue().getForms()!=null) for(var f:race.getValue().getForms().entrySet()){double max=f.getValue().getMaxMastery()==null?100D:f.getValue().getMaxMastery(); masteries.setMastery(race.getKey(),f.getKey(),max,max);}
        // Stack forms are handled the same way, across all stack groups rather than the race's
        // groups.
        FormMasteries stack=character.getStackFormMasteries(); Map<String,FormConfig> stacks=ConfigManager.getAllStackForms();
        if(stacks!=null) for(var g:stacks.entrySet()) if(g.getValue()!=null&&g.getValue().getForms()!=null) for(var f:g.getValue().getForms().entrySet()){double max=f.getValue().getMaxMastery()==null?100D:f.getValue().getMaxMastery(); stack.setMastery(g.getKey(),f.getKey(),max,max);}
    }
    /**
     * Returns false and changes nothing when the player has no stats data. Otherwise it maxes
     * masteries, syncs, messages the player and returns true.
     */
    public static boolean grantDivineMastery(ServerPlayer player){
        StatsData data=StatsProvider.get(StatsCapability.INSTANCE,player).orElse(null);
        if(data==null) return false;
        maxMastery(data);
        WaifuWishEvents.sync(player);
        player.m_213846_(Component.m_237115_("message.noeabosses.super_shenron.wish.mastery_granted"));
        return true;
    }
    private static void completeStory(StatsData data){
        PlayerQuestData quests=data.getPlayerQuestData();
        String[] sagas={"saiyan_saga","frieza_saga","android_saga","buu_saga","future_saga","movies_saga"};
        // The counts line up with sagas by index, so buu_saga completes quests 1 to 35. Quest
        // numbers start at 1 and include the count.
        int[] counts={16,16,15,35,7,40};
        for(int s=0;s<sagas.length;s++){ quests.setSagaUnlocked(sagas[s],true); for(int q=1;q<=counts[s];q++) quests.completeQuest(PlayerQuestData.sagaQuestKey(sagas[s],q)); }
    }
    private static void unlockRose(ServerPlayer player,StatsData data){
        // The rose-wish string is passed to m_20049_ before any skill change.
        player.m_20049_("noeabosses.rose_wish_unlocked");
        data.getSkills().registerDefaultSkill("godforms",4);
        // getSkill may return null; the max level of 4 is applied only when the skill exists.
        var skill=data.getSkills().getSkill("godforms"); if(skill!=null) skill.setMaxLevel(4);
        WaifuWishEvents.sync(player);
        player.m_213846_(Component.m_237115_("message.noeabosses.rose.purchase_unlocked"));
    }
    private static void restore(ServerPlayer player,StatsData data){
        Resources r=data.getResources();
        // Energy, stamina and poise are set to the maxima StatsData reports at this moment.
        r.setCurrentEnergy(data.getMaxEnergy()); r.setCurrentStamina(data.getMaxStamina()); r.setCurrentPoise(data.getMaxPoise());
        // Try the deobfuscated name first, then the SRG name used at runtime.
        for(String name:new String[]{"setHealth","m_21153_"}){
            // Each name is tried by reflection in order, and the loop stops at the first call that
            // succeeds. If neither name works, all failures are ignored and health is left
            // unchanged.
            try{ Method m=player.getClass().getMethod(name,float.class); m.invoke(player,data.getMaxHealth()); break; }catch(Throwable ignored){}
        }
    }
}
