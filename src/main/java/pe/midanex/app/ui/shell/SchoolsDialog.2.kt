package pe.midanex.app.ui.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import pe.midanex.app.data.AuthRepository
import pe.midanex.app.data.SchoolChildDto
import pe.midanex.app.data.SchoolDto

// Create-school and redeem-code actions of the schools dialog.
// They read form state, validate it, call the repository in a coroutine and update state.

fun createSchool(
    scope: CoroutineScope,
    name: MutableState<String>,
    error: MutableState<String>,
    ruc: MutableState<String>,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    address: MutableState<String>,
    department: MutableState<String>,
    province: MutableState<String>,
    district: MutableState<String>,
    schools: MutableState<List<SchoolDto>>,
    selectedId: MutableState<String>,
    showForm: MutableState<Boolean>,
) {
    if (getName(name).trim().length < 3) {
        setError(error, "Escribe el nombre del colegio"); return
    }
    if (getRuc(ruc).length != 11) {
        // The length is checked without trimming; for example, 9 digits reports "te faltan 2".
        setError(error, "El RUC tiene 11 dígitos; te faltan ${11 - getRuc(ruc).length}"); return
    }
    // Validation runs before launching, so invalid input never sets busy or clears an earlier
    // notice.
    scope.launch {
        setBusy(busy, true); setError(error, null); setNotice(notice, null)
        try {
            val school = repository.schoolCreate(
                name = getName(name).trim(),
                ruc = getRuc(ruc),
                address = getAddress(address).trim().takeIf { it.isNotBlank() },
                department = getDepartment(department).trim().takeIf { it.isNotBlank() },
                province = getProvince(province).trim().takeIf { it.isNotBlank() },
                district = getDistrict(district).trim().takeIf { it.isNotBlank() },
            )
            setSchools(schools, getSchools(schools) + school)
            setSelectedId(selectedId, school.id)
            setShowForm(showForm, false)
            // Fields are cleared only after the repository returns the school, so a failed call
            // leaves the form filled for a retry.
            setName(name, ""); setRuc(ruc, "")
            setAddress(address, ""); setDepartment(department, "")
            setProvince(province, ""); setDistrict(district, "")
            setNotice(notice, "Colegio creado. Agrega sus aulas y envíalo a revisión.")
        } catch (e: Exception) {
            // The exception message is shown as is; the fixed text covers only a null message.
            setError(error, e.message ?: "No se pudo registrar el colegio")
        } finally { setBusy(busy, false) }
    }
}

fun redeemCode(
    scope: CoroutineScope,
    codeInput: MutableState<String>,
    error: MutableState<String>,
    repository: AuthRepository,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    children: MutableState<List<SchoolChildDto>>,
    showRedeem: MutableState<Boolean>,
) {
    if (getCodeInput(codeInput).length != 8) {
        setError(error, "El código tiene 8 caracteres; faltan ${8 - getCodeInput(codeInput).length}"); return
    }
    scope.launch {
        setBusy(busy, true); setError(error, null); setNotice(notice, null)
        try {
            // If redeeming throws, the children list, the code input and the redeem form stay as
            // they were.
            val result = repository.schoolRedeemCode(getCodeInput(codeInput))
            // Reload the children list; keep the current one if the reload fails.
            val refreshed = runCatching { repository.schoolChildren() }.getOrElse { getChildren(children) }
            setChildren(children, refreshed)
            setCodeInput(codeInput, ""); setShowRedeem(showRedeem, false)
            // Null names become empty text, so when both are missing the notice still shows " · "
            // inside the parentheses.
            val placeInfo = result.classroomName.orEmpty() + " · " + result.schoolName.orEmpty()
            val msg = when {
                // A guardian or student result without studentName falls through to the generic
                // message, which shows the raw role value.
                result.role == "guardian" && result.studentName != null ->
                    "${result.studentName} se agregó a Mis hijos ($placeInfo)"
                result.role == "student" && result.studentName != null ->
                    "Tu cuenta quedó vinculada como alumno: ${result.studentName} ($placeInfo)"
                else -> "Código canjeado como ${result.role}"
            }
            setNotice(notice, msg)
        } catch (e: Exception) {
            setError(error, e.message ?: "No se pudo canjear el código")
        } finally { setBusy(busy, false) }
    }
}
