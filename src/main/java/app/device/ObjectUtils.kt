/*
 * Adds a no-argument extension to every non-null receiver; calling it does nothing.
 */
package app.device

fun Any.ensureSubjectNotNull() { }
