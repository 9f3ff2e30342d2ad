// Stand-in for the AdGeneration ad SDK, which no registry serves here: a plain empty View with the
// members the app calls. It shows no ad and takes no room (it measures 0x0).
package com.socdm.d.adgeneration;

import android.content.Context;
import android.view.View;

public class ADG extends View {
	public enum AdFrameSize { SP, LARGE }

	public ADG(Context context) {
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(0, 0);
	}

	public void setLocationId(String locationId) {
	}

	public void setAdFrameSize(AdFrameSize size) {
	}
}
