/*
 * Empty package-private interface, implemented by DisplayFileObject among display objects.
 */
package com.welbenex.dds;

interface DisplayObject {
}
