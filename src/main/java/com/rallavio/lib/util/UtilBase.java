/*
 * Empty abstract class that declares no members and cannot be instantiated directly.
 */
package com.rallavio.lib.util;

public abstract class UtilBase {
}
