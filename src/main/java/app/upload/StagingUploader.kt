package app.upload

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphRequest.ParcelableResourceWithMimeType
import com.facebook.HttpMethod
import java.io.File
import java.io.FileNotFoundException

object StagingUploader {

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createStagingUpload(
        accessToken: AccessToken?,
        imageUri: Uri,
        callback: GraphRequest.Callback?,
    ): GraphRequest {

        val httpMethod = HttpMethod.POST
        val imagePath = imageUri.path

        // Scheme checks ignore case; a file Uri with no path falls through to the content check
        // and then to the exception.
        if ("file".equals(imageUri.scheme, ignoreCase = true) && imagePath != null) {

            // Throws FileNotFoundException if the file cannot be opened; the descriptor is passed
            // into the request and is not closed here.
            val fd = ParcelFileDescriptor.open(
                File(imagePath),
                ParcelFileDescriptor.MODE_READ_ONLY,
            )

            val attachment =
                ParcelableResourceWithMimeType(fd, "image/png")

            val parameters =
                Bundle(1).apply {
                    putParcelable("file", attachment)
                }

            return GraphRequest(
                accessToken, "me/staging_resources",
                parameters, httpMethod,
                callback
            )
        }

        if ("content".equals(imageUri.scheme, ignoreCase = true)) {

            val attachment =
                ParcelableResourceWithMimeType(imageUri, "image/png")

            val parameters =
                Bundle(1).apply {
                    putParcelable("file", attachment)
                }

            return GraphRequest(
                accessToken, "me/staging_resources",
                parameters, httpMethod,
                callback
            )
        }

        throw FacebookException("The image Uri must be either a file:// or content:// Uri")
    }
}
