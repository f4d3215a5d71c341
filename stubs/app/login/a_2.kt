// Stand-in for the Facebook SDK's instrumentation report type, whose members are private in the
// served SDK: a report stored in the file named a.
package app.login

class a_2(@JvmField val a: String)
