package pe.midanex.app.data

import kotlinx.serialization.Serializable

/** Cuerpo con el estado de un salón. */
@Serializable
data class SchoolClassroomStatusBody(val status: String)
