/*
 * lowercase makes the 32-character hex string lower-case, whatever case EncryptUtils returns.
 */
package util

import com.blankj.utilcode.util.EncryptUtils

object HashUtils {
    /** MD5 of the bytes, lower-case hex. */
    fun hash(bytes: ByteArray): String = EncryptUtils.encryptMD5ToString(bytes).lowercase()
}
