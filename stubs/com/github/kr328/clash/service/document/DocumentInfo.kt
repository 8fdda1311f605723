package com.github.kr328.clash.service.document

// Stand-in for the Clash service module's document model (outside code).

interface DocumentInfo {
    val id: String
    val name: String
    val mimeType: String
    val size: Long
    val lastModified: Long
    val flags: Set<Flag>
}

enum class Flag {
    Writable, Deletable
}
