/*
 * There is one process-wide value, so a second album pick overwrites the target path of the first.
 */
package app.device

/** The path the picked album picture is copied to, set before the picker opens. */
object PictureState {
    var path: String? = null
}
