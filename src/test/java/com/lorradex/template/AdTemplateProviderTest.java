/*
 * Checks how AdTemplateProvider.getTemplate picks one of its static template arrays from a mode
 * and an index. It also checks that the shared instance itself is returned, not a copy.
 */
package com.lorradex.template;

import static org.junit.Assert.assertSame;

import org.junit.Test;

public class AdTemplateProviderTest {

    @Test
    public void getTemplateSelectsByIndexThenByMode() {
        AdTemplateProvider provider = new AdTemplateProvider();
        // With mode 15, a non-negative index picks the template: 5 gives frame 5, 7 card 1, 8 row
        // 0, 12 live 1 and 13 card 0.
        assertSame(AdTemplateProvider.frameTemplates[5], provider.getTemplate(null, 15, 5));
        assertSame(AdTemplateProvider.cardTemplates[1], provider.getTemplate(null, 15, 7));
        assertSame(AdTemplateProvider.rowTemplates[0], provider.getTemplate(null, 15, 8));
        assertSame(AdTemplateProvider.liveTemplates[1], provider.getTemplate(null, 15, 12));
        assertSame(AdTemplateProvider.cardTemplates[0], provider.getTemplate(null, 15, 13));
        // With index -1 the mode decides: 16 gives frame 0, 4 row 1 and 0 row 2.
        assertSame(AdTemplateProvider.frameTemplates[0], provider.getTemplate(null, 16, -1));
        assertSame(AdTemplateProvider.rowTemplates[1], provider.getTemplate(null, 4, -1));
        assertSame(AdTemplateProvider.rowTemplates[2], provider.getTemplate(null, 0, -1));
    }
}
