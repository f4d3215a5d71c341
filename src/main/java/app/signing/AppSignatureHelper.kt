/*
 * Returns the app's signing certificates as Base64 SHA1 digests joined by colons, or an empty
 * string if the package or the algorithm is not found.
 */
package app.signing

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object AppSignatureHelper {
    fun getSignatureDigest(ctx: Context): String {
        return try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES)
            val sigs = @Suppress("DEPRECATION") pi.signatures
            val out = StringBuilder()
            val md = MessageDigest.getInstance("SHA1")
            for (sig in sigs.orEmpty()) {
                md.update(sig.toByteArray())
                // digest() also resets md, so each signature is hashed on its own and not chained
                // with the one before.
                val digest = md.digest()
                out.append(Base64.encodeToString(digest, Base64.DEFAULT)).append(":")
            }
            // Drops the trailing colon: "A:B:" becomes "A:B", and no signatures leave an empty
            // string.
            if (out.isNotEmpty()) out.setLength(out.length - 1)
            out.toString()
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        } catch (e: NoSuchAlgorithmException) {
            ""
        }
    }
}
