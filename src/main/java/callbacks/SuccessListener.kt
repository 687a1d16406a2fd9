/*
 * A single-method callback for a successful result of type T; being a fun interface, it can be
 * written as a Kotlin lambda.
 */
package callbacks

/** Told of a successful result. */
fun interface SuccessListener<T> {
    fun onSuccess(reply: T)
}
