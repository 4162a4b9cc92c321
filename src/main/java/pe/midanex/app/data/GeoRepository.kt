/*
 * Loads department, province and district lists through AuthApi and keeps each answer for the life
 * of the instance.
 */
package pe.midanex.app.data

/**
 * Catalogo geografico ligero (departamentos -> provincias -> distritos).
 * Cachea en memoria: una llamada por departamento/provincia.
 */
class GeoRepository(private val api: AuthApi = AuthApi()) {

    /**
     * Null means not yet loaded; an empty list is cached and never requested again.
     */
    private var departments: List<GeoItem>? = null
    private val provinces = mutableMapOf<String, List<GeoItem>>()
    private val districts = mutableMapOf<String, List<GeoItem>>()

    suspend fun departments(): List<GeoItem> =
        departments ?: api.geoDepartments().also { departments = it }

    suspend fun provinces(departmentId: String): List<GeoItem> =
        provinces[departmentId] ?: api.geoProvinces(departmentId).also {
            provinces[departmentId] = it
        }

    suspend fun districts(provinceId: String): List<GeoItem> =
        districts[provinceId] ?: api.geoDistricts(provinceId).also {
            districts[provinceId] = it
        }
}
