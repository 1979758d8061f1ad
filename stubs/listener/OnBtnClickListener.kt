package listener

/**
 * Stand-in for UpdateAppUtils' listener.OnBtnClickListener (no registry here serves the library).
 * Returning true means the click was handled and the dialog does nothing more.
 */
interface OnBtnClickListener {
    fun onClick(): Boolean
}
