/*
 * Finishes a media download by turning the downloaded temporary file into a local library item. It
 * builds the item from the source item's properties, then adjusts fields by request type and asset
 * source, and hands the item and the file to the local device's import. The base class supplies
 * createLibraryItem, fail and addToLibrary: an import failure ends in fail, and a successful
 * import ends in addToLibrary.
 */
package com.altarel.IMP.transfermanager.transfer;

import android.os.Build;

import com.altarel.IMP.device.AppSandboxDevice;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.cloud.SourceFlags;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class DownloadTransfer extends MediaDownloadTransfer
{

    public DownloadTransfer()
    {
    }

    public DownloadTransfer(Device localDevice, MediaItem sourceItem)
    {
        super(localDevice, sourceItem);
    }

    @Override
    protected void onDownloadComplete()
    {
        Logger.logDebug("RP-Transfer","Transfer completed");

        File fileLoaded = tempFileUrl.getFile();

        // A null sourceGuid leaves the new item's persistent ID null, while the global ID is still
        // copied from the source item.
        MediaItem newItem = createLibraryItem((String) null);
        applyReleaseDate(newItem);


        if (requestType == RequestType.DOWNLOAD_PHOTO)
        {
            applyPhotoMetadata(newItem);
        }
        else
        {
            newItem.setFileName(targetFileUrl.getFileName());

            newItem.setArtworkUrl(artworkUrl);
        }

        if (requestType == RequestType.DOWNLOAD_CLOUD_MP4)
        {
            newItem.setVideoCodecs(1);
            newItem.setAudioCodecs(1);
            newItem.setContainerFileType(1);

            // On devices whose manufacturer string contains the checked value, the MP4 edit lists
            // are rewritten in the loaded file; this runs before the file length is read below, so
            // the stored size matches the rewritten file.
            if (Build.MANUFACTURER.toLowerCase().contains("amazon"))
            {
                Mp4EditListFixer fixer = new Mp4EditListFixer();
                fixer.fixEditLists(fileLoaded);
            }
        }

        if (sourceItem.getAssetSource() != null)
        {
            newItem.setAssetSource(sourceItem.getAssetSource());
            int localOrigin = SourceFlags.getSourceFlags(sourceItem.getAssetSource());
            newItem.setLocalFileOrigin(localOrigin);
        }
        else
        {
            // Without an asset source, the origin falls back to the fixed value 8.
            newItem.setLocalFileOrigin(8);
        }

        newItem.setShareState(0);

        newItem.setLastModificationDate(new Date());

        newItem.setFileSize(fileLoaded.length());

        try
        {
            // Sandbox devices import through their own method; any other device is cast to
            // LocalDevice.
            if (localDevice instanceof AppSandboxDevice)
            {
                ((AppSandboxDevice) localDevice).importItemFile(newItem, fileLoaded);
            }
            else
            {
                ((LocalDevice) localDevice).importItemFile(newItem, fileLoaded);
            }

        }
        catch (IOException e)
        {
            e.printStackTrace();
            // An import failure marks the transfer as Error and returns before
            // addToLibrary below.
            fail();
            return;
        }

        // Both arguments are null, so addToLibrary skips library reconciliation and only
        // unregisters the transfer and sets the Completed state.
        addToLibrary((MediaItem) null, (MediaItemGroup) null);

    }

}
