/*
 * Builds a dashboard of tiles: onCreate lays the RecyclerView out with ColumnGridLayoutManager,
 * taking the column count from resources, and fills it with TileAdapter. The adapter counts tiles
 * from getActivityNames but titles them from the activity_titles array, so a subclass that
 * overrides the names must keep both arrays aligned index for index, with at least as many titles
 * as names. A tap calls openTile with the tile's position at that moment.
 */
package com.calvira.djsiulakimilakuoffline;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen of tiles in a grid, one for each of {@link #getActivityNames()}; a tile opens its
 * activity, the Google Play tile the store.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

	/** Class names, relative to the app's package, of what the tiles open. */
	protected String[] getActivityNames() {
		return getResources().getStringArray(R.array.activity_names);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		RecyclerView recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.dashboard_columns)));
		recyclerView.setAdapter(new TileAdapter());
	}

	/**
	 * Each name must be either the exact simple name of Googleplay_1599470033_e83a11859d, which
	 * takes the tile through its runIntent, or a class name under the app's package name: for
	 * example "Audioplayer_1599470033_74b5e132c7" starts the activity "<package
	 * name>.Audioplayer_1599470033_74b5e132c7".
	 */
	void openTile(int position) {
		String name = getActivityNames()[position];
		if (name.equals(Googleplay_1599470033_e83a11859d.class.getSimpleName())) {
			new Googleplay_1599470033_e83a11859d().runIntent(this);
		} else {
			startActivity(new Intent().setClassName(this, getPackageName() + "." + name));
		}
	}

	final class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		/**
		 * Read once, when the adapter is made, and indexed by the same position as
		 * getActivityNames().
		 */
		private final String[] titles = getResources().getStringArray(R.array.activity_titles);

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View tile = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_tile, parent, false);
			// ViewHolder is abstract, so an empty anonymous subclass wraps the tile; the tile
			// layout's root must be a TextView, since onBindViewHolder casts itemView to one.
			return new RecyclerView.ViewHolder(tile) { };
		}

		@Override
		public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView).setText(titles[position]);
			// The position is read when the tile is clicked, not when it is bound, so it stays
			// right if the tile's position changes without a rebind.
			holder.itemView.setOnClickListener(v -> openTile(holder.getAdapterPosition()));
		}

		@Override
		public int getItemCount() {
			return getActivityNames().length;
		}
	}
}
