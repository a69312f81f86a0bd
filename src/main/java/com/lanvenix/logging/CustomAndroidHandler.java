/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package com.lanvenix.logging;

public class CustomAndroidHandler
{
}
