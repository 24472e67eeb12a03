/*
 * Makes sure a client id is stored in AppPreferences, then finishes the task. A stored non-empty
 * id ends it at once; on the Huawei store or an emulator a random UUID is used; otherwise the
 * Firebase Installations id is requested and encoded through IdCodec when it arrives.
 */
package app.background

import debug.Assert
import app.http.transfer.IdEncoder as IdCodec
import app.store.CoreModel
import app.store.StoreType
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import java.util.UUID
import rs.core.task.Task2
import yo.core.options.AppPreferences

class InstallationIdTask() : Task2() {
    /**
     * The id is saved before done() so anything reacting to completion can read it.
     */
    private fun finishWithId(clientId: String) {
        AppPreferences.setClientId(clientId)
        done()
    }

    private fun onIdCompleted(task: Task<String>) {
        // A callback arriving after the task finished is ignored. A failed lookup falls back to a
        // random id; a successful one with a null result throws.
        if (this.isFinished) return

        if (!task.isSuccessful) {
            finishWithId(generateId())
            return
        }

        val id = checkNotNull(task.result)
        finishWithId(IdCodec.instance.encode(id))
    }

    private fun generateId(): String {
        return IdCodec.instance.encode(UUID.randomUUID().toString())
    }

    override fun doStart() {
        if (!AppPreferences.getClientId().isNullOrEmpty()) {
            done()
            return
        }

        if (CoreModel.store == StoreType.HUAWEI || Assert.isEmulator()) {
            finishWithId(generateId())
            return
        }

        FirebaseInstallations.getInstance().id.addOnCompleteListener { task -> onIdCompleted(task) }
    }
}
