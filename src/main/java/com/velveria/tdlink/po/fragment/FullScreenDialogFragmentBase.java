/*
 * Base dialog fragment that, when created, switches to a no-title style with the app's full-screen
 * dialog theme. Subclasses get this behaviour by calling super.onCreate.
 */
package com.velveria.tdlink.po.fragment;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.velveria.tdlink.po.R;

public class FullScreenDialogFragmentBase extends DialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built, or it has no effect on
        // the dialog that is shown.
        setStyle(STYLE_NO_TITLE, R.style.Theme_FullScreenDialog);
    }
}
