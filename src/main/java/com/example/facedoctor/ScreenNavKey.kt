package com.example.facedoctor

import androidx.navigation3.runtime.NavKey

/**
 * Common type of every back-stack key, so one NavBackStack holds all of them.
 */
interface ScreenNavKey : NavKey
