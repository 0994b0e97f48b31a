/*
 * Empty class with no fields or methods.
 */
package com.bravarix.commandad;

public class Legacy {
}
