/*
 * A key function that ignores its item and always returns null.
 */
package com.sysalio.quizreward.video

private object NullItemKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
