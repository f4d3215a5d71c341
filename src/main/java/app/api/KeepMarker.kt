/*
 * Declares an empty class carrying the errorprone Keep annotation.
 */
package app.api

import com.google.errorprone.annotations.Keep

@Keep
class KeepMarker
