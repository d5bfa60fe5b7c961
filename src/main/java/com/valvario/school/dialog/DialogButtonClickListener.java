/*
 * Callback for a dialog's positive and negative buttons, each returning a boolean.
 */
package com.valvario.school.dialog;

public interface DialogButtonClickListener {

    boolean onPositiveClicked();

    boolean onNegativeClicked();
}
