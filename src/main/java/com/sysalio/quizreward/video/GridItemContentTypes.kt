/*
 * Turns an item-to-content-type lambda into an index-based one through items[index].
 */
package com.sysalio.quizreward.video

private class GridItemContentTypes(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return contentType(items[index])
    }
}
