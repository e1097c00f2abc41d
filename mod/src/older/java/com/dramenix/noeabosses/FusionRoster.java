/*
 * Extends the sparring roster with extra fusion participants and holds appearance data for
 * fighters from either roster. The static block fills two insertion-ordered maps: look stores
 * appearance only, and add stores a fighter plus its appearance. Lookups normalize ids first and
 * prefer the sparring roster.
 */
package com.dramenix.noeabosses;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Fusion participants beyond the sparring roster, and appearances for fusion participants. */
public final class FusionRoster {
    public record Appearance(String race,String gender,int hairPreset,int skin,int hair,int eyes,String outfit){}
    /**
     * Both maps keep insertion order, which all() relies on for the order of its results.
     */
    private static final Map<String,SparringRoster.Fighter> EXTRA=new LinkedHashMap<>();
    private static final Map<String,Appearance> APPEARANCE=new LinkedHashMap<>();

    private static void look(String id,String race,String gender,int hairPreset,int skin,int hair,String outfit){
        // Eye color is picked by race alone: sphinxian gets one value and every other race the
        // other.
        APPEARANCE.put(id,new Appearance(race,gender,hairPreset,skin,hair,"sphinxian".equals(race)?15322167:3158064,outfit));
    }

    private static void add(String id,String name,String enemy,String race,String gender,int hair,int skin,String outfit,TournamentStoryProgress.Gate gate){
     // Fighters are built with the id in both id slots, a "dragonminez" entity path, the "Fusion"
     // label and a power borrowed from the sparring roster.
     EXTRA.put(id,new SparringRoster.Fighter(id,id,name,ResourceLocation.fromNamespaceAndPath("dragonminez",enemy),"",referencePower(id),"Fusion",0,gate));
     // Passes add's hair argument as the hair preset. The hair color is chosen by whether the id
     // is one of the three listed.
     look(id,race,gender,hair,skin,List.of("shin","kibito","android_13").contains(id)?15658734:1513239,outfit);
    }
    /**
     * Maps an id to a sparring fighter and copies its battle power; for example, goten uses
     * trunks_kid and unlisted ids use krillin. The mapped fighter must exist when the static block
     * runs.
     */
    private static long referencePower(String id){String m=switch(id){case"goten","gotenks"->"trunks_kid";case"shin","kibito"->"piccolo_kami";case"android_13","android_14"->"android_17";case"turles"->"vegeta_saiyan";case"slug","salza","dore","neiz"->"ginyu";default->"krillin";};return SparringRoster.get(m).battlePower();}

    static{
    look("krillin","human","male",0,15253148,1513239,"goku_gi");
    look("yamcha","human","male",5,15253148,1513239,"goku_gi");
    look("roshi_master","human","male",0,15253148,15658734,"goku_gi");
    look("gero","human","male",0,15253148,15658734,"gero");
    look("android_16","human","male",2,15253148,13724466,"a16");
    look("android_17","human","male",5,15253148,1513239,"a17");
    look("android_18","human","female",3,15253148,15058021,"a18");
    look("beerus_master","sphinxian","male",0,8475832,1512221,"beerus");
    look("whis_master","human","male",5,11132392,15658734,"whis");
    look("oldkai_master","demon","male",0,10978488,15658734,"kaioshin");
    look("fused_zamasu","demon","male",5,7976571,15658734,"fzamasu_gi");
    look("fused_zamasu_corrupted","demon","male",5,7976571,15658734,"fzamasu_gi");
    // The three gas variants share one look.
    for(String id:List.of("gas_young","gas_adult","gas_awakened_aging"))look(id,"alien","male",0,8561561,1513239,"gas");
    look("ginyu","alien","male",0,9598378,1513239,"vegeta_saiyan_armor");
    add("tien","Tien","saga_tien_early","human","male",0,15253148,"tenshinhan_armor",TournamentStoryProgress.Gate.SAIYAN);
    add("chaoz","Chiaotzu","saga_chaoz","human","male",0,15656668,"chaoz",TournamentStoryProgress.Gate.SAIYAN);
    add("goten","Goten","saga_goten","saiyan","male",4,15253148,"goten_gi",TournamentStoryProgress.Gate.BUU);
    add("gotenks","Gotenks","saga_gotenks","saiyan","male",2,15253148,"gogeta",TournamentStoryProgress.Gate.BUU);
    add("videl","Videl","saga_videl","human","female",7,15253148,"videl",TournamentStoryProgress.Gate.BUU);
    add("shin","Supreme Kai","saga_shin","demon","male",5,10978488,"kaioshin",TournamentStoryProgress.Gate.BUU);
    add("kibito","Kibito","saga_kibito","demon","male",5,13599120,"kibito",TournamentStoryProgress.Gate.BUU);
    add("turles","Turles","saga_turles","saiyan","male",1,12424559,"turles_armor",TournamentStoryProgress.Gate.MOVIES);
    add("slug","Lord Slug","saga_slug","namekian","male",0,6270522,"slug",TournamentStoryProgress.Gate.MOVIES);
    add("android_13","Android 13","saga_a13","human","male",5,15253148,"a13",TournamentStoryProgress.Gate.MOVIES);
    add("android_14","Android 14","saga_a14","human","male",5,12438224,"a14",TournamentStoryProgress.Gate.MOVIES);
    add("salza","Salza","saga_salza","alien","male",0,8366769,"cooler_soldier",TournamentStoryProgress.Gate.MOVIES);
    add("dore","Dore","saga_dore","alien","male",0,6330445,"cooler_soldier",TournamentStoryProgress.Gate.MOVIES);
    add("neiz","Neiz","saga_neiz","alien","male",0,11298125,"cooler_soldier",TournamentStoryProgress.Gate.MOVIES);
    add("dende","Dende","master_dende","namekian","male",0,6270522,"dragon_clan",TournamentStoryProgress.Gate.FRIEZA);
    add("guru","Grand Elder Guru","master_guru","namekian","male",0,6270522,"dragon_clan",TournamentStoryProgress.Gate.FRIEZA);
    }

    /**
     * A sparring fighter with the same normalized id shadows an extra.
     */
    public static SparringRoster.Fighter get(String id){id=V090Data.normalizeId(id);SparringRoster.Fighter sparring=SparringRoster.get(id);return sparring==null?EXTRA.get(id):sparring;}
    /**
     * Returns null for ids that have no look.
     */
    public static Appearance appearance(String id){return APPEARANCE.get(V090Data.normalizeId(id));}
    /**
     * Tournament fighters come first, then extras. An extra with a matching id replaces the value
     * but keeps that id's earlier position, and the returned list cannot be modified.
     */
    public static List<SparringRoster.Fighter> all(){Map<String,SparringRoster.Fighter> out=new LinkedHashMap<>();SparringRoster.forMaster("tournament").forEach(f->out.put(f.id(),f));out.putAll(EXTRA);return List.copyOf(out.values());}
    private FusionRoster(){}
}
