/*
 * Loads images and thumbnails from the device: plain files, MediaStore items, and asset URLs built
 * by buildAssetPathUrl and buildAssetIdUrl. probe turns a media-store, asset or file URL into an
 * ImageDescriptor whose packed config holds the asset type, EXIF orientation, an id-in-URL flag
 * and a signed code. load reads the code back: a negative code fetches a MediaStore thumbnail, and
 * a positive one decodes the file using the code as its sample size. newDescriptor writes this bit
 * layout, and load, loadThumbnail and loadFullImage must read it the same way.
 */
package com.altarel.IMP.imagemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.altarel.IMP.media.MediaTypes;
import com.altarel.util.URL;
import com.altarel.util.UrlEncoder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Internal image loader that loads thumbnails/images (low res versions) from local MediaStore or local file.
 */
final class LocalImageFetcher extends ImageLoader
{
    static URL buildAssetPathUrl(String filePath, int w, int h, int orientation) throws IOException
    {
        final int type = MediaTypes.mediaTypeForPath(filePath);
        final String host;

        switch (type)
        {
            case 2:
                if (w < 0 || h < 0)
                {
                    final Point wh = LocalImageFetcher.readImageSize(filePath);
                    w = wh.x;
                    h = wh.y;
                }
                if (orientation < 1)
                {
                    orientation = LocalImageFetcher.readExifOrientation(filePath);
                }
                host = "image";
                break;
            case 1:
                host = "video";
                w = -1;
                h = -1;
                orientation = -1;
                break;
            default:
                throw new IOException(filePath);
        }

        String path = "asset://" + host + "?p=" + UrlEncoder.encode(filePath);
        // The size is appended only when both sides are non-negative after any file read.
        if (w >= 0 && h >= 0)
        {
            path += "&w=" + w + "&h=" + h;
        }
        if (orientation >= 1)
        {
            path += "&o=" + orientation;
        }

        return new URL(path);
    }

    static URL buildAssetIdUrl(long id, int type) throws IOException
    {
        final String host;

        switch (type)
        {
            case 2:
                host = "image";
                break;
            case 1:
                host = "video";
                break;
            case 0:
                host = "album";
                break;
            default:
                throw new IOException(Long.toString(id));
        }

        final String path = "asset://" + host + "?id=" + id;

        return new URL(path);
    }

