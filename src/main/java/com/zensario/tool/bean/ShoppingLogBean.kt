/*
 * Immutable record of one shopping log entry, including category, image and price.
 */
package com.zensario.tool.bean

data class ShoppingLogBean(
    val id: String,
    val type: String,
    val imagePath: String,
    val name: String,
    val remark: String,
    val price: Double,
    val timestamp: Long
)
