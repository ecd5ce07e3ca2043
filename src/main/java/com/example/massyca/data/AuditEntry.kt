/*
 * One audit log record: an action on a resource type, with optional time and actor.
 */
package com.example.massyca.data

data class AuditEntry(val action: String, val resourceType: String, val at: String?, val actorName: String?)
