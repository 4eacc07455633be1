/*
 * Serializable navigation key carrying a scanId, which has a default value.
 */
package com.example.facedoctor

import kotlinx.serialization.Serializable

@Serializable
data class SkinToday(val scanId: String = "") : ScreenNavKey
