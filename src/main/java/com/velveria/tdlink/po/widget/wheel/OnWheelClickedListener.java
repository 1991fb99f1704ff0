package com.velveria.tdlink.po.widget.wheel;

/**
 * Interface OnWheelClickedListener  callback  invoked  of item clicked.
 */
public interface OnWheelClickedListener {
    
    /**
     * Callback invoked when item clicked.
     * @param wheel the wheel view whose state has changed
     * @param itemIndex the index of clicked item
     */
    void onItemClicked(WheelView wheel, int itemIndex);
}
