package app.upload

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import graph.AccessToken
import graph.GraphRequest
import graph.GraphRequest.ParcelAttachment
import graph.HttpMethod
import graph.ImageUriException
import java.io.File
import java.io.FileNotFoundException
import kotlin.text.m_2
import sdk.RequestCallback
import sdk.SdkSettings

/**
 * Builds a POST to me/staging_resources whose single "file" parameter carries the image as an
 * attachment.
 */
object StagingUploader {

    @JvmStatic
    @Throws(FileNotFoundException::class)
    fun createStagingUpload(
        accessToken: AccessToken?,
        imageUri: Uri,
        callback: RequestCallback?,
    ): GraphRequest {

        val httpMethod = HttpMethod.POST
        val imagePath = imageUri.path
        val any = SdkSettings.instance

        // The file branch also needs a non-null path; a file Uri without one falls through to the
        // content check and then to the exception.
        if (m_2.f("file", imageUri.scheme) && imagePath != null) {

            // Opening read-only throws FileNotFoundException for a missing file, which this method
            // declares.
            val fd = ParcelFileDescriptor.open(
                File(imagePath),
                ParcelFileDescriptor.MODE_READ_ONLY,
            )

            val attachment =
                ParcelAttachment(fd)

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

        if (m_2.f("content", imageUri.scheme)) {

            val attachment =
                ParcelAttachment(imageUri)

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

        // Reached for any other scheme, or for a file Uri with no path.
        throw ImageUriException("The image Uri must be either a file:// or content:// Uri")
    }
}
