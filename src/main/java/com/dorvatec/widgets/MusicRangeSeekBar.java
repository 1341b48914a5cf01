package com.dorvatec.widgets;

import android.content.Context;

/**
 * 音乐裁剪范围选择条，和剪切的一样，只是回调带自己的类型
 * The music range bar: a CutRangeSeekBar whose listener gets the MusicRangeSeekBar.
 */
public class MusicRangeSeekBar<T extends Number> extends CutRangeSeekBar<T> {

	public MusicRangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(absoluteMinValue, absoluteMaxValue, context);
	}

	/**
	 * 把音乐的回调转给父类的回调 adapts the music listener to the parent's one
	 */
	public void setOnRangeSeekBarChangeListener(final OnRangeSeekBarChangeListener<T> listener) {
		// The parent's listener receives a CutRangeSeekBar, so this wrapper passes
		// MusicRangeSeekBar.this to the caller instead. A null listener is accepted here and
		// throws NullPointerException only when the first change arrives.
		super.setOnRangeSeekBarChangeListener(new CutRangeSeekBar.OnRangeSeekBarChangeListener<T>() {
			@Override
			public void onRangeSeekBarValuesChanged(CutRangeSeekBar<?> bar, T minValue, T maxValue) {
				listener.onRangeSeekBarValuesChanged(MusicRangeSeekBar.this, minValue, maxValue);
			}
		});
	}

	/**
	 * 值变化的回调 called when the user has moved a thumb
	 */
	public interface OnRangeSeekBarChangeListener<T> {
		public void onRangeSeekBarValuesChanged(MusicRangeSeekBar<?> bar, T minValue, T maxValue);
	}
}
