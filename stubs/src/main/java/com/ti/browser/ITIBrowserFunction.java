/*
 * Stand-in for the host IDE's browser function type (com.ti.browser), which no registry serves: a Java
 * function that a page's JavaScript calls with its arguments.
 */
package com.ti.browser;

public interface ITIBrowserFunction {
	Object execute(Object[] arguments);
}
