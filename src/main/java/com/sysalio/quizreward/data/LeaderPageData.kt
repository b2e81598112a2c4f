package com.sysalio.quizreward.data

data class LeaderPageData(
    val application: LeaderApplication?,
    val policy: String,
    val poster: String,
    val directRates: String,
    val teamRate: String
) {
    companion object {
        // The copy$default that Kotlin generates for copy() is synthetic, and javac does not see
        // synthetic methods. The Java submit coroutine of LeaderScreen
        // (ui/screens/LeaderApplicationSubmit.java) calls
        // LeaderPageData.copy$default(data, application, null, null, null, null, 30, null), which
        // resolves to this one. A set bit of mask keeps that property's current value, as in the
        // generated method. The last parameter is typed Nothing? (java.lang.Void) so that the JVM
        // signature differs from the generated one.
        @JvmStatic
        fun `copy$default`(
            data: LeaderPageData,
            application: LeaderApplication?,
            policy: String?,
            poster: String?,
            directRates: String?,
            teamRate: String?,
            mask: Int,
            marker: Nothing?
        ): LeaderPageData = data.copy(
            if (mask and 1 != 0) data.application else application,
            if (mask and 2 != 0) data.policy else policy!!,
            if (mask and 4 != 0) data.poster else poster!!,
            if (mask and 8 != 0) data.directRates else directRates!!,
            if (mask and 16 != 0) data.teamRate else teamRate!!
        )
    }
}
