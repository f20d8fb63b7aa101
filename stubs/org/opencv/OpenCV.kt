/*
 * Stand-in for the OpenCV loader, whose native libraries cannot be had here: it reports that
 * OpenCV loaded.
 */
package org.opencv

object OpenCV {
    @JvmStatic
    fun initOpenCV(): Boolean = true
}
