/*
 * Holds the views of one row, looked up once when the holder is made, so that each bind reuses
 * these fields instead of searching the view tree again.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;

import io.reactivex.disposables.Disposable;

/** The views of a person row (layout contact_list_item). */
public class ContactViewHolder extends RecyclerView.ViewHolder {
	public final View content;
	public final ImageView itemPhoto;
	public final TextView itemName1;
	public final TextView itemName2;
	public final TextView itemAdditionalNote;
	public final ImageView itemAdditionalIcon;
	public final ImageView itemCommunityIcon;
	/**
	 * Its click listener is set once, when AbstractContactAdapter creates the holder.
	 */
	public final ImageView ptt;
	/** The presence lookup under way for this row. */
	public Disposable presenceIconDisposable;

	public ContactViewHolder(View view) {
		super(view);
		// findViewById returns null for an id the inflated layout lacks, leaving that field null.
		content = view.findViewById(R.id.contact_item_content);
		itemPhoto = view.findViewById(R.id.contact_item_photo);
		itemName1 = view.findViewById(R.id.contact_item_name1);
		itemName2 = view.findViewById(R.id.contact_item_name2);
		itemAdditionalNote = view.findViewById(R.id.contact_item_note);
		itemAdditionalIcon = view.findViewById(R.id.contact_item_presence);
		itemCommunityIcon = view.findViewById(R.id.contact_item_community);
		ptt = view.findViewById(R.id.contact_item_ptt);
	}
}
