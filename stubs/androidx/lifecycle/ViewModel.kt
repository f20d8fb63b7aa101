/*
 * Stand-in for AndroidX's ViewModel (an AAR): the base class of view models.
 */
package androidx.lifecycle

abstract class ViewModel
