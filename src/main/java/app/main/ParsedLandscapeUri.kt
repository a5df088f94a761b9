/*
 * Mutable holder for a parsed landscape id and URI string.
 */
package app.main

internal class ParsedLandscapeUri {
    var id: String = ""
    var uri: String = ""
}
