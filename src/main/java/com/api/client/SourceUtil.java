/*
 * Empty class with no fields or methods, so it holds no state.
 */
package com.api.client;

public class SourceUtil {
}
