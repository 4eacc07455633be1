/*
 * Adapts a per-lesion content-type function into a lookup by index over a fixed lesion list.
 */
package com.example.facedoctor.ui.components

import com.example.facedoctor.data.model.DetectedSkinLesion

private class ItemContentTypeAt(
    private val contentType: (DetectedSkinLesion) -> Any?,
    private val items: List<DetectedSkinLesion>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
