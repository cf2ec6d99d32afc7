package com.altarel.IMP.ui.viewcontroller;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Modal that lists local library tracks as tiles the user can toggle. Dismiss code RESULT_CANCEL
 * means back and RESULT_OK means add; after RESULT_OK, getSortedSelection() and hasNoAdditions()
 * hold the result.
 */
public class LocalTracksFilterDialog extends ViewController implements View.OnClickListener
{
	private ImageButton backButton;
	private Button rightButton;
	private List<MediaItem> libraryItems;
	private ViewGroup contentFrame;
	private Set<MediaItem> originalSelection;
	private Set<MediaItem> selectedItems;
	private List<MediaItem> sortedSelection;											// the new selection, sorted by title
	private boolean changed;															// whether or not there was an actual change in selection
	private boolean noAdditions;														// if changed, whether the new selection holds only items of the original one

	private AsyncTask<Void, Void, List<MediaItem>> loadTask;		// the async load task

	public LocalTracksFilterDialog()
	{
		libraryItems = new ArrayList<MediaItem>();
		originalSelection = new HashSet<MediaItem>();
		selectedItems = new HashSet<MediaItem>();
		sortedSelection = new ArrayList<MediaItem>();

		changed = false;
		noAdditions = false;

		setModalWidth(0.65F, 1);
		setModalHeight(0.5F, 2);
	}

	/**
	 * Copies entities, so toggling never alters the caller's list. A null list starts with nothing
	 * selected. The library load starts before the modal is shown, and tiles appear only once it
	 * completes.
	 */
	public void present(List<MediaItem> entities, PresentationCompletionHandler handler)
	{
		if (entities != null)
		{
			originalSelection = new HashSet<MediaItem>(entities);		// saves the passed-in selection set
			selectedItems.addAll(originalSelection);					// initializes the internal set to be a working copy
		}
        else
        {
            originalSelection = new HashSet<MediaItem>();
        }

		loadTask = createLoadTask();
		loadTask.execute();

		showModal(handler);
	}

