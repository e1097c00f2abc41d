// Stand-in for Minecraft's TranslatableContents: a translation key and its arguments; with no language loaded it reads as the key and the arguments
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    /** getKey */
    public String m_237508_() {
        return key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String text() {
        if (args.length == 0) {
            return key;
        }
        List<String> shown = new ArrayList<>();
        for (Object arg : args) {
            shown.add(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        }
        return key + " " + String.join(", ", shown);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + java.util.Arrays.toString(args) + "}";
    }
}
