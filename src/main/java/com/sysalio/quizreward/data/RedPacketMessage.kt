/*
 * One red-packet chat line: sender nickname, text, and optional avatar.
 */
package com.sysalio.quizreward.data

data class RedPacketMessage(
    val nickname: String,
    val content: String,
    val avatar: String = ""
)
