/*
 * Shows the landscape photo turned by the rotation stored in the landscape manifest's default
 * view, and lets the user turn it 90 degrees either way. The rotate buttons reach rotate() through
 * companion helpers; rotate() installs an edited copy of the manifest and redraws through
 * applyRotationPreview(). The preview keeps at most one rotated copy of the photo in rotatedBitmap
 * and recycles it when it is replaced or when the view is destroyed. Next, done and confirmed
 * leaving all call startLoading(true), and finishLoading() then completes the controller if a save
 * was requested or changed is set, and cancels it otherwise.
 */
package app.properties

import common.CommonIds
import android.content.DialogInterface
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import app.eraser.EraserTool
import i18n.Localizer.translate
import photo2.PhotoData
import yo.app.R
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeViewManifest

class RotateFragment : BasePhotoFragment("RotateFragment") {

    /**
     * Holds the rotated copy made by applyRotationPreview, or null when the rotation is zero; it
     * is the only bitmap this class recycles, and the photo's own bitmap is excluded from
     * recycling.
     */
    private var rotatedBitmap: Bitmap? = null
    /**
     * Starts at -1 until onCreate stores the real orientation, so onConfigurationChanged can react
     * only when the orientation differs from the stored one.
     */
    private var lastOrientation: Int = -1
    /**
     * Set by markChanged, and read by finishLoading to choose complete over cancel.
     */
    private var changed = false

    override fun getTitle(): String = translate("New landscape")

    override fun usesFullResolution(): Boolean {
        return false
    }

