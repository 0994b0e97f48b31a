/*
 * Empty interface that declares no methods.
 */
package com.bravarix.commandad;

public interface IUniversalPlugin {

}
