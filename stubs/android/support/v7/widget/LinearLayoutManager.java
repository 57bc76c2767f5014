// Stand-in for the support library's LinearLayoutManager: scrolls and reads the rows of the RecyclerView stand-in's list.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
	public LinearLayoutManager(Context context) {
	}

	public void scrollToPosition(int position) {
		recyclerView.list.setSelection(position);
	}

	public int findFirstCompletelyVisibleItemPosition() {
		final int first = recyclerView.list.getFirstVisiblePosition();
		if (recyclerView.list.getChildCount() == 0) {
			return RecyclerView.NO_POSITION;
		}
		return recyclerView.list.getChildAt(0).getTop() < 0 ? first + 1 : first;
	}
}
