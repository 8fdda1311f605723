/*
 * Holds one document's metadata as a DocumentInfo, copying each constructor argument into the
 * matching property; time becomes lastModified.
 */
package com.github.kr328.clash.service.document

class DocumentRecord(id: String, name: String, mimeType: String, size: Long, time: Long, flags: Set<Flag>) : DocumentInfo {
    override val id: String = id
    override val name: String = name
    override val mimeType: String = mimeType
    override val size: Long = size
    override val lastModified: Long = time
    override val flags: Set<Flag> = flags
}
