/*
 * Picks the line a sparring fighter says after winning and builds the full win message from it.
 * The fighter id, lower-cased, is tested against prefix and exact matches in a fixed order, and
 * the first hit wins. Ids that match none fall back to a line chosen by the fighter's master, and
 * then to a general line.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

public final class SparringDialogue {
	public static String victory(SparringRoster.Fighter fighter) {
		// Locale.ROOT keeps the lower-casing, and so the matching, the same under any system
		// locale.
		String id = fighter.id().toLowerCase(Locale.ROOT);
		// Prefix checks accept every id that begins with the name, while the equals checks need
		// the whole id. For example, "GOHAN_2" becomes "gohan_2" and gets Gohan's line.
		if (id.startsWith("goku")) return "\"That was awesome! Heal up and let's go again sometime!\"";
		if (id.startsWith("vegeta")) return "\"Hmph. Come back when your training can impress a Saiyan elite.\"";
		if (id.startsWith("gohan")) return "\"You fought well. Let's both keep studying our weaknesses.\"";
		if (id.startsWith("piccolo")) return "\"Your stance gave you away. Clear your mind and try again.\"";
		if (id.startsWith("trunks")) return "\"Don't lose heart. Every difficult fight prepares us for the future.\"";
		if (id.startsWith("frieza")) return "\"How terribly brave. Unfortunately, bravery is no substitute for power.\"";
		if (id.startsWith("cell")) return "\"A useful performance. Perfection, however, remains beyond your reach.\"";
		if (id.equals("krillin")) return "\"Never count out experience! You almost had me there.\"";
		if (id.equals("yamcha")) return "\"See? I've still got it! Good fight!\"";
		if (id.equals("gero")) return "\"Your combat data has been recorded. The result was inevitable.\"";
		if (id.equals("babidi")) return "\"Pah! Even my weakest magic was more than enough for you!\"";
		if (id.equals("raditz")) return "\"A low-class result from a low-class opponent!\"";
		if (id.equals("nappa")) return "\"Ha! Now that's what I call getting flattened!\"";
		if (id.equals("ginyu")) return "\"A magnificent victory worthy of the Ginyu Force! Pose!\"";
		if (id.equals("android_16")) return "\"Threat neutralized. Please recover somewhere that will not disturb the birds.\"";
		if (id.equals("android_17")) return "\"Not bad. I just had plenty left in the tank.\"";
		if (id.equals("android_18")) return "\"You're done already? I was expecting this to take longer.\"";
		if (id.equals("majin_buu")) return "\"Buu win! Now Buu want pudding!\"";
		if (id.equals("evil_buu")) return "\"Weak fighter. No fun.\"";
		if (id.equals("super_buu")) return "\"You made me wait for that? Pathetic.\"";
		if (id.equals("buuhan")) return "\"All that borrowed confidence, and still you couldn't touch me.\"";
		if (id.equals("kid_buu")) return "\"Hee hee hee!\"";
		if (id.startsWith("vegito")) return "\"All right! I suppose I showed off a little too much.\"";
		if (id.startsWith("cooler")) return "\"Remember this: I am not my brother, and I do not repeat his mistakes.\"";
		if (id.startsWith("broly")) return "\"Your power is nothing compared to mine!\"";
		if (id.equals("janemba")) return "\"Janemba... Janemba!\"";
		// Reached only when no id test matched. The master is lower-cased too, and unlisted
		// masters get the default line.
		return switch (fighter.master().toLowerCase(Locale.ROOT)) {
			case "karin" -> "\"Your feet are quick, but your thoughts are still too slow.\"";
			case "roshi" -> "\"Youth and strength are useful; experience wins the match.\"";
			case "oldkai" -> "\"Thousands of years of wisdom, and you thought this would be easy?\"";
			case "beerus" -> "\"That barely counted as exercise. Be grateful I was in a good mood.\"";
			case "whis" -> "\"My, what a spirited attempt. Your movements still need refinement.\"";
			default -> "\"A fine match. Recover, learn from it, and return stronger.\"";
		};
	}

	public static String winMessage(SparringRoster.Fighter fighter) {
		// For example, name Krillin with id krillin gives: Krillin wins! followed by the quoted
		// line about experience.
		return fighter.name() + " wins! " + victory(fighter);
	}

	private SparringDialogue() {}
}