	@Override
	@SuppressLint("InflatePages")
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.realtimes_local_items_filter_dialog, container, false);

		backButton = (ImageButton)view.findViewById(R.id.back_button);
		backButton.setOnClickListener(this);

		TextView titleText = (TextView)view.findViewById(R.id.title);
		titleText.setText(R.string.rt_local_tracks_dialog_title);

		rightButton = (Button)view.findViewById(R.id.right_button);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(R.string.mto_add);
		rightButton.setOnClickListener(this);

		contentFrame = (ViewGroup)view.findViewById(R.id.content_frame);
		// the load may have finished before the view was made
		populateItems();

		return view;
	}

	@Override
	public void onClick(View view)
	{
		// Back dismisses with RESULT_CANCEL and leaves the changed, noAdditions and sortedSelection
		// fields at their defaults.
		if (backButton == view)
		{
			clearState();
			dismiss(RESULT_CANCEL);
		}
		else if (rightButton == view)
		{
			// Must run before clearState(), which clears and nulls the sets this compares.
			computeChanges();
			clearState();
			dismiss(RESULT_OK);
		}
		else	// one of the tiles was clicked
		{
			// Any other click comes from a tile's add or remove button, since those are the only
			// other views with this listener.
			toggleItemSelection(view);
		}
	}

	@SuppressLint("InflateParams")
	private void populateItems()
	{
		// Each tile is inflated without a parent, which is why the InflateParams lint is
		// suppressed. The tile's tag holds its MediaItem.
		for (MediaItem item : libraryItems)
		{
			// create and populate the media item
			View entityItem = LayoutInflater.from(getActivity()).inflate(R.layout.realtimes_local_item, null);
			entityItem.setTag(item);

			// update the item's artwork
			ImageView imageView = (ImageView)entityItem.findViewById(R.id.image);
			imageView.setContentMode(2);
			if (item.getArtworkUrl() != null)
				imageView.setImageURL(item.getArtworkUrl());
			imageView.setPlaceholderImage(PlaceholderImages.getNoteImage());
			imageView.setPlaceholderBackgroundColor(PlaceholderImages.getOverlayColor(System.currentTimeMillis()));

			// update the title and subtitle
			TextView titleText = (TextView)entityItem.findViewById(R.id.title);
			titleText.setText(item.getTitle());
			TextView artistText = (TextView)entityItem.findViewById(R.id.artist);
			artistText.setText(item.getArtist());

			// add the item click listeners and initialize its toggle buttons
			TextView addItemButton = (TextView)entityItem.findViewById(R.id.add_item_button);
			addItemButton.setOnClickListener(this);
			TextView removeItemButton = (TextView)entityItem.findViewById(R.id.remove_item_button);
			removeItemButton.setOnClickListener(this);
			// Initial toggle state comes from the caller's selection. The working set equals it at
			// this point.
			if (originalSelection.contains(item))
				updateToggleButtons(true, addItemButton, removeItemButton);
			else
				updateToggleButtons(false, addItemButton, removeItemButton);

			// save the MediaItem object to the item's tag (to use as an identifier when it gets clicked)
			entityItem.setTag(item);

			// lastly, add and layout the populated media item
			contentFrame.addView(entityItem);
		}
	}

	private void toggleItemSelection(View view)
	{
		// The clicked add or remove button must be a direct child of the tile root. The MediaItem
		// is read from the root's tag.
		ViewGroup itemGroup = (ViewGroup)view.getParent();
		TextView addItemButton = (TextView)itemGroup.findViewById(R.id.add_item_button);
		TextView removeItemButton = (TextView)itemGroup.findViewById(R.id.remove_item_button);

		// check to see if this item's been selected before (and toggle)
		MediaItem item = (MediaItem)itemGroup.getTag();
		// True means the item was not selected before and is now being added.
		boolean itemSelected = !selectedItems.contains(item);
		if (itemSelected)
			selectedItems.add(item);
		else
			selectedItems.remove(item);

		// update the toggle buttons visuals
		updateToggleButtons(itemSelected, addItemButton, removeItemButton);
	}

	private void updateToggleButtons(boolean itemSelected, View addItemButton, View removeItemButton)
	{
		// update the toggle buttons visuals
		if (itemSelected)
		{
			removeItemButton.setVisibility(View.VISIBLE);
			addItemButton.setVisibility(View.GONE);
		}
		else
		{
			removeItemButton.setVisibility(View.GONE);
			addItemButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * An unchanged selection leaves changed false and counts as noAdditions; sortedSelection
	 * always holds the selection.
	 */
	private void computeChanges()
	{
		// compare the original selection to the new one to compute whether or not changes occurred
		// check whether the new selection holds only items of the original one
		changed = !selectedItems.equals(originalSelection);
		// The items present in both the original and the new selection.
		Set<MediaItem> intersection = new HashSet<MediaItem>(originalSelection);
		intersection.retainAll(selectedItems);
		// True when every item in the new selection was already in the original selection.
		noAdditions = intersection.equals(selectedItems);

		// lastly, sort the selection by title
		sortedSelection = new ArrayList<MediaItem>(selectedItems);
		Collections.sort(sortedSelection, new Comparator<MediaItem>() {
			public int compare(MediaItem item1, MediaItem item2)
			{
				// Case-insensitive order, so "beta" and "Alpha" sort as Alpha, beta.
				return item1.getTitle().toLowerCase().compareTo(item2.getTitle().toLowerCase());
			}
		});
	}

	private void clearState()
	{
		// Nulling libraryItems is what tells a still-running load task that the dialog is gone.
		if (libraryItems != null)
		{
			libraryItems.clear();
			libraryItems = null;
		}

		if (originalSelection != null)
		{
			originalSelection.clear();
			originalSelection = null;
		}

		if (selectedItems != null)
		{
			selectedItems.clear();
			selectedItems = null;
		}
	}

	//
	// Public methods
	//

	public List<MediaItem> getSortedSelection()
	{
		// Empty until the add button is pressed.
		return sortedSelection;
	}

	public boolean hasNoAdditions()
	{
		// True when the selection holds only items of the original one, an unchanged one included.
		return noAdditions;
	}

	//
	// Private methods
	//

	private AsyncTask<Void, Void, List<MediaItem>> createLoadTask()
	{
		// the async task that finds the local items in the media library
		return new AsyncTask<Void, Void, List<MediaItem>>() {
			// Runs off the UI thread. Both property predicates must match, and the results come
			// back sorted by title ascending.
			protected List<MediaItem> doInBackground(Void... args)
			{
				// query the library media items, sorted by title
				MediaLibraryQuery andPredicate = new MediaLibraryQuery(0);
				MediaPropertyPredicate typePredicate = new MediaPropertyPredicate(1, MediaItem.mediaType, 8);
				MediaPropertyPredicate quotaPredicate = new MediaPropertyPredicate(247, MediaItem.localFileLocation, 8);
				SortDescriptor sortDescriptor = new SortDescriptor(MediaItem.PROPERTY_TITLE, true);
				andPredicate.addPredicate(typePredicate);
				andPredicate.addPredicate(quotaPredicate);
				andPredicate.setSortDescriptor(sortDescriptor);
				return MediaLibrary.getInstance().queryEntities(andPredicate);
			}

			// Runs on the UI thread after the query.
			protected void onPostExecute(List<MediaItem> entities)
			{
				// the dialog was dismissed before the load finished
				if (libraryItems == null)
					return;

				// upon completion, update the list of items and populate the UI
				libraryItems.clear();
				libraryItems.addAll(entities);
				if (contentFrame != null)
					populateItems();
			}
		};
	}
}
