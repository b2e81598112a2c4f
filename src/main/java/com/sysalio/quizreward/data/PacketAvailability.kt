package com.sysalio.quizreward.data

enum class PacketAvailability { READY, WAITING, EXHAUSTED, BLOCKED, BUSY, UNAVAILABLE }
