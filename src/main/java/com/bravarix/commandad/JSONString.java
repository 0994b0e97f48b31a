/*
 * Lets a type supply its own JSON text through toJSONString.
 */
package com.bravarix.commandad;

public interface JSONString {
	public String toJSONString();

}
