/*
 * Click callback that passes the owning dialog along with the clicked view.
 */
package com.velveria.tdlink.po.interfaces;

import android.app.Dialog;
import android.view.View;

public interface CustomAlertOnClickListener {
	// define Click inteface
		public abstract void onClick(Dialog dialog, View v);
}
