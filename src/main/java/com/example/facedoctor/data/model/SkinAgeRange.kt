/*
 * Immutable minimum and maximum age pair defaulting to 20 through 24; nothing enforces min not
 * exceeding max.
 */
package com.example.facedoctor.data.model

data class SkinAgeRange(
    val min: Int = 20,
    val max: Int = 24
)
