/*
 * A content-type function that ignores its item and always returns null.
 */
package app.weltevio.installer

private object NullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
