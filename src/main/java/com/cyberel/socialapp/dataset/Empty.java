/*
 * Declares a class with no fields or methods of its own.
 */
package com.cyberel.socialapp.dataset;

public class Empty {
}
