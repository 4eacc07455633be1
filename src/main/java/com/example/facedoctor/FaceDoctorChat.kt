/*
 * Argument-free serializable ScreenNavKey; as a data object it is one shared instance.
 */
package com.example.facedoctor

import kotlinx.serialization.Serializable

@Serializable
data object FaceDoctorChat : ScreenNavKey
