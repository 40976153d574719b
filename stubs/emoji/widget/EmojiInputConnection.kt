// Stand-in: an editor's input connection that handles emoji; its batch edits reach the editor.
package emoji.widget

import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper

class EmojiInputConnection(target: InputConnection) : InputConnectionWrapper(target, true)
