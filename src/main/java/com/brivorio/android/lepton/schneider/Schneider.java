/*
 * Sets the app's static Lepton settings (name, VR and ARCore switches, file provider authority,
 * text box font scale and content base URL) and its window style, then runs the inherited Lepton
 * startup.
 */
package com.brivorio.android.lepton.schneider;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.LeptonMaterial;
import com.brivorio.android.lepton.VR_Activity;

//===========================================================================================================
// A subclass of the LEPTON experience that sets app-specific variables before startup.
//===========================================================================================================

public class Schneider extends Lepton {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// All static settings are assigned before super.onCreate so they already hold when the
		// base startup runs.
		Lepton.APP_NAME = "Schneider";
		Lepton.VR_ENABLED = true;
		Lepton.FILE_PROVIDER = "com.brivorio.android.lepton.schneider.fileprovider";

		Lepton.ARCORE_ENABLED = true;

		// Android requires requestWindowFeature before the content view is set, so it comes ahead
		// of super.onCreate; it is skipped in VR-only mode.
		if (!VR_Activity.VR_ONLY_MODE) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		LeptonMaterial.TEXT_BOX_FONT_SCALE = 10.0F;
		//===========================================================================================================
		// BASE_URL setup - switches between DEV and PRODUCTION.
		//===========================================================================================================
		
		if (Lepton.PRODUCTION) {
				// Both branches assign the same URL, so PRODUCTION does not change it here.
				ContentManagerQS.BASE_URL = "http://content.example/6337028";

			} else {
				ContentManagerQS.BASE_URL = "http://content.example/6337028";
			}
		super.onCreate(savedInstanceState);
		
		// The fullscreen flag is added after the base startup, again only outside VR-only mode.
		if (!VR_Activity.VR_ONLY_MODE) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

}
