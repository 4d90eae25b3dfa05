/*
 * Declares an empty public class with no members of its own.
 */
package com.ralnoro.anymate.utils;

public class UnusedPlaceholder {
}
