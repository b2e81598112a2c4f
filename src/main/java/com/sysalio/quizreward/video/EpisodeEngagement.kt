/*
 * Holds one episode's liked flag and count, keyed by episode id.
 */
package com.sysalio.quizreward.video

data class EpisodeEngagement(val episodeId: Int, val liked: Boolean, val count: Int)
