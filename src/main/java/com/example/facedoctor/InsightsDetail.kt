/*
 * Serializable ScreenNavKey carrying a tab index, which defaults to zero when omitted.
 */
package com.example.facedoctor

import kotlinx.serialization.Serializable

@Serializable
data class InsightsDetail(val tabIndex: Int = 0) : ScreenNavKey
