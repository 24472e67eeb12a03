package app.navigation

import android.net.Uri
import config.FeatureFlags
import importer.LandscapeImportJob
import kotlin.jvm.internal.FunctionReferenceImpl
import app.landscape4.OpenLandscapeTask
import app.permission2.ResultHandler
import rs.core.event.ChangeListener
import rs.core.p
import rs.core.severe
import rs.core.task.Task
import rs.core.task.TaskBuilder
import rs.core.task.TaskEvent
import runtime.AppRuntime
import search.LocationSearchResult
import app.menu2.ActivityResultController
import ui.LocationPermissionCallback
import viewmodel.PermissionDialogState
import viewmodel.WindowTransitionState
import yo.lib.mp.model.YoModel

class MainFragment {
    /**
     * Callable reference to onLocationSearchFinish. invoke casts the receiver, so it must be a
     * MainFragment.
     */
    private class LocationSearchFinishHandler(receiver: Any?) : FunctionReferenceImpl(1, receiver, MainFragment::class.java, "onLocationSearchFinish", "onLocationSearchFinish(Lyo/location/ui/mp/search/LocationSearchResult;)V", 0), (LocationSearchResult)->Unit {
        override fun invoke(p1: LocationSearchResult) {
            (this.receiver as MainFragment).onLocationSearchFinish(p1)
        }
    }

    private class WindowTransitionHandler(receiver: Any?) : FunctionReferenceImpl(1, receiver, MainFragment::class.java, "onOpenActivityFromLocationSearch", "onOpenActivityFromLocationSearch(Lyo/viewmodel/WindowTransitionState;)V", 0), (WindowTransitionState)->Unit {
        override fun invoke(p1: WindowTransitionState) {
            (this.receiver as MainFragment).onOpenActivityFromLocationSearch(p1)
        }
    }

    private class PermissionDialogHandler(receiver: Any?) : FunctionReferenceImpl(1, receiver, MainFragment::class.java, "onLocationSearchPermissionRequested", "onLocationSearchPermissionRequested(Lyo/viewmodel/PermissionDialogState;)V", 0), (PermissionDialogState)->Unit {
        override fun invoke(p1: PermissionDialogState) {
            (this.receiver as MainFragment).onLocationSearchPermissionRequested(p1)
        }
    }

    class LocationPermissionCallbackImpl(private val request: PermissionDialogState) : ResultHandler() {
        override fun handleResult(grantResults: IntArray) {
            val callback = request.callback as LocationPermissionCallback
            // An empty result array counts as not finished, whatever allGranted returns. For
            // example, an empty array gives setFinished(false).
            callback.setFinished(grantResults.isNotEmpty() && (FeatureFlags.allGranted(grantResults)))
            callback.handleResult(grantResults)
        }
    }

    class LandscapeImportTask(private val uri: Uri, private val mainFragment: MainFragment) : TaskBuilder {
        override fun build(): Task? {
            val task: LandscapeImportJob = LandscapeImportJob(uri.toString())
            task.onFinishSignal.addListener(LandscapeImportListener(task, mainFragment))
            return task
        }
        class LandscapeImportListener(private val task: LandscapeImportJob, private val mainFragment: MainFragment) : ChangeListener<Any?> {
            override fun onEvent(e: Any?) {
                onImportFinished(e as TaskEvent)
            }
            fun onImportFinished(value: TaskEvent) {
                val landscapeId = task.landscapeId
                // A missing id is treated as an import failure and logged even if the task was
                // cancelled.
                if (landscapeId == null) {
                    severe("landscape import error")
                    return
                }
                if (task.isCancelled || mainFragment.isClosing) {
                    return
                }
                // A still-running earlier load is cancelled, so only the newest import's landscape
                // loads.
                mainFragment.landscapeLoader?.let {
                    if (it.isRunning) {
                        it.cancel()
                    }
                }
                val id = landscapeId.toString()
                p("MainFragment", "importing landscape finished - $landscapeId")
                val loadOut = mainFragment.win.renderer.stage.landscapeHost.landscapeView
                val landscapeLoader = OpenLandscapeTask(loadOut, id)
                mainFragment.landscapeLoader = landscapeLoader
                landscapeLoader.forceSync = false
                mainFragment.win.renderer.taskQueue.add(landscapeLoader, true)
                // Selection is posted to the main thread, so the closing check is repeated there.
                AppRuntime.instance.mainHandler.post { selectImportedLandscape(id) }
            }
            private fun selectImportedLandscape(id: String) {
                if (mainFragment.isClosing) {
                    return
                }
                val info = mainFragment.win.locationModel.info
                // Throws if the current location has no id.
                YoModel.landscapeManager.selectLandscape(checkNotNull(info.locationId), id)
            }
        }
    }

    class EmptyEventListener : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
        }
    }

    class FilePurgeListener : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
            // Any event that is not a TaskEvent throws ClassCastException.
            onPurgeFinished(e as TaskEvent)
        }

        fun onPurgeFinished(value: TaskEvent) {
            p("FilePurgeManager.runningFileTasks.finish")
        }
    }

    class SignInListener : ChangeListener<Any?> {
        override fun onEvent(e: Any?) {
            onSignedIn(e as ActivityResultController.ActivityResult)
        }

        fun onSignedIn(result: ActivityResultController.ActivityResult) {
            p("onSignIn()")
        }
    }

}
