/*
 * Lists meeting records, returning any thrown exception as a failed Result.
 */
package com.daltelix.lingxi

internal suspend fun loadMeetingRecords(repository: RecordRepository): Result<List<MeetingRecord>> =
    runCatching { repository.list() }
