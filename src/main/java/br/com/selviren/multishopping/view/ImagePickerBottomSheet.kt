/*
 * Shows a bottom sheet with two choices, camera or photo library, and reports the tap to a
 * listener before closing. show builds the sheet with the listener; when the framework recreates
 * it through the empty constructor, onAttach takes the host context as the listener instead.
 * onCreateDialog links the backdrop dim to the sheet's slide and dismisses the dialog once the
 * sheet is swiped fully hidden.
 */
package br.com.selviren.multishopping.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.fragment.app.FragmentManager

import br.com.selviren.multishopping.R

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * The constructor that takes the listener is private, so show is the entry point that supplies
 * it. The fragment framework restores the sheet through the empty one; the host is then the
 * listener.
 */
class ImagePickerBottomSheet private constructor(
    private var listener: OnImagePickerClickListener?
) : BottomSheetDialogFragment() {

    constructor() : this(null)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Keeps a listener passed through show; otherwise the host context is cast, which throws
        // ClassCastException if the host does not implement OnImagePickerClickListener.
        listener = listener ?: context as OnImagePickerClickListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.bottom_sheet_content, container, true)

        view.findViewById<LinearLayout>(R.id.camera_item).setOnClickListener {
            listener?.onCameraClick()
            dismiss()
        }

        view.findViewById<LinearLayout>(R.id.photo_library_item).setOnClickListener {
            listener?.onPhotoLibraryClick()
            dismiss()
        }

        return view
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)

        dialog.setOnShowListener {
            dialog.behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onSlide(bottomSheet: View, offset: Float) {
                    if (!offset.isNaN() && dialog.window != null)
                        // The dim works out to 0.5 + offset / 2: a slide offset of 0 gives 0.5,
                        // -0.5 gives 0.25, and -1, fully hidden, gives 0.
                        dialog.window?.setDimAmount(0.5f - offset.times(-1) / 2)
                }

                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    if(newState == BottomSheetBehavior.STATE_HIDDEN)
                        // Swiping the sheet to hidden closes the whole dialog, so no empty dimmed
                        // window is left behind.
                        dialog.dismiss()
                }
            })
        }

        return dialog
    }

    /**
     * onCreateDialog passes this theme to the BottomSheetDialog it creates.
     */
    override fun getTheme(): Int = R.style.BottomSheetDialogTheme

    companion object {
        fun show(framentManager: FragmentManager, listener: OnImagePickerClickListener) {
            ImagePickerBottomSheet(listener).apply {
                // Inside apply, tag resolves to the new fragment's own tag, which is still unset,
                // so the sheet is shown without a tag.
                show(framentManager, tag)
            }
        }
    }

    interface OnImagePickerClickListener {
        fun onCameraClick()
        fun onPhotoLibraryClick()
    }
}