    private static Point readImageSize(final String filePath) throws IOException
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
        // allocated, so the returned bitmap is ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        return new Point(options.outWidth, options.outHeight);
    }

    private static int readExifOrientation(final String filePath) throws IOException
    {
        final ExifInterface ei = new ExifInterface(filePath);

        // A missing tag reads as normal (1), and an explicit 0 is also turned into 1, so 0 never
        // reaches callers.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        if (orientation == 0)
        {
            orientation = 1;
        }

        return orientation;
    }

    /**
     * Maps the asset host to the type code packed into descriptors: image 0, video 1, album 2. Any
     * other host throws MalformedURLException.
     */
    private static int getAssetTypeCode(final URL url) throws MalformedURLException
    {
        final String s = url.getHost();

        if (s.equals("image"))
        {
            return 0;
        }
        else if (s.equals("video"))
        {
            return 1;
        }
        else if (s.equals("album"))
        {
            return 2;
        }
        else
        {
            throw new MalformedURLException(url.toString());
        }
    }

    @Override
    public ImageDescriptor probe(final URL url, final int w, final int h) throws IOException
    {
        ImageDescriptor imageDescriptor;

        final String s = url.getScheme();

        if (s.equals("media-store"))
        {
            // local media store (does not need to query original media for its resolution)
            imageDescriptor = this.fetchMediaStoreImage(url, w, h);
        }
        else if (s.equals("asset"))
        {
            // asset from content provider
            final int type = this.getAssetTypeCode(url);

            final boolean hasId = (url.getQueryParam("id") != null);
            final boolean isVideo = (type == 1);
            final boolean isAlbum = (type == 2);

            // Videos, albums and URLs with an id can only be served as MediaStore thumbnails. An
            // image given by path p may instead be decoded from the file.
            if (isVideo || isAlbum || hasId)
            {
                imageDescriptor = this.createAssetDescriptor(url, w, h, type, hasId);
            }
            else
            {
                imageDescriptor = this.fetchAssetFromPath(url, w, h);
            }
        }
        else if (s.equals("file"))
        {
            // file image that requires to be opened to query its resolution
            imageDescriptor = this.fetchFile(url, w, h);
        }
        else
        {
            throw new FileNotFoundException(url.toString());
        }

        return imageDescriptor;
    }

    private ImageDescriptor fetchMediaStoreImage(final URL url, final int w, final int h) throws IOException
    {
        // The path is /video/<id> or /image/<id>, so its second character picks video (1) or image
        // (0).
        final int type = (url.getPath().charAt(1) == 'v' ?  // /video/id ; /image/id
                1 : 0);

        // The o parameter is in degrees and maps to the EXIF code for the same rotation, e.g. 90
        // becomes ORIENTATION_ROTATE_90. Any other angle counts as no rotation.
        final int orientationDeg = url.getIntParam("o", 0);

        final int orientationCode;
        switch (orientationDeg)
        {
            case 0:
                orientationCode = ExifInterface.ORIENTATION_NORMAL;
                break;
            case 90:
                orientationCode = ExifInterface.ORIENTATION_ROTATE_90;
                break;
            case 180:
                orientationCode = ExifInterface.ORIENTATION_ROTATE_180;
                break;
            case 270:
                orientationCode = ExifInterface.ORIENTATION_ROTATE_270;
                break;
            default:
                orientationCode = ExifInterface.ORIENTATION_NORMAL;
        }

        // A negative sampling code signals a request for a native thumbnail
        return this.newDescriptor(url, true, type, orientationCode, -2, false);
    }

    /**
     * Picks the thumbnail code. Albums get -3. Images and videos get -1 (micro kind) when both
     * requested sides are at most 96, and -2 (mini kind) otherwise or when no size is given; e.g.
     * 80x80 gives -1 and 200x80 gives -2.
     */
    private ImageDescriptor createAssetDescriptor(final URL url, final int w, final int h, final int type,
        final boolean hasId) throws IOException
    {
        final int code;
        switch (type)
        {
            case 2:
                code = -3;
                break;
            case 0:
            case 1:
                if (w >= 0 && h >= 0)
                {
                    final int max = 96;
                    if (w <= max && h <= max)
                    {
                        code = -1;
                    }
                    else
                    {
                        code = -2;
                    }
                }
                else
                {
                    code = -2;
                }
                break;
            default:
                throw new IllegalArgumentException();
        }

        return this.newDescriptor(url, hasId, type, ExifInterface.ORIENTATION_NORMAL, code, false);
    }

    /**
     * Plans how to load an image named by path p. Width, height and orientation come from the w, h
     * and o parameters, and any missing value is read from the file.
     */
    public ImageDescriptor fetchAssetFromPath(final URL url, final int w, final int h) throws IOException
    {
        final String filePath = url.getQueryParam("p");

        int width = url.getIntParam("w", -1);
        int height = url.getIntParam("h", -1);
        int orientation = url.getIntParam("o", -1);

        if (width == -1 || height == -1)
        {
            final Point wh = LocalImageFetcher.readImageSize(filePath);
            width = wh.x;
            height = wh.y;
        }
        if (orientation == -1)
        {
            orientation = LocalImageFetcher.readExifOrientation(filePath);
        }

        // Orientations 5 to 8 turn the image a quarter turn, so the sides are swapped to compare
        // the displayed size with the request.
        if (orientation >= 5 && orientation <= 8)
        {
            final int tmp = width;
            width = height;
            height = tmp;
        }

        // Only a known requested size that differs from the image changes the plan. Otherwise the
        // file is decoded whole with sample size 1.
        if (w >= 0 && h >= 0 && (w != width || h != height))
        {
            final int code;
            // Requests up to 768x576 use MediaStore thumbnails (micro when both sides are at most
            // 96, mini otherwise). Larger requests decode the file with a power-of-two sample
            // size.
            if (w <= 768 && h <= 576)
            {
                final int max = 96;
                if (w > max || h > max)
                {
                    code = -2;
                }
                else
                {
                    code = -1;
                }
            }
            else
            {
                // Finds the smallest power of two that is at least the larger integer side ratio.
                // E.g. 4000x3000 asked at 1000x1000 gives ratios 4 and 3, and the loop stops at 4.
                // A request larger than the image gives ratio 0 and sample 1.
                final int max = Math.max(width / w, height / h);
                int sample;
                for (sample = 1; sample < max; sample *= 2)
                {
                }
                code = sample;
            }

            // noSampling holds only for sample 1; negative thumbnail codes give false. The type
            // here is always 0, image.
            return this.newDescriptor(url, false, 0, orientation, code, code == 1);
        }
        else
        {
            return this.newDescriptor(url, false, 0, orientation, 1, true);
        }
    }

    /**
     * Works like fetchAssetFromPath for a file URL, but size and orientation are always read from
     * the file and no thumbnail code is used, so the code is always a sample size of at least 1.
     */
    public ImageDescriptor fetchFile(final URL url, final int w, final int h) throws IOException
    {
        final String filePath = url.getPath();

        int orientation = LocalImageFetcher.readExifOrientation(filePath);
        final Point wh = LocalImageFetcher.readImageSize(filePath);
        int width = wh.x;
        int height = wh.y;
        if (orientation >= 5 && orientation <= 8)
        {
            final int tmp = height;
            height = width;
            width = tmp;
        }

        if (w >= 0 && h >= 0 && (w != width || h != height))
        {
            final int max = Math.max(width / w, height / h);
            int sample;
            for (sample = 1; sample < max; sample *= 2)
            {
            }
            return this.newDescriptor(url, false, 0, orientation, sample, sample == 1);
        }
        else
        {
            return this.newDescriptor(url, false, 0, orientation, 1, true);
        }
    }

    /**
     * Packs the fields into one int, each masked to its width. E.g. id set, type 1, orientation 6
     * and code -2 give 0x10000 | 0x1000 | 0x600 | 0xfe = 0x116fe.
     */
    private ImageDescriptor newDescriptor(final URL url, final boolean id, final int type, final int orientation,
        final int code, final boolean noSampling)
    {
        final int packedConfig = (id ? ImageDescriptor.INTERNAL_ID : 0) |
                    ((orientation & ImageDescriptor.MAX_ORIENTATION) << ImageDescriptor.ORIENTATION_OFFSET) |
                    ((code & ImageDescriptor.MAX_PACKED_CODE) << ImageDescriptor.PACKED_CODE_OFFSET) |
                    ((type & ImageDescriptor.MAX_ASSET_TYPE) << ImageDescriptor.ASSET_TYPE_OFFSET);

        return new ImageDescriptor(url, packedConfig, noSampling);
    }

    @Override
    public DecodedImage load(final ImageRequest request, final ImageDescriptor descriptor, final Context context)
        throws IOException
    {
        final BitmapFactory.Options options = request.getDecodeOptions();

        final int packedConfig = descriptor.getPackedConfig();
        // Casting the low byte to byte restores the sign, so 0xfe reads back as -2, while 1 to 127
        // stay positive sample sizes.
        final byte packedCode = (byte)((packedConfig >>> ImageDescriptor.PACKED_CODE_OFFSET) & ImageDescriptor.PACKED_CODE_MASK);

        final DecodedImage decodedImage;

        if (packedCode < 0)
        {
            // Negative code: load a native thumbnail
            decodedImage = this.loadThumbnail(descriptor, options, context);
        }
        else if (packedCode <= 0)
        {
            throw new FileNotFoundException(descriptor.getUrl().toString());
        }
        else
        {
            decodedImage = this.loadFullImage(descriptor, options, context);
        }

        return decodedImage;
    }

    private DecodedImage loadThumbnail(final ImageDescriptor thumbInfo, final BitmapFactory.Options options,
        final Context context) throws IOException
    {
        final URL url = thumbInfo.getUrl();
        final int packedConfig = thumbInfo.getPackedConfig();

        final byte packedCode = (byte)((packedConfig >>> ImageDescriptor.PACKED_CODE_OFFSET) & ImageDescriptor.PACKED_CODE_MASK);
        final byte orientation = (byte)((packedConfig >>> ImageDescriptor.ORIENTATION_OFFSET) & ImageDescriptor.ORIENTATION_MASK);
        final byte type = (byte)((packedConfig >>> ImageDescriptor.ASSET_TYPE_OFFSET) & ImageDescriptor.ASSET_TYPE_MASK);

        final boolean hasId = (packedConfig & ImageDescriptor.INTERNAL_ID) != 0;

        final Bitmap thumbnail;

        final ContentResolver cr = context.getContentResolver();

        final Uri fileUri;
        final int kind;

        // Picks the MediaStore table and thumbnail kind: code -1 asks for the micro kind and any
        // other negative code for the mini kind. Albums use neither and are read from the album
        // table instead.
        switch (type)
        {
            case 2:
                fileUri = null;
                kind = -1;
                break;
            case 0:
                fileUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                kind = (packedCode == -1 ? MediaStore.Images.Thumbnails.MICRO_KIND :
                    MediaStore.Images.Thumbnails.MINI_KIND);
                break;
            case 1:
                fileUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                kind = (packedCode == -1 ? MediaStore.Video.Thumbnails.MICRO_KIND :
                    MediaStore.Video.Thumbnails.MINI_KIND);
                break;
            default:
                throw new FileNotFoundException();
        }

        final long imageId;
        // The id comes from the last path segment of a media-store URL, the URL "id" parameter, or
        // else from the MediaStore row whose data column equals the "p" path. Either way, -1 means
        // not found.
        if (hasId && url.getScheme().equals("media-store"))
        {
            final String idPath = url.getPath();
            // E.g. path /image/123 gives id 123; a non-numeric last segment throws
            // NumberFormatException.
            imageId = Long.parseLong(idPath.substring(idPath.lastIndexOf('/') + 1));
        }
        else if (hasId)
        {
            imageId = thumbInfo.getUrl().getIntParam("id", -1);
        }
        else
        {
            imageId = this.queryMediaId(url.getQueryParam("p"), fileUri, cr);
        }

        if (imageId == -1)
        {
            throw new FileNotFoundException();
        }

        switch (type)
        {
            case 2:
                thumbnail = this.loadAlbumArt(cr, imageId, kind, options);
                break;
            case 0:
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(cr, imageId, kind, options);
                break;
            case 1:
                thumbnail = MediaStore.Video.Thumbnails.getThumbnail(cr, imageId, kind, options);
                break;
            default:
                thumbnail = null;
        }

        if (thumbnail == null)
        {
            throw new FileNotFoundException(url.toString());
        }

        // Thumbnails are never marked full size. Their orientation is the one that probe packed.
        return new DecodedImage(thumbnail, orientation, false, packedConfig);
    }

    /**
     * Finds the album row by id, reads its ALBUM_ART file path and decodes that file with the
     * caller's options. Returns null when there is no row or no art path, which loadThumbnail
     * reports as not found.
     */
    private Bitmap loadAlbumArt(final ContentResolver cr, final long id, final int kind,
        final BitmapFactory.Options options)
    {
        final Cursor cursor = cr.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
            new String[] { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART },
            MediaStore.Audio.Albums._ID + "=?",
            new String[] { String.valueOf(id) }, null);

        try
        {
            if (cursor.moveToFirst())
            {
                final int columnIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
                final String artwork = cursor.getString(columnIndex);
                if (artwork != null)
                {
                    return BitmapFactory.decodeFile(artwork, options);
                }
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns the id of the first row whose DATA column equals the path. No match, a null cursor
     * or any query error gives -1.
     */
    private int queryMediaId(final String filePath, final Uri fileUri, final ContentResolver contentResolver)
    {
        int id = -1;

        // Extract the item id
        final String[] projection = new String[] { BaseColumns._ID };
        final String where = MediaStore.MediaColumns.DATA + "=?";

        final Cursor cursor = contentResolver.query(fileUri, projection, where, new String[] { filePath }, null);
        try
        {
            // Move to the single item
            if (cursor != null && cursor.moveToFirst())
            {
                final int col0 = cursor.getColumnIndex(BaseColumns._ID);
                id = cursor.getInt(col0);
            }
        }
        catch (Exception e)
        {
            id = -1;
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return id;
    }

    private DecodedImage loadFullImage(final ImageDescriptor descriptor, final BitmapFactory.Options options,
        final Context context) throws IOException
    {
        final URL url = descriptor.getUrl();
        // File URLs keep the path in the URL path; asset URLs keep it in the p parameter.
        final String filePath = url.isFileScheme() ? url.getPath() : url.getQueryParam("p");

        final int packedConfig = descriptor.getPackedConfig();
        final byte packedCode = (byte)((packedConfig >>> ImageDescriptor.PACKED_CODE_OFFSET) & ImageDescriptor.PACKED_CODE_MASK);
        final byte orientation = (byte)((packedConfig >>> ImageDescriptor.ORIENTATION_OFFSET) & ImageDescriptor.ORIENTATION_MASK);

        // A fresh Options copies only dithering, bitmap config and quality preference, so the
        // request's options are left untouched. Its sample size comes from the descriptor, e.g.
        // code 4 decodes a 4000x3000 file to about 1000x750.
        final BitmapFactory.Options localOptions = new BitmapFactory.Options();
        localOptions.inDither = options.inDither;
        localOptions.inPreferredConfig = options.inPreferredConfig;
        localOptions.inPreferQualityOverSpeed = options.inPreferQualityOverSpeed;
        localOptions.inSampleSize = packedCode; // sampling factor packed in the descriptor

        final Bitmap image = BitmapFactory.decodeFile(filePath, localOptions);
        if (image == null)
        {
            throw new FileNotFoundException(url.toString());
        }

        // The image counts as full size only when decoded with sample size 1.
        return new DecodedImage(image, orientation, localOptions.inSampleSize == 1, packedConfig);
    }

    @Override
    public boolean isRemote()
    {
        return false;
    }
}
