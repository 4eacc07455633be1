/*
 * Serializable navigation key carrying a productId, which has a default value.
 */
package com.example.facedoctor

import kotlinx.serialization.Serializable

@Serializable
data class ProductDetail(val productId: String = "") : ScreenNavKey
