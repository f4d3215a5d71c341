/*
 * Example: ["A","B"] gives "A|B", which is also the key of the single title "A|B".
 */
package notifications

object NotificationTextUtils {
    /** One key for a set of titles. */
    fun join(titles: List<String>): String = titles.joinToString("|")
}
