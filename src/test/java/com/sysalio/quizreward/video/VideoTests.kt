package com.sysalio.quizreward.video

import androidx.lifecycle.ViewModelProvider

object VideoTests {
    /**
     * The default view-model factory keeps the first test's Application in a static field, so an
     * AndroidViewModel of a later test would read that test's files: dropped before each test.
     */
    fun freshViewModels() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    /** The media cache object outlives the test's app too, and would stay in an earlier test's folder. */
    fun freshMediaCache() {
        ShortVideoMediaCache::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(ShortVideoMediaCache, null)
    }
}
