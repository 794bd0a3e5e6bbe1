/*
 * Checks ToolMath's conversions: Chinese numerals and money amounts to decimal strings, refusal of
 * malformed numerals with IllegalArgumentException, double formatting, base conversion and the
 * text statistics report.
 */
package com.fenrinia.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ToolMathTest {
    @Test public void chineseNumbersAndAmounts() {
        assertEquals("-105.2", ToolMath.chineseNumber("负一百零五点二"));
        assertEquals("3.05", ToolMath.chineseNumber("叁元零伍分"));
        assertEquals("0.5", ToolMath.chineseNumber("五角"));
        assertEquals("100020000", ToolMath.chineseNumber("一亿二万"));
        assertEquals("15", ToolMath.chineseNumber("十五"));
        // Digits written one after another with no unit between them are read as a plain digit
        // string.
        assertEquals("123", ToolMath.chineseNumber("一二三"));
    }

    @Test public void malformedChineseNumbersAreRefused() {
        for (String bad : new String[] {"", "负负一", "一点", "百五", "一零百", "五角点一", "二二十"})
            assertThrows(bad, IllegalArgumentException.class, () -> ToolMath.chineseNumber(bad));
    }

    @Test public void formatRadixAndCount() {
        assertEquals("0.3", ToolMath.format(0.1 + 0.2));
        assertThrows(IllegalArgumentException.class, () -> ToolMath.format(1 / 0.0));
        assertEquals("FF", ToolMath.radix(" 255 ", 10, 16));
        assertThrows(NumberFormatException.class, () -> ToolMath.radix("12", 2, 10));
        // Characters are counted as code points, so the emoji is one of the 13. Dropping the two
        // spaces and two newlines leaves 9, and it's counts as a single English word.
        assertEquals("总字符：13\n不含空白：9\n汉字：2\n英文单词：2\n非空行：2", ToolMath.count("你好 it's\n\nok 😀"));
    }
}
