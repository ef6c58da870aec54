/*
 * Supplies the rows of the spreadsheet's recycler views by handing holder creation and binding to
 * the hosting Context, which must implement ViewHolderListener, and by sizing each list from
 * MainActivity state. One adapter class serves several recycler views: the cell table and the row
 * header get one item per table row, and any other recycler view gets the frozen row count plus
 * one. Each position is both its own item id and its own view type, so the listener's
 * onCreateViewHolder receives the row position.
 */
package me.galnelia.users.watanaby.qess;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public class TableRecyclerViewAdapter extends RecyclerView.Adapter<TableRecyclerViewAdapter.ViewHolder> {
	private static final String logTag = "cellTableAdapter";

	// ViewHolder の生成と結合はインターフェース経由で Activity に任せる。
	public interface ViewHolderListener {
		ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);
		void onBindViewHolder(ViewHolder holder, int position);
	}

	/**
	 * Keeps the row view found by recycler_table_row inside the item view, and the parent group
	 * the listener passes in.
	 */
	static class ViewHolder extends RecyclerView.ViewHolder {
		private final View tableRow;
		private final ViewGroup viewGroup;

		ViewHolder(View v, ViewGroup vg) {
			super(v);
			tableRow = v.findViewById(R.id.recycler_table_row);
			viewGroup = vg;
		}

		public View getView() {
			return tableRow;
		}
		public View getViewGroup() {
			return viewGroup;
		}
	}

	private final Context context;
	private final RecyclerView recyclerView;
	ViewHolderListener viewHolderListener;

	/* コンストラクタ */
	public TableRecyclerViewAdapter(Context context, RecyclerView recyclerView) {
		this.context = context;
		this.recyclerView = recyclerView;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The cast runs on every call, so a Context that does not implement ViewHolderListener
		// fails here with ClassCastException.
		viewHolderListener = (ViewHolderListener) context;
		return viewHolderListener.onCreateViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, final int position) {
		viewHolderListener = (ViewHolderListener) context;
		viewHolderListener.onBindViewHolder(holder, position);
	}

	@Override
	public int getItemCount() {
		MainActivity act = (MainActivity) context;

		// The identity of the recycler view chooses which count applies.
		if (recyclerView == act.findViewById(R.id.cell_table_recycler_view)
				|| recyclerView == act.findViewById(R.id.row_header_recycler_view)) {
			return act.view.cellTableView.getTableRowCount();
		} else {
			return act.conf.getFrozenRowCount() + 1;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// With the position as the view type, every row is its own type, so RecyclerView never
		// reuses one row's holder for another position.
		return position;
	}
}
