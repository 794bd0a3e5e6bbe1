/*
 * Turns Chinese numerals and amounts into plain decimal strings, rounds doubles for display,
 * converts integers between bases and counts text statistics. chineseNumber maps variant and
 * formal numeral characters onto one basic set. It then splits the input into an amount with 元/角/分
 * or a decimal with 点, and hands the integer part to integer(), which uses digit() for each
 * numeral. Each method is static and keeps no shared state.
 */
package com.fenrinia.box;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure 转换/格式化 helpers for the Tool layer (no Android dependencies). */
final class ToolMath {
    static String chineseNumber(String source) {
        // Whitespace and both comma forms are dropped first, so later matching sees one run of
        // characters; e.g. "壹佰贰拾" becomes "一百二十".
        String s = source.trim().replaceAll("[\\s，,]", "")
            .replace('壹', '一').replace('贰', '二').replace('貳', '二').replace('叁', '三')
            .replace('參', '三').replace('肆', '四').replace('伍', '五').replace('陆', '六')
            .replace('陸', '六').replace('柒', '七').replace('捌', '八').replace('玖', '九')
            .replace('拾', '十').replace('佰', '百').replace('仟', '千').replace('萬', '万')
            .replace('億', '亿').replace('两', '二').replace('兩', '二')
            .replace('〇', '零').replace('圆', '元').replace('圓', '元');
        boolean negative = s.startsWith("负") || s.startsWith("負") || s.startsWith("-");
        if (negative) s = s.substring(1);
        // The 90-character limit bounds the work done by the regex checks and the recursion in
        // integer().
        if (s.isEmpty() || s.length() > 90 || !s.matches("[零一二三四五六七八九十百千万亿元角分点整正]+"))
            throw new IllegalArgumentException("请输入规范中文数字或金额");
        BigDecimal value;
        if (s.contains("元") || s.contains("角") || s.contains("分")) {
            s = s.replace("整", "").replace("正", "");
            // Allows at most one yuan part followed by an optional single-digit jiao and fen, each
            // of which may carry a leading 零. For example, "三元五角" gives 3 from integer("三"); the
            // rest is "五角", whose digit 5 is added as 0.5, so the result is "3.5".
            if (!s.matches("(?:[零一二三四五六七八九十百千万亿]+元)?(?:零?[一二三四五六七八九]角)?(?:零?[一二三四五六七八九]分)?"))
                throw new IllegalArgumentException("金额格式有误");
            int yuan = s.indexOf('元');
            value = yuan < 0 ? BigDecimal.ZERO : new BigDecimal(integer(s.substring(0, yuan)));
            if (yuan >= 0) s = s.substring(yuan + 1);
            int jiao = s.indexOf('角'), fen = s.indexOf('分');
            // The digit sits just before its unit. The pattern guarantees that it exists and is
            // never 零.
            if (jiao >= 0) value = value.add(BigDecimal.valueOf(digit(s.charAt(jiao - 1)), 1));
            if (fen >= 0) value = value.add(BigDecimal.valueOf(digit(s.charAt(fen - 1)), 2));
        } else {
            // The -1 limit keeps an empty trailing part, so "一点" fails the empty-fraction check
            // instead of passing as "一". Fraction digits are read one by one, so "一百二十三点四五" gives
            // "123.45".
            String[] parts = s.split("点", -1);
            if (parts.length > 2 || parts[0].isEmpty() || parts.length == 2 && parts[1].isEmpty())
                throw new IllegalArgumentException("小数格式有误");
            String text = integer(parts[0]).toString();
            if (parts.length == 2) {
                StringBuilder fraction = new StringBuilder();
                for (char ch : parts[1].toCharArray()) fraction.append(digit(ch));
                text += "." + fraction;
            }
            value = new BigDecimal(text);
        }
        if (negative) value = value.negate();
        // stripTrailingZeros plus toPlainString turns "3.50" into "3.5" and avoids exponent
        // notation for large whole values.
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * Maps a numeral to its position in the 零…九 string, so 零 is 0 and 九 is 9.
     */
    static int digit(char ch) {
        int index = "零一二三四五六七八九".indexOf(ch);
        if (index < 0) throw new IllegalArgumentException("数字格式有误");
        return index;
    }

    /**
     * Reads a positive Chinese integer recursively. It splits on 亿 and then on 万, evaluates each
     * side, and combines them as high × scale + low. "一万零五" splits into 1 and integer("零五") = 5,
     * which gives 10005.
     */
    static BigInteger integer(String source) {
        if (source.isEmpty()) throw new IllegalArgumentException("缺少整数");
        for (String unit : new String[] {"亿", "万"}) {
            int index = source.indexOf(unit);
            if (index >= 0) {
                // A unit may not lead the string and may appear only once, so "万五" and "一万二万" are
                // rejected.
                if (index == 0 || index != source.lastIndexOf(unit)) throw new IllegalArgumentException("单位格式有误");
                BigInteger high = integer(source.substring(0, index));
                BigInteger low = index == source.length() - 1 ? BigInteger.ZERO : integer(source.substring(index + 1));
                BigInteger scale = BigInteger.valueOf(unit.equals("亿") ? 100_000_000L : 10_000L);
                // The low part must be less than the scale. "一亿二万" passes, because 20000 <
                // 100000000.
                if (low.compareTo(scale) >= 0) throw new IllegalArgumentException("单位顺序有误");
                return high.multiply(scale).add(low);
            }
        }
        // Without 十/百/千 the string is read as plain positional digits, so "零五" is "05" and becomes
        // 5.
        if (!source.matches(".*[十百千].*")) {
            StringBuilder result = new StringBuilder();
            for (char ch : source.toCharArray()) result.append(digit(ch));
            return new BigInteger(result.toString());
        }
        // largestUnit starts above 千, so the first unit is accepted. After that, each unit must be
        // strictly smaller than the one before it.
        int total = 0, digit = -1, largestUnit = 10_000;
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            int unit = ch == '十' ? 10 : ch == '百' ? 100 : ch == '千' ? 1_000 : 0;
            if (unit > 0) {
                if (unit >= largestUnit) throw new IllegalArgumentException("单位顺序有误");
                if (digit < 0) {
                    // A bare leading 十 means ten, as in "十五" = 15. Elsewhere a unit needs a digit
                    // before it, so "一百十" fails.
                    if (i == 0 && unit == 10) digit = 1;
                    else throw new IllegalArgumentException("缺少单位前的数字");
                }
                if (digit == 0) throw new IllegalArgumentException("单位前不能是零");
                total += digit * unit;
                largestUnit = unit;
                digit = -1;
            } else {
                int next = digit(ch);
                // A nonzero digit may not be followed by another digit. 零 can still be followed by
                // one, as in "一百零五": 100, then 零 sets digit to 0, then 五 sets digit to 5, giving
                // 105.
                if (digit > 0) throw new IllegalArgumentException("数字格式有误");
                digit = next;
            }
        }
        // A digit with no unit after it counts as ones. digit is -1 when the string ended on a
        // unit, hence the max with 0.
        return BigInteger.valueOf(total + Math.max(digit, 0));
    }

