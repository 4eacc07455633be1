/*
 * Serializable navigation key with no arguments, used as one shared object.
 */
package com.example.facedoctor

import kotlinx.serialization.Serializable

@Serializable
data object ProductRecommendations : ScreenNavKey
