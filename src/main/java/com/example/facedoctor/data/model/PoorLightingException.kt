/*
 * Exception for unusable lighting in a scan, with a default message that callers may replace.
 */
package com.example.facedoctor.data.model

class PoorLightingException(message: String = "Lighting is too dark or washed out. Please scan in bright natural room light.") : Exception(message)
