/*
 * Wires the zoom panel's buttons to the cell table and to the configuration. Zoom in and zoom out
 * scale the table view by 1.25 and 0.8, and hide collapses the panel and saves that choice;
 * setVisible can show or collapse the panel again later.
 */
package me.galnelia.users.watanaby.qess;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/* 表の拡大縮小ボタン*/
class TableZoomButtonControl {
	private final MainActivity act;
	private final LinearLayout included_zoom_layout;

	/* コンストラクタ */
	TableZoomButtonControl(MainActivity a) {
		this.act = a;

		included_zoom_layout = act.findViewById(R.id.included_zoom_layout);

		ImageButton zoom_control_in = act.findViewById(R.id.zoom_control_in);
		ImageButton zoom_control_out = act.findViewById(R.id.zoom_control_out);
		ImageButton zoom_control_hide = act.findViewById(R.id.zoom_control_hide);

		zoom_control_in.setOnClickListener(v -> act.view.cellTableView.scalingView(1.25));    // 拡大
		zoom_control_out.setOnClickListener(v -> act.view.cellTableView.scalingView(0.8));    // 縮小

		/* 非表示 */
		zoom_control_hide.setOnClickListener(v -> {
			// Hide
			setVisible(false);
			// Saving the choice in configuration keeps the panel hidden beyond this click.
			act.conf.setZoomButtonVisibility(false);
		});
	}

	/* ボタン領域の表示/非表示切り替え*/
	void setVisible(Boolean visible) {
		if (visible) {
			included_zoom_layout.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the panel gives up its layout space.
			included_zoom_layout.setVisibility(View.GONE);
		}
	}
}
