/*
 * Saves the given text as the eye value in shared preferences; a null text is saved as "null".
 */
package com.ralleren.ivo.ui

import com.ralleren.ivo.MyApplication

class OnTextChangedEyeSaveAction(private val text: CharSequence?) {
    operator fun invoke() {
        MyApplication.getInstance().sharedPrefManager.saveEyeValue(text.toString())
    }
}
