/*
 * Wraps one Pigeon reply and sends each answer as a list. A value is sent alone; an error is sent
 * as its class's simple name, its message and null details.
 */
package replies

import io.flutter.plugin.common.BasicMessageChannel

/**
 * Answers a Pigeon reply: a value is sent as [value], an error as [code, message, details].
 * The kind records which picker call it answers.
 */
class ReplyCallback(
    val reply: BasicMessageChannel.Reply<Any?>,
    val kind: Int,
) {
    fun success(value: Any?) = reply.reply(listOf(value))

    /**
     * An IOException with message "x" answers ["IOException", "x", null].
     */
    fun error(error: Throwable) = reply.reply(listOf(error.javaClass.simpleName, error.message, null))
}
