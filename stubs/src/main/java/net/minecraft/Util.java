// Stand-in for Minecraft's Util: the millisecond and nanosecond clocks and the platform link opener (which only logs here)
package net.minecraft;

import com.mojang.logging.LogUtils;
import org.slf4j.Logger;

public final class Util {
    private static final Logger LOGGER = LogUtils.getLogger();

    private Util() {
    }

    /** getMillis */
    public static long m_137550_() {
        return System.nanoTime() / 1000000L;
    }

    /** getNanos */
    public static long m_137569_() {
        return System.nanoTime();
    }

    public static OS getPlatform() {
        return OS.GENERIC;
    }

    /** Stand-in for Util.OS: the stand-in host has no browser, so a link to open is logged */
    public enum OS {
        GENERIC;

        public void openUri(String uri) {
            LOGGER.info("Open link: {}", uri);
        }
    }
}
