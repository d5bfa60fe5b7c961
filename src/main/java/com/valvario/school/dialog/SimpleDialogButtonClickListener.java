/*
 * Abstract base that implements the dialog button callback and adds nothing.
 */
package com.valvario.school.dialog;

public abstract class SimpleDialogButtonClickListener implements DialogButtonClickListener {

}
