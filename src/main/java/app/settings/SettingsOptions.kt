/*
 * Defines a top-level array of three fixed option strings.
 */
package app.settings

val options = arrayOf("one","two","three")
