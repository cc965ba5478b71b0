/*
 * Pairs a ScheduleBlock with the three views that draw it (a color image, a legend layout and its
 * text), so that changing the block's defined flag also shows or hides those views. Id, module
 * type and defined state are read from and written to the wrapped block, while the views are only
 * stored and handed back. A non-null block is required by every delegating method, and non-null
 * image and legend views are required by setDefined.
 */
package com.talvanix.farhodomotica.programs;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;

public class ScheduleColorBlock implements Serializable {

	// ------------------------ CONSTANTES ------------------------
	private static final long serialVersionUID = 2l;

	// ------------------------ ATRIBUTOS ------------------------
	public ScheduleBlock scheduleBlock;
	private ImageView colorImageView;
	private LinearLayout legend;
	private TextView legendText;

	// ------------------------ METODOS ------------------------

	public ScheduleColorBlock(ScheduleBlock scheduleBlock,
			ImageView colorImageView, LinearLayout legend, TextView legendText) {
		this.scheduleBlock = scheduleBlock;
		this.colorImageView = colorImageView;
		this.legend = legend;
		this.legendText = legendText;
	}

	// ---- GETTERS & SETTERS
	public ScheduleBlock getScheduleBlock() {
		return scheduleBlock;
	}

	public void setScheduleBlock(ScheduleBlock scheduleBlock) {
		this.scheduleBlock = scheduleBlock;
	}

	public ImageView getColorImageView() {
		return colorImageView;
	}

	public void setColorImageView(ImageView colorImageView) {
		this.colorImageView = colorImageView;
	}

	public LinearLayout getLegend() {
		return legend;
	}

	public void setLegend(LinearLayout legend) {
		this.legend = legend;
	}

	public TextView getLegendText() {
		return legendText;
	}

	public void setLegendText(TextView legendText) {
		this.legendText = legendText;
	}

	/**
	 * Reads straight from the wrapped block, so a ScheduleColorBlock built or set with a null
	 * block throws here and in every other delegating accessor.
	 */
	public int getId() {
		return scheduleBlock.getId();
	}

	public void setId(int id) {
		scheduleBlock.setId(id);
	}

	public int getModuleType() {
		return scheduleBlock.getModuleType();
	}

	public void setModuleType(int moduleType) {
		scheduleBlock.setModuleType(moduleType);
	}

	public boolean isDefined() {
		return scheduleBlock.isDefined();
	}

	/**
	 * The flag is stored in the block before the views change, so the model stays updated even if
	 * a view is null and the visibility call throws.
	 */
	public void setDefined(boolean defined) {
		scheduleBlock.setDefined(defined);
		if (defined) {
			setBlockVisibility(ImageView.VISIBLE);
		} else {
			// INVISIBLE hides the image and legend but keeps their layout space, so the
			// surrounding row does not shift when a block becomes undefined.
			setBlockVisibility(ImageView.INVISIBLE);
		}
	}

	/**
	 * The image and the legend layout get the same visibility; legendText is not changed directly
	 * here.
	 */
	private void setBlockVisibility(int visibility) {
		colorImageView.setVisibility(visibility);
		legend.setVisibility(visibility);
	}
}
