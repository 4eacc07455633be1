/*
 * Supplies a content-type function that returns null for every lesion.
 */
package com.example.facedoctor.ui.components

import com.example.facedoctor.data.model.DetectedSkinLesion

private val NullContentType: (DetectedSkinLesion) -> Any? = { null }
