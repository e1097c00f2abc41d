/*
 * Checks /noea help through GameSession.play, which returns the lines the command showed. The bare
 * command lists the categories, a category name gives a numbered page, and a page number beyond
 * the category's count is refused.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class NoeaCommandHelpTest {
    @Test
    void helpListsTheCategoriesAndPagesEachOne() {
        List<String> index = GameSession.play("/noea help");
        assertEquals("Dragon Block Noea • Commands", index.get(0));
        assertTrue(index.contains("[admin]"));
        List<String> page = GameSession.play("/noea help player");
        assertTrue(page.get(0).startsWith("Noea • player • 1/"), page.toString());
        assertTrue(page.stream().anyMatch(line -> line.startsWith("/noea credits")), page.toString());
    }

    @Test
    void aPagePastTheLastIsRefused() {
        // The admin category spans two pages, so page 9 yields only the range message.
        assertEquals(List.of("Choose a page from 1 to 2."), GameSession.play("/noea help admin 9"));
    }
}
