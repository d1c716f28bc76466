/*
 * Names three summary stages, COMPLETE, PART and MERGE, with no attached behavior.
 */
package com.daltelix.lingxi

enum class RecordingSummaryStage {
    COMPLETE,
    PART,
    MERGE
}
