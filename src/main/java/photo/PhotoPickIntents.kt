package photo

import android.content.Intent

/** The system picker intents the landscape wizard starts to import a photo. */
object PhotoPickIntents {
    /** Picks one image from the gallery or any document provider. */
    fun pickImageIntent(): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "image/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        return intent
    }
}
