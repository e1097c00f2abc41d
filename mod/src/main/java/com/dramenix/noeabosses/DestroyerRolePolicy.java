/*
 * Decides, from booleans the caller supplies and a server policy snapshot, whether a player may
 * start Destroyer candidacy and whether a Hakai use is allowed, returning results that carry
 * player-facing reasons.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.List;

/** Pure policy gates for Destroyer progression and client intents. */
public final class DestroyerRolePolicy {
    /**
     * Each failing check adds its message in order, so several reasons can come back at once. The
     * Beerus, Buu Saga and God Ki checks apply only when the policy requires them.
     */
    public static Eligibility eligibility(boolean alive,boolean beerus,boolean buuSaga,boolean godKi,boolean fusionBusy,
            boolean protectedActivity,V095ServerPolicySnapshot policy){
        ArrayList<String> reasons=new ArrayList<>();
        if(!alive)reasons.add("You must be alive to begin divine training.");
        if(policy.destroyerRequireBeerusTravel()&&!beerus)reasons.add("Beerus's Planet must be discovered first.");
        if(policy.destroyerRequireBuuSaga()&&!buuSaga)reasons.add("Complete the Buu Saga before seeking Destroyer candidacy.");
        if(policy.destroyerRequireGodKi()&&!godKi)reasons.add("God Ki training is required before Destroyer candidacy.");
        if(fusionBusy)reasons.add("Fusion and absorption cannot carry divine office.");
        if(protectedActivity)reasons.add("Finish the protected match or story activity first.");
        return new Eligibility(reasons.isEmpty(),List.copyOf(reasons));
    }

    /**
     * Checks run in order and the first failure is returned: rank, then fusion control, then
     * protected activity, then the PvP setting, which applies only to player targets. A
     * fusion-busy player who is the controller passes the fusion check.
     */
    public static Authorization hakai(DestroyerRank rank,boolean fusionBusy,boolean fusionController,boolean protectedActivity,
            boolean playerTarget,V095ServerPolicySnapshot policy){
        if(rank==null||!rank.hasDestructionEnergy())return Authorization.deny("Only an apprentice or appointed Destroyer can channel Hakai.");
        if(fusionBusy&&!fusionController)return Authorization.deny("Only the appointed Fusion controller may access bounded Destroyer abilities.");
        if(protectedActivity)return Authorization.deny("Hakai is sealed during tournaments, story fights, and protected training matches.");
        if(playerTarget&&!policy.destroyerPvpHakai())return Authorization.deny("PvP Hakai is disabled by server policy.");
        return Authorization.allow();
    }

    /**
     * firstReason returns "Eligible." when no reasons were collected.
     */
    public record Eligibility(boolean eligible,List<String> reasons){public String firstReason(){return reasons.isEmpty()?"Eligible.":reasons.get(0);}}
    public record Authorization(boolean allowed,String reason){static Authorization allow(){return new Authorization(true,"Authorized.");}static Authorization deny(String reason){return new Authorization(false,reason);}}
    private DestroyerRolePolicy(){}
}
