/*
 * Sends an error reply through the callback's error form; the picker listener calls it when
 * copying a document fails.
 */
package results

import replies.ReplyCallback

object CallbackResults {
    /** Answers the callback with the error. */
    @JvmStatic
    fun fail(callback: ReplyCallback, error: Throwable) = callback.error(error)
}
