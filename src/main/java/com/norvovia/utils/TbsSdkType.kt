/*
 * The two X5 web core SDK generations that InitResourcesUtils can set up.
 */
package com.norvovia.utils

enum class TbsSdkType {
    OLD,
    NEW
}
