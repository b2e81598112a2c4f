/*
 * Holds one ledger row: a title, an amount and time text.
 */
package com.sysalio.quizreward.data

data class QuizLedgerEntry(
    val title: String,
    val amount: Double,
    val time: String
)
