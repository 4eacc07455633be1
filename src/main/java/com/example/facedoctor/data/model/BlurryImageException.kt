/*
 * Exception for an unsharp image, with a default message asking the user to retake it.
 */
package com.example.facedoctor.data.model

class BlurryImageException(message: String = "Image is blurry or out of focus. Please hold steady and retake.") : Exception(message)
