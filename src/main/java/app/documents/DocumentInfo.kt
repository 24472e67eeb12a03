/*
 * Holds a document's display name, MIME type and kind flags.
 */
package app.documents

class DocumentInfo {
    var name: String = ""
    var mimeType: String? = null
    var yla = false
    var image = false
    var directory = false
}
