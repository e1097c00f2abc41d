// Stand-in for the game's translations: formats keys with the translations set
package net.minecraft.client.resources.language;

import java.util.HashMap;
import java.util.Map;

public final class I18n {
    /**
     * Never filled here: keys format as themselves and m_118936_ is always false.
     */
    private static final Map<String, String> TRANSLATIONS = new HashMap<>();

    private I18n() {
    }

    public static String m_118938_(String translateKey, Object... parameters) {
        String format = TRANSLATIONS.getOrDefault(translateKey, translateKey);
        try {
            return String.format(format, parameters);
        } catch (java.util.IllegalFormatException exception) {
            return "Format error: " + format;
        }
    }

    public static boolean m_118936_(String key) {
        return TRANSLATIONS.containsKey(key);
    }
}
