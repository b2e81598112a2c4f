package com.sysalio.quizreward.ui.screens

// Default content type for every record item: none
object WheelRecordsNoContentType : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item gets the same null type.
     */
    override fun invoke(ignore: Any?): Any? = null
}
