/*
 * Checks that stripPunctuation drops punctuation and trims outer spaces while keeping letters and
 * inner spaces.
 */
package com.melnovio.core.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommonUtilsTest {

    @Test
    public void stripPunctuationKeepsLettersAndSpaces() {
        assertEquals("Map a path now", CommonUtils.stripPunctuation(" Map, a path (now)! "));
    }
}
