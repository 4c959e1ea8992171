package com.lanvino.common.uireusable.adapters;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.InflateForRecyclerKt;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;

/** Person rows (layout contact_list_item) over a data provider; subclasses fill each row in onUpdateNeeded. */
public abstract class AbstractContactAdapter<T> extends AbstractMultiSelectRecyclerAdapter<T, ContactViewHolder> {
	protected final Drawable mCheckMark;
	protected final SpannableStringBuilder mSpannableStringBuilderBuffer = new SpannableStringBuilder();
	protected final ForegroundColorSpan mForegroundColorSpan;

	private ISimpleDataProvider<T> mDataProvider;
	private OnRecyclerItemClickListener mClickListener;
	private OnRecyclerItemLongClickListener mLongClickListener;

	public AbstractContactAdapter(RecyclerView recyclerView, Object unused) {
		mCheckMark = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.contact_check_mark);
		mForegroundColorSpan = new ForegroundColorSpan(getBrandColor());
	}

	public abstract void onUpdateNeeded(ContactViewHolder viewHolder, int position);

	public ISimpleDataProvider<T> getDataProvider() {
		return mDataProvider;
	}

	public void setDataProvider(ISimpleDataProvider<T> dataProvider) {
		mDataProvider = dataProvider;
	}

	/** The provider as a filtered list, or null. */
	public IFilterableDataProvider getAdvancedDataProvider() {
		return mDataProvider instanceof IFilterableDataProvider ? (IFilterableDataProvider) mDataProvider : null;
	}

	public void notifyDataChanged() {
		notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnRecyclerItemClickListener listener) {
		mClickListener = listener;
	}

	public void setOnItemLongClickListener(OnRecyclerItemLongClickListener listener) {
		mLongClickListener = listener;
	}

	public int getBrandColor() {
		return Coloring.INSTANCE.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorBrandTint));
	}

	@Override
	public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		ContactViewHolder holder = new ContactViewHolder(InflateForRecyclerKt.inflateForRecycler(parent, R.layout.contact_list_item));
		holder.itemView.setOnClickListener(v -> {
			int position = holder.getAdapterPosition();
			select(position);
			if (mClickListener != null) {
				mClickListener.onItemClick(v, position);
			}
		});
		holder.itemView.setOnLongClickListener(v -> {
			if (mLongClickListener != null) {
				mLongClickListener.onItemLongClick(v, holder.getAdapterPosition());
			}
			return true;
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ContactViewHolder holder, int position) {
		onUpdateNeeded(holder, position);
	}

	@Override
	public int getItemCount() {
		return mDataProvider == null ? 0 : mDataProvider.getItemsCount();
	}
}
