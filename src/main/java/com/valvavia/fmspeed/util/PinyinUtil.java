/*
 * getPinYinList walks the text one char at a time, gathering ASCII letters and digits into a
 * lowercased word. Any other char first flushes that word, then goes to pinyin4j, and its first
 * reading, if any, is added. A null text gives an empty list.
 */
package com.valvavia.fmspeed.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.util.ArrayList;
import java.util.List;

/**
 * 汉字转拼音：每个汉字一个音节（小写、不带声调，多音字取第一个读音）；
 * 连续的字母或数字合成一项，例如 "和平精英PUBG" 得到 he、ping、jing、ying、pubg；
 * 空格和其他符号丢弃。
 */
public class PinyinUtil {

    public static List<String> getPinYinList(String text) {
        List<String> list = new ArrayList<>();
        if (text == null) {
            return list;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);

        StringBuilder word = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only ASCII counts as a word char; full-width letters or digits fall through to the
            // pinyin lookup and are dropped when it has no reading.
            if (c < 128 && Character.isLetterOrDigit(c)) {
                word.append(Character.toLowerCase(c));
                continue;
            }
            if (word.length() > 0) {
                list.add(word.toString());
                word.setLength(0);
            }
            String[] pinyins = null;
            try {
                pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Non-Chinese chars give null or an empty array, so nothing is added for them.
            if (pinyins != null && pinyins.length > 0 && pinyins[0] != null && pinyins[0].length() > 0) {
                list.add(pinyins[0]);
            }
        }
        if (word.length() > 0) {
            list.add(word.toString());
        }
        return list;
    }
}