    static String format(double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("数值超出范围");
        // Rounds to 8 decimal places HALF_UP. 0.1 + 0.2 becomes "0.3" instead of
        // 0.30000000000000004.
        return BigDecimal.valueOf(value).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static String radix(String value, int from, int to) {
        // The length check runs on the untrimmed input. An invalid digit for the source base makes
        // BigInteger throw NumberFormatException.
        if (value.length() > 4096) throw new IllegalArgumentException("输入过长");
        return new BigInteger(value.trim(), from).toString(to).toUpperCase(Locale.ROOT);
    }

    static String count(String text) {
        // Characters are counted as code points, so a surrogate pair counts as one.
        int characters = text.codePointCount(0, text.length());
        String noSpace = text.replaceAll("\\s", "");
        int ideographs = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (Character.UnicodeScript.of(codePoint) == Character.UnicodeScript.HAN) ideographs++;
            i += Character.charCount(codePoint);
        }
        // Apostrophes, straight or curly, join letters into one word, so "don't" counts once.
        Matcher word = Pattern.compile("[A-Za-z]+(?:['’][A-Za-z]+)*").matcher(text);
        int words = 0;
        while (word.find()) words++;
        int lines = 0;
        // With limit -1 trailing empty lines are kept, but blank lines are then skipped by the
        // trim check.
        for (String line : text.split("\\R", -1)) if (!line.trim().isEmpty()) lines++;
        return "总字符：" + characters + "\n不含空白：" + noSpace.codePointCount(0, noSpace.length()) + "\n汉字："
            + ideographs + "\n英文单词：" + words + "\n非空行：" + lines;
    }
}
