package com.xiaomi.miliao.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Replaces tokens of a text by their values in one left-to-right pass. Where two tokens begin at the same place the
 * longest wins, so ":id" does not take the front of ":idx"; values are never scanned again.
 */
public class StringTokenReplacer {
    private final List<String> tokens;

    /**
     * @param tokens
     *            The tokens to replace.
     */
    public StringTokenReplacer(List<String> tokens) {
        Validate.notNull(tokens, "tokens");
        this.tokens = new ArrayList<String>(tokens);
        Collections.sort(this.tokens, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return b.length() - a.length();
            }
        });
    }

    /**
     * @param text
     *            The text.
     * @param values
     *            The value of each token; a token without a value stays as it is.
     * @return The text with its tokens replaced.
     */
    public String replace(String text, Map<String, String> values) {
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            String token = findToken(text, i);
            if (token == null) {
                sb.append(text.charAt(i++));
            } else {
                String value = values.get(token);
                sb.append(value == null ? token : value);
                i += token.length();
            }
        }
        return sb.toString();
    }

    private String findToken(String text, int offset) {
        for (String token : tokens) {
            if (!token.isEmpty() && text.startsWith(token, offset)) {
                return token;
            }
        }
        return null;
    }
}
