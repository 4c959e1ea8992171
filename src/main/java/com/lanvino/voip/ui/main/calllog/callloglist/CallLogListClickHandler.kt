package com.lanvino.voip.ui.main.calllog.callloglist

/** Clicks on the rows of a call log list, by adapter position. */
interface CallLogListClickHandler {
    fun onCallButtonClicked(position: Int)
    fun onContactButtonClicked(position: Int)
    fun onGroupClicked(position: Int)
    fun onItemDeleteRecordButtonClicked(position: Int)
    fun onItemSaveRecordButtonClicked(position: Int)
    fun onItemShareRecordButtonClicked(position: Int)
    fun onItemPlayRecordButtonClicked(position: Int)
}
