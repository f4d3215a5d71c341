/*
 * FlagStore calls onEvent with each counted event's name after storing the new count.
 */
package q4

interface EventListener {
    fun onEvent(eventName: String)
}
