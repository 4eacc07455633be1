/*
 * Defines a contract for a source that streams lists of strings as a Flow.
 */
package com.example.facedoctor.data

import kotlinx.coroutines.flow.Flow

interface DataRepository {
    fun getData(): Flow<List<String>>
}
