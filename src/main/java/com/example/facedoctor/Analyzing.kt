/*
 * Serializable ScreenNavKey carrying three URI strings, each defaulting to empty.
 */
package com.example.facedoctor

import kotlinx.serialization.Serializable

@Serializable
data class Analyzing(
	val photoUri: String = "",
	val rightCheekUri: String = "",
	val leftCheekUri: String = "",
) : ScreenNavKey
