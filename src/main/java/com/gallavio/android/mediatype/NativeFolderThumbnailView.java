package com.gallavio.android.mediatype;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.activities.AndroidChronologicalSelectiveUploadViewController;
import com.gallavio.android.source.media.MediaThumbnailView;
import com.gallavio.client.collection.MetadataItem;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.platform.storage.CursorQueryResult;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.util.Log;

import es.movistar.cloud.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Folder thumbnail that shows the native folder name and the number of items in the controller's
 * data table with that folder name.
 */
public class NativeFolderThumbnailView extends MediaThumbnailView{

    /**
     * Must match the position of the "count" column in the cursor built by
     * countItemsByStringColumn.
     */
    private static final int COUNT_COLUMN_INDEX = 2;
    private static final String TAG_LOG = "NativeFolderThumbnailView";
    private TextView mFolderName;
    private TextView mFilesCounter;
    private AndroidChronologicalSelectiveUploadViewController mController;

    public NativeFolderThumbnailView(Activity activity, AndroidChronologicalSelectiveUploadViewController controller) {
        super(activity);
        this.mController = controller;
    }

    @Override
    public void setItemMetadata(MetadataItem metadataItem, ThumbnailView.BindToken bindToken) {
        super.setItemMetadata(metadataItem, bindToken);
        String nativeFolderName = metadataItem.getNativeFolderName();
        // The count query runs on the calling thread. Only the text update is posted to the UI
        // thread.
        String filesCounterTxt = getFilesInFolderCount(nativeFolderName);
        updateOnUiThread(nativeFolderName, filesCounterTxt, bindToken);
    }

    private String getFilesInFolderCount (String bucketName) {

        long count = countItemsByStringColumn(bucketName, "native_folder_name",
                mController.getDataTable());

        return String.valueOf(count);
    }

    @Override
    protected ImageView buildView(Activity activity) {
        ImageView imageView = super.buildView(activity);
        // These fields must be set here before updateOnUiThread touches them.
        mFolderName = thumbContainer.findViewById(R.id.native_folder_name);
        mFilesCounter = thumbContainer.findViewById(R.id.native_folder_files_counter);

        return imageView;
    }

    private void updateOnUiThread(String folderName, String filesCounterTxt,
                                  final ThumbnailView.BindToken bindToken) {

        runOnUiThread(() -> {
            // A null token always applies the text. An invalid token means the view now shows
            // another item, so the stale name and count are hidden rather than written.
            if (bindToken != null && !bindToken.isValid()) {
                Log.error(TAG_LOG, () -> "native folder item is invalid, going to hide placeholder");
                hideView(); // set placeholder invisible
                return;
            }
            mFolderName.setVisibility(View.VISIBLE);
            mFilesCounter.setVisibility(View.VISIBLE);
            mFolderName.setText(folderName);
            mFilesCounter.setText(filesCounterTxt);

        });
    }

    private void hideView() {
        mFolderName.setVisibility(View.GONE);
        mFilesCounter.setVisibility(View.GONE);
    }

    /**
     * Counts the items whose given column equals the given value.
     * IO failures are logged and yield 0.
     * @param bucketName the folder name
     * @param columnName the column to match and group by
     * @param table the table that contains all the media
     * @return the number of item in the requested bucket
     */
    private long countItemsByStringColumn(String bucketName, String columnName, Table table) {
        QueryResult qr = null;
        try {
            table.open();
            QueryFilter qf = table.createQueryFilter();
            qf.setProjection(new String[] { "_id", "media_type" } );
            Map<String, String> projectionMap = new HashMap<>();
            projectionMap.put("_id", "id AS _id");
            projectionMap.put("media_type", "media_type");
            qf.setProjectionMap(projectionMap);

            int colIndex = table.getColIndexOrThrow(columnName);
            qf.addValueFilter(colIndex, false, 6, bucketName);

            // Grouping by the filtered column yields at most one row for this value, so only the
            // first row is read.
            qf.setGroupByColumn(columnName);
            qf.setCountColumn("count", "COUNT(" + columnName + ")" );
            qr = table.query(qf);
            // An empty result and an IOException both give 0. A count of 0 cannot be told apart
            // from a failed query.
            if (qr != null && qr.hasMoreElements()) {
                Cursor cursor = ((CursorQueryResult)qr).getCursor();
                if (cursor.moveToFirst()) {
                    return cursor.getLong(COUNT_COLUMN_INDEX);
                } else {
                    return 0;
                }
            }
        } catch (IOException e) {
            Log.error(e::getMessage);
        } finally {
            // Closes the result on every path, including the early returns above.
            if (qr != null) {
                qr.close();
            }
        }

        return 0;
    }

    @Override
    protected int getPlaceHolderResourceId() {
        return 0;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.lay_native_folder_thumbnail;
    }

    @Override
    protected int getThumbnailImageResourceId() {
        return R.id.native_folder_cover_thumbnail;
    }

    @Override
    protected int getThumbnailFixedImageResourceId() {
        return -1;
    }

    @Override
    protected Bitmap getThumbnailFromProvider(long id) {
        return null;
    }
}
