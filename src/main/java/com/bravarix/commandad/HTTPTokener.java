/*
 * Splits text into whitespace-separated tokens, where a token in single or double quotes may
 * contain spaces, reusing the character reading of org.json's JSONTokener.
 */
package com.bravarix.commandad;

import org.json.JSONException;
import org.json.JSONTokener;

public class HTTPTokener extends JSONTokener {
	public HTTPTokener(String s) {
		super(s);
	}
	
	/**
	 * Skips leading whitespace. A quoted token runs to its matching quote with no escape handling,
	 * so "a b" c yields a b, while a bare token stops at whitespace or at the end marker 0, so ab
	 * cd yields ab.
	 */
	public String nextToken() throws JSONException {
        StringBuffer sb = new StringBuffer();
        char c;
        char q;
        do {
            c = next();
        } while (Character.isWhitespace(c));
        if (c == '"' || c == '\'') {
            q = c;
            for (;;) {
                c = next();
                // Any control character, including the 0 that next() returns at end of input,
                // means the closing quote never came.
                if (c < ' ') {
                    throw syntaxError("Unterminated string.");
                }
                if (c == q) {
                    return sb.toString();
                }
                sb.append(c);
            }
        }
        for (;;) {
            if (c == 0 || Character.isWhitespace(c)) {
                return sb.toString();
            }
            sb.append(c);
            c = next();
        }
    }
}
