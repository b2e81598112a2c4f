/*
 * Maps a grid index to a key by applying key to items[index].
 */
package com.sysalio.quizreward.video

private class GridItemKeys(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
