/*
 * Turns channel names written in Cyrillic into Latin letters, one character at a time, using a
 * fixed static table built once when the class loads. transliterate is the only entry point, and
 * it reads the table without changing it.
 */
package com.valsano.perfectplayer.util;

import java.util.HashMap;

public class ChannelNameMapper {
	/**
	 * Keys are upper- and lower-case Cyrillic letters. Values are one or two Latin letters, or an
	 * empty string for the hard and soft signs, so those signs are dropped. Several letters share
	 * a value, for example both 'Ш' and 'Щ' give "Sh", so the mapping cannot be reversed.
	 */
	private static final HashMap<Character, String> cyrillicMap = new HashMap<Character, String>();
	static {
		cyrillicMap.put('А', "A");
		cyrillicMap.put('Б', "B");
		cyrillicMap.put('В', "V");
		cyrillicMap.put('Г', "G");
		cyrillicMap.put('Д', "D");
		cyrillicMap.put('Е', "E");
		cyrillicMap.put('Ё', "E");
		cyrillicMap.put('Ж', "Zh");
		cyrillicMap.put('З', "Z");
		cyrillicMap.put('И', "I");
		cyrillicMap.put('Й', "J");
		cyrillicMap.put('К', "K");
		cyrillicMap.put('Л', "L");
		cyrillicMap.put('М', "M");
		cyrillicMap.put('Н', "N");
		cyrillicMap.put('О', "O");
		cyrillicMap.put('П', "P");
		cyrillicMap.put('Р', "R");
		cyrillicMap.put('С', "S");
		cyrillicMap.put('Т', "T");
		cyrillicMap.put('У', "U");
		cyrillicMap.put('Ф', "F");
		cyrillicMap.put('Х', "H");
		cyrillicMap.put('Ц', "C");
		cyrillicMap.put('Ч', "Ch");
		cyrillicMap.put('Ш', "Sh");
		cyrillicMap.put('Щ', "Sh");
		cyrillicMap.put('Ъ', "");
		cyrillicMap.put('Ы', "Y");
		cyrillicMap.put('Ь', "");
		cyrillicMap.put('Э', "E");
		cyrillicMap.put('Ю', "U");
		cyrillicMap.put('Я', "Ya");
		cyrillicMap.put('а', "a");
		cyrillicMap.put('б', "b");
		cyrillicMap.put('в', "v");
		cyrillicMap.put('г', "g");
		cyrillicMap.put('д', "d");
		cyrillicMap.put('е', "e");
		cyrillicMap.put('ё', "e");
		cyrillicMap.put('ж', "zh");
		cyrillicMap.put('з', "z");
		cyrillicMap.put('и', "i");
		cyrillicMap.put('й', "j");
		cyrillicMap.put('к', "k");
		cyrillicMap.put('л', "l");
		cyrillicMap.put('м', "m");
		cyrillicMap.put('н', "n");
		cyrillicMap.put('о', "o");
		cyrillicMap.put('п', "p");
		cyrillicMap.put('р', "r");
		cyrillicMap.put('с', "s");
		cyrillicMap.put('т', "t");
		cyrillicMap.put('у', "u");
		cyrillicMap.put('ф', "f");
		cyrillicMap.put('х', "h");
		cyrillicMap.put('ц', "c");
		cyrillicMap.put('ч', "ch");
		cyrillicMap.put('ш', "sh");
		cyrillicMap.put('щ', "sh");
		cyrillicMap.put('ъ', "");
		cyrillicMap.put('ы', "y");
		cyrillicMap.put('ь', "");
		cyrillicMap.put('э', "e");
		cyrillicMap.put('ю', "u");
		cyrillicMap.put('я', "ya");
	}
	
	/**
	 * Characters missing from the table, such as digits, spaces and Latin letters, are copied
	 * unchanged, so "Первый 1" becomes "Pervyj 1". An empty name yields an empty string.
	 */
	public String transliterate(String channel) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < channel.length(); i++) {
			Character c = channel.charAt(i);
			String cyr = cyrillicMap.get(c);
			if (cyr == null) {
				result.append(c);
			} else {
				result.append(cyr);
			}
		}
		return result.toString();
	}
}