    /**
     * Returns true if the base class already shows progress, if the warning dialog was opened, or
     * if confirmLeave started loading. The dialog appears only for a new landscape whose host flag
     * marks it as a camera photo. Its OK button runs confirmLeave and cancels the controller when
     * that returns false; Cancel does nothing.
     */
    override fun isProgressShown(): Boolean {
        if (super.isProgressShown()) return true
        else {
            if (photoData!!.isNewLandscape() && skyEraserHost.getBoolean("extra_is_camera_photo", false)) {
                val activity: FragmentActivity = requireActivity()
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(translate("Warning"))
                builder.setMessage(translate("Your changes will be lost"))
                builder.setPositiveButton(
                    "OK",
                    DialogInterface.OnClickListener { dialog: DialogInterface, which: Int ->
                        if (!confirmLeave()) {
                            controller.cancel()
                        }
                    }
                )
                builder.setNegativeButton(
                    translate("Cancel"),
                    DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int -> })
                // Back presses and outside touches cannot dismiss the dialog, so the user must
                // press one of its two buttons.
                builder.setCancelable(false)
                builder.create().show()
                return true
            } else {
                return confirmLeave()
            }
        }
    }



    override fun finishLoading() {
        // The choice is made before super.finishLoading runs.
        if (isSaveRequested() || changed) {
            controller.complete()
        } else {
            controller.cancel()
        }
        super.finishLoading()
    }

    override fun onPhotoDataLoaded(photoData: PhotoData) {
        // The preview returns early if the view does not exist yet.
        applyRotationPreview()
        super.onPhotoDataLoaded(photoData)
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        if (orientation != lastOrientation) {
            lastOrientation = orientation
            onOrientationChange()
        }
    }

    private fun onOrientationChange() {
    }
    /**
     * Starts loading only when both base flags hold; the result tells the caller whether leaving
     * has been handled.
     */
    private fun confirmLeave():Boolean{
        if (isFinishOnExit() && isLandscapeUpdated()){

            startLoading(true)
            return true
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onCreate(savedInstanceState)
        lastOrientation = resources.configuration.orientation
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.sky_eraser_forward, menu)
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.rotate_fragment, container, false)
        view.findViewById<View>(R.id.rotate_left).setOnClickListener { rotateLeft(this) }
        view.findViewById<View>(R.id.rotate_right).setOnClickListener { rotateRight(this) }
        val button = view.findViewById<Button>(R.id.button)
        button.setOnClickListener { onNextClick(this) }
        button.text = translate("Next")
        return view
    }

    override fun onDestroyView() {
        val rotated = rotatedBitmap
        // Only the rotated copy is recycled, because the original bitmap still belongs to
        // photoData.
        if (rotated != null && rotated != photoData!!.bitmap) rotated.recycle()
        rotatedBitmap = null
        super.onDestroyView()
    }

    /**
     * Items other than forward and done return false, so other handlers can process them.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.forward) {
            goToRotateTool()
            return true
        }else {
            if (item.itemId == CommonIds.done){
                markChanged()
                return true
            }
        }
        return false
    }

    private fun goToRotateTool() {
        controller.openTool(EraserTool.ROTATE)
    }

    /**
     * 0 gives -90 and 1 gives 90; any other value gives 0 but still resets the view state and
     * redraws. For example, a rotation of 0 followed by rotate left passes -90 to
     * defaultView.rotate.
     */
    private fun rotate(ns: Int) {
        val delta = when(ns) {
            0 -> -90 // rotate ccw
            1 -> 90  // rotate cw
            else -> 0
        }
        val info = landscapeInfo!!
        var manifest: LandscapeManifest = info.manifest
        // The copy is edited so the manifest held by info is not changed in place; setManifest
        // then installs it.
        manifest = manifest.copy()
        val defaultView = manifest.defaultView
        defaultView.rotate(delta)
        // Horizon level and display mode parameters are reset on every turn, so earlier
        // adjustments do not carry over.
        defaultView.resetHorizonLevel()
        manifest.resetDisplayModeParams()
        info.setManifest(manifest)
        applyRotationPreview()
    }

    private fun applyRotationPreview() {
        val manifest = landscapeInfo!!.manifest
        val defaultView: LandscapeViewManifest = manifest.defaultView
        val imageView = view?.findViewById<ImageView>(R.id.image)?:return
        var bitmap = checkNotNull(photoData!!.bitmap)
        imageView.scaleType = ImageView.ScaleType.MATRIX
        val degrees = defaultView.rotation
        val pixelMatrix = Matrix()
        val previousRotated = rotatedBitmap
        // Freeing the old copy first keeps at most one rotated copy alive.
        if (previousRotated != null && bitmap != previousRotated) previousRotated.recycle()
        rotatedBitmap = null
        if (degrees != 0) {
            val rotationMatrix = Matrix()
            rotationMatrix.setRotate(degrees.toFloat())
            // A 90 degree turn swaps the sides; for example, 4000x3000 becomes 3000x4000.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, rotationMatrix, false)
            rotatedBitmap = bitmap
            imageView.setImageBitmap(bitmap)
        } else {
            imageView.setImageBitmap(bitmap)
        }
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        // fit to the view width and center vertically, or fit to the height and center horizontally
        var scale = imageView.width / bitmapWidth.toFloat()
        var dx = 0f
        var dy = (imageView.height - bitmapHeight * scale) / 2
        // For example, a 3000x4000 bitmap in a 1080x1920 view is taller than wide, so scale =
        // 1920/4000 = 0.48 and dx = (1080-1440)/2 = -180, which centers it and crops the sides. A
        // 4000x3000 bitmap in the same view keeps scale 0.27 and dy = (1920-810)/2 = 555.
        if (bitmapHeight > bitmapWidth || imageView.width > imageView.height) {
            scale = imageView.height / bitmapHeight.toFloat()
            dx = (imageView.width - bitmapWidth * scale) / 2
            dy = 0f
        }
        pixelMatrix.setScale(scale, scale)
        // The scale is set first and the translation is posted after it, so dx and dy are in view
        // pixels.
        pixelMatrix.postTranslate(dx, dy)
        imageView.imageMatrix = pixelMatrix
    }

    private fun onNextClick() {
        val photoData = photoData
        if (photoData == null) return
        // A new landscape goes on to the rotate tool, while an existing one is marked changed and
        // saved.
        if (photoData.isNewLandscape()){
            goToRotateTool()
        }else{
            markChanged()
        }
    }

    private fun markChanged(){

        // Starts loading and sets changed, so finishLoading completes the controller instead of
        // cancelling it.
        startLoading(true)
        changed = true

    }

    /**
     * The click listeners pass the fragment itself to these helpers, which call its private
     * methods.
     */
    companion object {
        private fun rotateLeft(fragment: RotateFragment) {
            fragment.rotate(0)
        }

        private fun rotateRight(fragment: RotateFragment) {
            fragment.rotate(1)
        }

        private fun onNextClick(fragment: RotateFragment) {
            fragment.onNextClick()
        }
    }

}
