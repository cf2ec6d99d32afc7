package com.altarel.realtimes;

import android.util.Log;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.realtimes.curation.selection.Curation;
import com.altarel.realtimes.curation.selection.LimitedPhotoCurator;
import com.altarel.realtimes.curation.selection.PhotoCurator;
import com.altarel.realtimes.internal.SerialUtils;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.SceneProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.realtimes.sdksupport.ThemeProxy;
import com.altarel.realtimes.tracking.CountedEvent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A story groups media items, hero items and scenes. Its identifier is a "rltms://" URI built
 * from the story type and the start date of its items.
 */
public class Story implements Serializable {

    /**
     * Cap on hero items kept by setHeroItems and autoSelectHeroItems. getRepresentativeItems and
     * toStoryProxy pass it when they select heroes themselves.
     */
    private static final int MAX_HERO_ITEMS = 300;

    /**
     * Lower bound for the duplicate-photo filler in selectHeroItems. It is capped by totalHeroes,
     * so a limit of 2 gives a target of 2, not 3.
     */
    private static final int MIN_NUMBER_OF_ITEMS_IN_STORY = 3;

    private static final String SCHEME_REALTIMES_VIDEO = "rltms://";

    private static final String PREFIX_EVENT = "event/";

    private static final String PREFIX_PHOTO_COLLAGE = "collage/";

    private static final String PREFIX_FLASHBACK = "flashback/";

    private static final String PREFIX_TRIP = "trip/";

    private static final String PREFIX_ADHOC = "adhoc/";

    // Version of the Story.writeObject format.
    private static final int INTERNAL_OBJECT_VERSION = 1;

    /**
     * Version number for this class.
     */
    private static final long serialVersionUID = 1L;

    private String mIdentifier;

    private String mTitle;

    private boolean mTitleIsAutoDateBased;

    private StoryType mStoryType;

    private List<MediaItem> mMediaItems;

    private List<MediaItem> mRepresentativeItems;

    private List<MediaItem> mHeroItems;

    private Theme mTheme;

    private List<Scene> mScenes;

    private Date mStartDate;

    private Date mEndDate;

    /**
     * Transient: after deserialization this is rebuilt on first use by getEdgeDateKeeper.
     */
    private transient EdgeDateKeeper mEdgeDateKeeper;

    /**
     * Keys are MediaItem identifiers. For duplicate identifiers the later item wins, because
     * populateIdentifiersToMediaItems puts in list order.
     */
    private transient Map<String, MediaItem> mIdentifiersToMediaItems;

    private transient LocationTracker mLocations;

    /**
     * Create the story of the given type.
     * This method copies the list of media items.
     * 
     * @param storyType story type
     * @param mediaItems list of media items for the story; must not be null
     * @param title story title; must not be null
     * @throws IllegalArgumentException if mediaItems or title is null
     */
    public Story(StoryType storyType, List<MediaItem> mediaItems, String title) {
        if (mediaItems == null) {
            throw new IllegalArgumentException();
        }
        if (title == null) {
            throw new IllegalArgumentException();
        }
        // storyType must not be null: the switch in computeIdentifier throws NullPointerException
        // on a null enum.
        mTitle = title;
        mStoryType = storyType;
        mTheme = new Theme();
        mMediaItems = new ArrayList<MediaItem>(mediaItems);
        // The map must be filled before setHeroItems, which keeps only items it can find here by
        // identifier.
        populateIdentifiersToMediaItems();
        computeIdentifier();
        if (storyType == StoryType.AD_HOC || storyType == StoryType.AUTO_ALL_ITEMS) {
            setHeroItems(mMediaItems);
        }
    }

    /**
     * Return the story identifier
     *
     * @return story identifier in the form of a URI string
     */
    public String getIdentifier() {
        // For AD_HOC this happens only once, because computeIdentifier leaves an existing ad-hoc
        // identifier unchanged.
        if (mIdentifier == null) {
            computeIdentifier();
        }
        return mIdentifier;
    }

    /**
     * Return the story title.
     * 
     * @return story title
     */
    public String getTitle() {
        return mTitle;
    }

    public boolean isTitleAutoDateBased() {
        return mTitleIsAutoDateBased;
    }

    /**
     * Return the start date of the story's items.
     * 
     * @return start date
     */
    public Date getStartDate() {
        if (mStartDate == null) {
            mStartDate = getEdgeDateKeeper().getEarliestDate();
        }
        return mStartDate;
    }

    /**
     * Return the end date of the story's items.
     * 
     * @return end date
     */
    public Date getEndDate() {
        if (mEndDate == null) {
            mEndDate = getEdgeDateKeeper().getLatestDate();
        }
        return mEndDate;
    }

    /**
     * Return the type of story.
     * @return story type
     */
    public StoryType getStoryType() {
        return mStoryType;
    }

    /**
     * Return all media items for the story.
     * @return copy of the list of media items
     */
    public List<MediaItem> getMediaItems() {
        return new ArrayList<MediaItem>(mMediaItems);
    }

    /**
     * Given a maximum number of items, return a subset of the Story's hero items. The hero items
     * are sorted into maxItems bins of nearly equal size, and the best media item of each bin is
     * returned. Photos are preferred over videos; within each media type the best scoring item is
     * taken.
     * <p>
     * If maxItems is not less than the number of hero items, all of the hero items are returned.
     *
     * @param maxItems number of items requested
     *
     * @return list of representative items
     */
    public List<MediaItem> getRepresentativeItems(int maxItems) {
        // An empty hero list triggers a fresh automatic selection on every call.
        if (mHeroItems == null || mHeroItems.size() == 0) {
            autoSelectHeroItems(MAX_HERO_ITEMS);
        }

        List<MediaItem> heroesCopy = new ArrayList<MediaItem>(mHeroItems);
        // pad any missing analysis with dummy data
        fillInWithDummyAnalysis(heroesCopy);

        // short circuit if we're just returning all of the items
        if (maxItems >= heroesCopy.size()) {
            removeDummyAnalysis(heroesCopy);
            return heroesCopy;
        }

        // sort the items temporally before splitting them into bins
        Collections.sort(heroesCopy, MediaItem.CREATION_DATE_COMPARATOR);
        List<MediaItem> curationResult = new ArrayList<>();

        // maxItems must be positive from here on; zero would divide by zero. Example: 10 heroes
        // and maxItems 3 give 3 per bin with remainder 1, so the bins hold 4, 3 and 3 items.
        final int maxItemsPerBucket = heroesCopy.size() / maxItems;
        // the first "remainder" bins get one extra item each
        int numberOfExtraItemAdded = heroesCopy.size() % maxItems;
        int start = 0;
        while (start < heroesCopy.size()) {
            // Each bin has at least maxItemsPerBucket >= 1 items, so getBestItem never gets an
            // empty list.
            int end = start + maxItemsPerBucket + (numberOfExtraItemAdded-- > 0 ? 1 : 0);
            curationResult.add(getBestItem(heroesCopy.subList(start, end)));
            start = end;
        }
        removeDummyAnalysis(heroesCopy);
        return curationResult;
    }

    /**
     * itemSet must not be empty. videos.get(0) is reached only when there are no photos, so it has
     * an element in that case.
     */
    private MediaItem getBestItem(List<MediaItem> itemSet) {
            List<MediaItem> photos = new ArrayList<MediaItem>();
            List<MediaItem> videos = new ArrayList<MediaItem>();
            for (MediaItem item : itemSet) {
                if (item.getMediaType() == MediaType.PHOTO) photos.add(item);
                else videos.add(item);
            }

            // Sorting puts the best scoring item first, so index 0 is the pick.
            Collections.sort(photos, PhotoCurator.scoreComparator);
            Collections.sort(videos, PhotoCurator.scoreComparator);

        if (!photos.isEmpty()) {
            return photos.get(0);
        } else {
            return videos.get(0);
        }
    }

    /**
     * Return a copy of the hero items. If they have not been set yet, they are selected first:
     * all media items for ad-hoc and auto-all stories, an automatic selection otherwise.
     * @return list of hero items
     * @see #getMediaItems()
     * @see #getRepresentativeItems(int)
     */

    public List<MediaItem> getHeroItems() {
        if (mHeroItems == null && mMediaItems != null) {
            if (mStoryType == StoryType.AD_HOC || mStoryType == StoryType.AUTO_ALL_ITEMS) {
                setHeroItems(mMediaItems);
            } else {
                autoSelectHeroItems(MAX_HERO_ITEMS);
            }
        }
        return new ArrayList<MediaItem>(mHeroItems);
    }

    /**
     * Set the hero items of the story. Only items that belong to the story are kept. Except for
     * ad-hoc and auto-all stories, at most MAX_HERO_ITEMS items are kept, preferring the best
     * scoring ones, and they are sorted by creation date.
     *
     * @param items the list of selected heroes
     * @throws IllegalArgumentException if the provided list is null.
     */

    public void setHeroItems(List<MediaItem> items) {
        if (items == null) {
            throw new IllegalArgumentException("Can not set HeroItems to null");
        }

        if (mStoryType == StoryType.AD_HOC || mStoryType == StoryType.AUTO_ALL_ITEMS) {
            mHeroItems = new ArrayList<MediaItem>();
            for (MediaItem item : items) {
                // The story's own instance is stored, not the passed one. Items from other stories
                // are dropped.
                MediaItem media = getMediaItemForIdentifier(item.getIdentifier());
                if (media != null) {
                    mHeroItems.add(media);
                }
            }
        } else {
            mHeroItems = new ArrayList<MediaItem>(Math.min(MAX_HERO_ITEMS, items.size()));

            // With more than MAX_HERO_ITEMS candidates, sort by score first so the cut keeps the
            // best ones. Date order is restored below.
            List<MediaItem> itemSet = (items.size() > MAX_HERO_ITEMS) ?
                    getCurationDescSortedCopyOfMediaItems(items) : items;

            int i = 0;
            for (MediaItem item : itemSet) {
                // Just in case the MediaItem was modified, we'll use the item ID to get the
                // correct representation of the MediaItem
                MediaItem media = getMediaItemForIdentifier(item.getIdentifier());
                if (media == null) {
                    continue;
                }
                mHeroItems.add(media);
                i++;
                // Counts only items found in the story, so skipped unknown items do not use up the
                // cap.
                if (i == MAX_HERO_ITEMS) {
                    break;
                }
            }
            Collections.sort(mHeroItems, MediaItem.CREATION_DATE_COMPARATOR);
        }
    }

    /**
     * Select the hero items automatically from the story's media items. Photos are curated and
     * mixed with the best scoring videos in proportion to their counts. Missing curation info is
     * temporarily replaced with dummy data.
     *
     * @param maxItems the max number of hero items that a story can have
     */

    public void autoSelectHeroItems(int maxItems) {
        mHeroItems = new ArrayList<MediaItem>();
        // Dummy info gives every item a score for the sorts and curation below. It is stripped
        // again at the end of this method.
        fillInWithDummyAnalysis(mMediaItems);

        final int totalHeroes = Math.min(maxItems, MAX_HERO_ITEMS);

        List<MediaItem> photos = new ArrayList<MediaItem>();
        List<MediaItem> videos = new ArrayList<MediaItem>();
        for (MediaItem item : mMediaItems) {
            if (item.getMediaType() == MediaType.PHOTO) photos.add(item);
            else videos.add(item);
        }
        Collections.sort(videos, PhotoCurator.scoreComparator);

        final int photoCount = photos.size();
        final int videoCount = videos.size();

        CountedEvent event = new CountedEvent(CountedEvent.CountedEventType.TOTAL_PHOTOS_COUNT);
        event.setCount(photoCount);
        RealTimesSDK.trackEvent(event);

        event = new CountedEvent(CountedEvent.CountedEventType.TOTAL_VIDEOS_COUNT);
        event.setCount(videoCount);
        RealTimesSDK.trackEvent(event);

        // weigh the number of photos vs videos, and make the photo count proportional to the total
        final int totalItemCount = photoCount + videoCount;
        // Example: 8 photos, 2 videos, totalHeroes 300: 8/10 * min(300, 10) = 8 photos. With 1
        // photo and 99 videos at 20 heroes, 0.2 rounds to 0 and max(1, ...) lifts it to 1. With no
        // items, 0f/0 is NaN, which rounds to 0, and min(photoCount, ...) then gives 0 without an
        // exception.
        final int photoProportionToScript =
                Math.min(photoCount, Math.max(1, Math.round((float)photoCount/totalItemCount *
                                                            Math.min(totalHeroes,
                                                                     totalItemCount))));

        final PhotoCurator photoCurator;
        if (getStoryType() == StoryType.TRIP_EVENT) {
            photoCurator = new LimitedPhotoCurator(photoProportionToScript);
        } else {
            photoCurator = new PhotoCurator();
        }

        List<MediaItem> blurryPhotos = null;
        List<MediaItem> duplicatePhotos = null;

        // Only a trip story limits the curator to the proportional photo count.
        final Curation.CurationResult curationResult = photoCurator.curate(photos);

        blurryPhotos = curationResult.getSharpItems();

        int blurrySize = 0;
        if (null != blurryPhotos) {
            blurrySize = blurryPhotos.size();
        }

        if (0 != blurrySize) {
            event = new CountedEvent(CountedEvent.CountedEventType.BLURRY_PHOTOS_COUNT);
            event.setCount(blurrySize);
            RealTimesSDK.trackEvent(event);
        }

        duplicatePhotos = curationResult.getUniqueItems();
        int duplicatesSize = 0;
        if (null != duplicatePhotos) {
            duplicatesSize = duplicatePhotos.size();
        }

        if (0 != duplicatesSize) {
            event = new CountedEvent(CountedEvent.CountedEventType.DUPLICATES_PHOTOS_COUNT);
            event.setCount(duplicatesSize);
            RealTimesSDK.trackEvent(event);
        }

        List<MediaItem> nonPersonalItems = curationResult.getNonPersonalItems();
        int nonPersonalSize = 0;
        if (null != nonPersonalItems) {
            nonPersonalSize = nonPersonalItems.size();
        }

        if (0 != nonPersonalSize) {
            event = new CountedEvent(CountedEvent.CountedEventType.NON_PERSONAL_PHOTOS_COUNT);
            event.setCount(nonPersonalSize);
            RealTimesSDK.trackEvent(event);
        }

        // replace the photos with the curated ones
        photos.clear();

        // The curated iteration replaces the raw photo list. The filler lists are kept separately
        // for selectHeroItems.
        final Iterator<MediaItem> photosIterator = curationResult.iterate();
        while (photosIterator.hasNext()) {
            photos.add(photosIterator.next());
        }

        selectHeroItems(totalHeroes,
                        photos,
                        videos,
                        photoProportionToScript,
                        blurryPhotos,
                        duplicatePhotos);


        Collections.sort(mHeroItems, MediaItem.CREATION_DATE_COMPARATOR);
        removeDummyAnalysis(mMediaItems);

    }

    /**
     * Invariant: totalPhotosCount never exceeds photos.size() and totalVideosCount never exceeds
     * videos.size(). Every filler adds exactly as many photos as it adds to the count, so the
     * final loops stay in range.
     */
    private void selectHeroItems(final int totalHeroes, final List<MediaItem> photos,
                                 final List<MediaItem> videos, final int photoProportionToScript,
                                 final List<MediaItem> blurryPhotos, final List<MediaItem> duplicatePhotos) {
        // keep the photo count, since it may get modified as we make adjustments below
        int totalPhotosCount = Math.min(photoProportionToScript, photos.size());
        // If there are videos, at least one is taken even when photos already fill totalHeroes.
        // The overage step below then trims the larger side.
        int totalVideosCount = Math.min(videos.size(), Math.max(1, totalHeroes - totalPhotosCount));

        // readjust
        final int currentScriptCount = totalPhotosCount + totalVideosCount;
        if (currentScriptCount > totalHeroes) {
            // Example: totalHeroes 5, 5 photos, 3 videos: 5 + 1 = 6, overage 1, photos drop to 4.
            int overage = currentScriptCount - totalHeroes;
            if (totalPhotosCount > totalVideosCount) {
                totalPhotosCount -= overage;
            } else totalVideosCount -= overage;
        } else if (currentScriptCount < totalHeroes &&
                   ConfigManager.getConfig().isBlurryPhotosFillerEnabled()) {
            // Blurry photos should be used as a filler if the config flag is on
            final int shortage = Math.min(totalHeroes - totalVideosCount - totalPhotosCount,
                                          blurryPhotos.size());

            // blurryPhotos must be non-null whenever this branch runs. The shortage is capped by
            // its size.
            for (int i = 0 ; i < shortage ; i++) {
                photos.add(blurryPhotos.get(i));
            }

            // need to adjust the photo count since blurry photos were added
            totalPhotosCount += shortage;
        }

        int itemsCount = totalVideosCount + totalPhotosCount;
        final int movieLength = Math.min(MIN_NUMBER_OF_ITEMS_IN_STORY, totalHeroes);
        // Runs only when the story would have fewer items than min(3, totalHeroes). Example: 1
        // photo, no videos, 300 heroes: the target is 3, so up to 2 items from duplicatePhotos are
        // added.
        if (itemsCount < totalHeroes &&
            itemsCount < MIN_NUMBER_OF_ITEMS_IN_STORY &&
            ConfigManager.getConfig().isDuplicatePhotosFillerEnabled()) {
            // Duplicates should be used as a filler if movie length is too short and the config
            // flag is on
            final int shortage = Math.min(movieLength - totalVideosCount - totalPhotosCount,
                                          duplicatePhotos.size());

            for (int i = 0 ; i < shortage ; i++) {
                photos.add(duplicatePhotos.get(i));
            }

            // need to adjust the photo count since duplicate photos were added
            totalPhotosCount += shortage;
        }

        for (int i = 0 ; i < totalPhotosCount ; i++) {
            mHeroItems.add(photos.get(i));
        }
        for (int i = 0 ; i < totalVideosCount ; i++) {
            mHeroItems.add(videos.get(i));
        }
    }

    private void fillInWithDummyAnalysis(List<MediaItem> items) {
        // Pad any missing curation info with dummy data
        Random random = new Random(getGroupStartDateNumber());
        for (MediaItem item : items) {
            if (item.getCurationInfo() == null) {
                Log.d("RP-VideoCuration", "Curation is null for item: " + item.getAssetUri());
                item.setCurationInfo(getDummyCurationInfo(item.getMediaType(), random));
            } else {
                CurationInfo ci = null;
                ci = item.getCurationInfo();
                Log.d("RP-VideoCuration", "Curation for item " + item.getAssetUri() + " is - "
                      + "sharpness: " + ci.getSharpness() + " signature: " + ci.getSignature()
                      + " isNonPersonal: " + ci.isNonPersonal() + " totalScore: " + ci.getScore());
            }
        }
    }

    private void removeDummyAnalysis(List<MediaItem> items) {
        for (MediaItem item : items) {
            if (item.getCurationInfo() == null) continue;
            // The version must match the "dummy" string written by getDummyCurationInfo, or dummy
            // info would survive in the items.
            if (item.getCurationInfo().getVersion().equals("dummy")) {
                item.setCurationInfo(null);
            }
        }
    }

    private CurationInfo getDummyCurationInfo(final MediaType type, final Random r) {
        CurationInfo info = null;
        if (type == MediaType.PHOTO) {
            // nextFloat is in [0, 1), so dummy sharpness and score lie in (-0.2, -0.1]: always
            // negative.
            final float sharpness = -0.1f - r.nextFloat()/10.0f;
            final float score = -0.1f - r.nextFloat()/10.0f;
            Signature sig = new Signature(new byte[8], true);
            info = new CurationInfo(sig ,
                                    sharpness,
                                    score,
                                    0f,
                                    "dummy",
                                    false);
        } else {
            info = new CurationInfo(1.0f,
                                    new VideoSegmentScore[0],
                                    "dummy",
                                    false);
        }
        return info;
    }

    /**
     * Return all scenes. The scenes may not cover all items. Will return null if there are no scenes
     *
     * @return copy of the list of scenes or null if the list of scenes has not been yet initialized
     * @see #getSelectedScenes()
     */
    public List<Scene> getScenes() {
        if (mScenes != null) {
            return new ArrayList<Scene>(mScenes);
        }
        return null;
    }

    /**
     * Returns a list of selected scenes. The scenes may not cover all story items. Will return null if there are no scenes
     *
     * @return list of selected scenes if exists, null if there are no scenes
     */
    public List<Scene> getSelectedScenes() {
        if (mScenes == null) {
            return null;
        }
        List<Scene> selectedScenes = new ArrayList<Scene>();
        for (Scene scene : mScenes) {
            if (scene.isSelected()) {
                selectedScenes.add(scene);
            }
        }
        return selectedScenes;
    }

    /**
     * Set the scenes of the story. Scenes whose media item is not a hero item are deselected.
     */
    public void setScenes(List<Scene> scenes) {
        // scenes must not be null; the ArrayList copy constructor throws NullPointerException on
        // it.
        mScenes = new ArrayList<Scene>(scenes);
        for (Scene scene : mScenes) {
            MediaItem item = scene.getMediaItem();
            // Membership uses MediaItem.equals. If no heroes are set, every scene is deselected.
            if (mHeroItems == null || !mHeroItems.contains(item)) {
                scene.setSelected(false);
            }
        }

    }

    /**
     * Mark the scenes matching the given ones as selected and take over their time ranges.
     * An empty list clears the scenes.
     */
    public void setSelectedScenes(List<Scene> selectedScenes) {
        if (selectedScenes == null) {
            throw new IllegalArgumentException();
        }

        // An empty selection resets the scenes to null, not to an empty list.
        if (selectedScenes.isEmpty()) {
            mScenes = null;
            return;
        }
        if (mScenes == null) {
            // if mScenes are empty, create and add mScenes from mHeroItems
            mScenes = new ArrayList<Scene>();
            // mHeroItems must be set here. Photos get a 0 duration; videos span their full length
            // from 0.
            for (MediaItem item : mHeroItems) {
                if (item != null) {
                    // Photos are stored with a 0 duration
                    Scene scene = new Scene(item, 0, (item.getMediaType() == MediaType.VIDEO)
                                                     ? item.getDuration() : 0);
                    mScenes.add(scene);
                }
            }
        } else {
            // if mScenes are not empty, set all Selected flag to false
            for (Scene scene : mScenes) {
                scene.setSelected(false);
            }
        }

        // Set the selected flag for mScenes based on selectedScenes
        for (Scene selectedScene : selectedScenes) {
            String identifier = selectedScene.getMediaItem().getIdentifier();
            for (Scene scene : mScenes) {
                if (scene.getMediaItem().getIdentifier().equals(identifier)) {
                    scene.setSelected(true);
                    scene.setTimeRange(selectedScene.getStartTime(), selectedScene.getDuration());
                }
            }
        }
    }

    /**
     * Return the story's theme.
     *
     * @return story theme
     */
    public Theme getTheme() {
        return mTheme;
    }

    /**
     * Set the story's theme.
     * @param theme theme
     */
    public void setTheme(Theme theme) {
        mTheme = theme;
    }

    /**
     * Deserialize an object serialized using <code>toBytes</code> method.
     * @param bytes serialized story bytes
     *
     * @return a corresponding Story object, or null if it could not be read
     * @see #toBytes()
     */
    public static Story fromBytes(byte[] bytes) {
        // Failures are printed and mapped to a null result.
        try {
            StoryProxy proxy = new StoryProxy(bytes);
            return Story.fromStoryProxy(proxy);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Story(" + mIdentifier + ") = {\n");
        sb.append("   type = " + (mStoryType != null ? mStoryType.toString() : "") + ";\n");
        sb.append("   title = \"" + mTitle + "\"\n");
        sb.append("   titleAutoDateBased = " + mTitleIsAutoDateBased + ";\n");
        sb.append("   startDate = " + mStartDate + ";\n");
        sb.append("   endDate = " + mEndDate + ";\n");
        sb.append("   itemsCount = " + (mMediaItems != null ? mMediaItems.size() : 0) + ";\n");
        sb.append("   herosCount = " + (mHeroItems != null ? mHeroItems.size() : 0) + ";\n");
        sb.append("   scenesCount = " + (mScenes != null ? mScenes.size() : 0) + ";\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Serialize the object into an array of bytes.
     * @return bytes of serialized Story object
     *
     * @see #fromBytes(byte[])
     * @throws IOException if the story could not be serialized
     */
    byte[] toBytes() throws IOException {
        return toStoryProxy().toBytes();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // deserialize internal object version
        in.readInt();

        mIdentifier = SerialUtils.readNullableString(in);
        mTitle = SerialUtils.readNullableString(in);
        mTitleIsAutoDateBased = in.readBoolean();
        mStartDate = (Date) in.readObject();
        mEndDate = (Date) in.readObject();
        mStoryType = (StoryType) in.readObject();
        mTheme = (Theme)in.readObject();
        mMediaItems = (List<MediaItem>)in.readObject();
        mRepresentativeItems = (List<MediaItem>)in.readObject();
        mHeroItems = (List<MediaItem>)in.readObject();
        mScenes = (List<Scene>) in.readObject();
        populateIdentifiersToMediaItems();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // serialize internal object version
        out.writeInt(INTERNAL_OBJECT_VERSION);

        SerialUtils.writeNullableString(out, mIdentifier);
        SerialUtils.writeNullableString(out, mTitle);
        out.writeBoolean(mTitleIsAutoDateBased);
        out.writeObject(mStartDate);
        out.writeObject(mEndDate);
        out.writeObject(mStoryType);
        out.writeObject(mTheme);
        out.writeObject(mMediaItems);
        out.writeObject(mRepresentativeItems);
        out.writeObject(mHeroItems);
        out.writeObject(mScenes);
    }

    Story(StoryType storyType) {
        mStoryType = storyType;
        mMediaItems = new ArrayList<MediaItem>();
        populateIdentifiersToMediaItems();
    }

    int getCount() {
        return mMediaItems.size();
    }

    List<MediaItem> getItems() {
        return mMediaItems;
    }

    protected void setTitle(String title, boolean autoGenerated) {
        mTitle = title;
        mTitleIsAutoDateBased = autoGenerated;
    }

    public void setTitle(String title) {
        setTitle(title, false);
    }

    /**
     * Cached dates and identifier are cleared first, so they are recomputed lazily to include the
     * new item. Locations are not updated here; addItemToLocation does that.
     */
    void addMediaItem(MediaItem item) {
        dumpCachedProperties();
        getItems().add(item);
        mIdentifiersToMediaItems.put(item.getIdentifier(), item);

    }

    /**
     * Explicitly remove a media item, and recompute story's identifier and date edge keeper
     * @param item item to be removed
     */
    public void removeMediaItem(MediaItem item) {
        // Only items known by identifier are removed. The removals below then rely on
        // MediaItem.equals.
        if (item == null || mIdentifiersToMediaItems.get(item.getIdentifier()) == null) {
            return;
        }
        getItems().remove(item);
        // Keeping the hero items up to date
        if (mHeroItems != null) {
            mHeroItems.remove(item);
        }
        // Remove it from the scenes list so that it won't be saved in the exported bytes
        removeMediaItemFromSceneList(item);
        mIdentifiersToMediaItems.remove(item.getIdentifier());

        // An ad-hoc identifier is not changed here, because computeIdentifier keeps an existing
        // one.
        invalidateDateEdgeKeeper();
        mStartDate = mEndDate = null;
        computeIdentifier();
    }

    /**
     * Get the last story item that was added.
     * Will return a new copy of the actual media item (see MediaItem copy ctor)
     * @return last story item, or null if current media items list is empty
     */
    public MediaItem getLastItem() {
        int count = getItems().size();
        // Returns a copy, so edits to the result do not reach the story's item.
        return (count > 0) ? new MediaItem(getItems().get(--count)) : null;
    }

    public void setStoryType(StoryType storyType) {
        mStoryType = storyType;
    }

    int getLocationsCount() {
        initializeLocations();
        return mLocations.getLocationCount();
    }

    boolean hasLocationPlaceNames() {
        initializeLocations();
        return mLocations.hasPlaceName();
    }

    LocationTracker getLocations() {
        initializeLocations();
        return mLocations;
    }

    void addItemToLocation(MediaItem item) {
        initializeLocations();
        mLocations.addItem(item);
    }

    boolean hasGeoLocation() {
        initializeLocations();
        return mLocations.hasLocations();
    }

    /**
     * Built once from the items present at that time. Items added later must go through
     * addItemToLocation.
     */
    void initializeLocations() {
        if (mLocations == null) {
            mLocations = new LocationTracker();

            for (MediaItem item : getItems()) {
                mLocations.addItem(item);
            }
        }
    }

    void computeIdentifier() {
        long startDate = getGroupStartDateNumber();

        String prefix;
        switch (mStoryType) {
        case HOME_EVENT:
            prefix = PREFIX_EVENT;
            break;
        case AWAY_EVENT:
            prefix = PREFIX_EVENT;
            break;
        case TRIP_EVENT:
            prefix = PREFIX_TRIP;
            break;
        case FLASHBACK:
            prefix = PREFIX_FLASHBACK;
            break;
        case AUTO_ALL_ITEMS:
            prefix = PREFIX_ADHOC;
            break;
        case AD_HOC:
            if (mIdentifier == null) {
                // Ad-hoc stories use the current time instead of the item dates.
                // dumpCachedProperties clears the identifier, so adding an item produces a new
                // timestamp.
                startDate = (new Date()).getTime();
                prefix = PREFIX_ADHOC;
                break;
            } else {
                return;
            }
        default:
            throw new IllegalArgumentException();
        }
        mIdentifier = SCHEME_REALTIMES_VIDEO + prefix + Long.toString(startDate);
    }


    void removeMediaItemFromSceneList(MediaItem removedItem) {
        if (mScenes == null) {
            return;
        }

        int loopCount = 0;
        for (Scene scene : mScenes) {
            // Only the first matching scene is removed. The loop breaks right after the removal,
            // so the iterator is not advanced after the list changes.
            if (scene.getMediaItem().equals(removedItem)) {
                mScenes.remove(loopCount);
                break;
            }
            loopCount++;
        }
    }

    StoryProxy toStoryProxy() {

        // Only hero items are exported, not all media items, so a story read back from bytes holds
        // the former heroes as its items.
        ArrayList<SceneProxy> sceneProxies = new ArrayList<SceneProxy>();
        ArrayList<MediaItemProxy> mediaItemProxies = new ArrayList<MediaItemProxy>();

        if (mScenes != null) {
            for (Scene scene : mScenes) {
                sceneProxies.add(scene.toProxy());
            }
        }

        // hero items may not have been selected yet
        if (mHeroItems == null) {
            // Side effect: this selects and stores heroes on the story and sends the count
            // tracking events.
            autoSelectHeroItems(MAX_HERO_ITEMS);
        }

        for (MediaItem item : mHeroItems) {
            mediaItemProxies.add(item.toProxy());
        }

        // The story type is stored by ordinal. Reordering StoryType changes how stored bytes are
        // read back.
        return new StoryProxy(mIdentifier,
                              mTheme != null ? mTheme.toProxy() : null,
                              mTitle,
                              mTitleIsAutoDateBased,
                              mStoryType.ordinal(),
                              sceneProxies,
                              mediaItemProxies);
    }

    static Story fromStoryProxy(StoryProxy proxy) {

        List<MediaItem> items = new ArrayList<MediaItem>();
        for (MediaItemProxy itemProxy : proxy.getMediaItems()) {
            items.add(MediaItem.fromProxy(itemProxy));
        }

        // An ordinal outside StoryType.values() throws ArrayIndexOutOfBoundsException.
        Story story = new Story(StoryType.values()[proxy.getStoryType()], items, proxy.getTitle());

        String identifier = proxy.getIdentifier();
        if (identifier != null) {
            // Overrides the identifier computed in the constructor, including the current-time one
            // of an ad-hoc story.
            story.mIdentifier = identifier;
        }

        ThemeProxy themeProxy = proxy.getTheme();
        if (themeProxy != null) {
            Theme theme = Theme.fromProxy(themeProxy);
            story.mTheme = theme;
        }

        story.mRepresentativeItems = new ArrayList<>();

        List<Scene> scenes = new ArrayList<>();
        List<SceneProxy> sceneProxies = proxy.getScenes();
        if (sceneProxies != null) {
            for (SceneProxy sceneProxy : sceneProxies) {
                Scene scene = Scene.fromProxy(sceneProxy);
                scenes.add(scene);
            }
        }
        story.mScenes = scenes;

        return story;
    }

    void populateIdentifiersToMediaItems() {
        if (mIdentifiersToMediaItems == null) {
            mIdentifiersToMediaItems = new HashMap<String, MediaItem>();
        }
        for (MediaItem item : mMediaItems) {
            mIdentifiersToMediaItems.put(item.getIdentifier(), item);
        }
    }

    void replaceStoryScenes(List<Scene> scenes) {
        // Create a new list
        mScenes = new ArrayList<Scene>();

        // After the loop, this copy holds the story items that no new scene refers to.
        Map<String, MediaItem> mediaItemsCopy = new HashMap<String, MediaItem>(mIdentifiersToMediaItems);

        for (Scene scene : scenes) {
            MediaItem matchingMediaItem = mIdentifiersToMediaItems.get(scene.getMediaItem().getIdentifier());
            MediaItem item;
            if (matchingMediaItem == null) {
                // the provided scene's media item is not part of this story
                item = scene.getMediaItem();
            } else {
                // found a matching media item
                item = matchingMediaItem;
                mediaItemsCopy.remove(item.getIdentifier());
            }
            long startTime = scene.getStartTime();
            long duration = scene.getDuration();
            Scene newScene =
                    new Scene(item, (startTime == -1) ? 0 : startTime, (duration == -1) ? 0 :
                                                                                          duration);
            newScene.setSelected(scene.isSelected());

            mScenes.add(newScene);
        }

        // Go through items that were replaced, and remove them from the hero items
        for (String i : mediaItemsCopy.keySet()) {
            MediaItem mediaItem = mIdentifiersToMediaItems.get(i);
            if (mediaItem != null && mediaItem.getAssetUri() != null) {
                // mHeroItems must be non-null here. Items without an asset URI are kept as heroes.
                mHeroItems.remove(mediaItem);
            }
        }
    }

    List<Scene> getStoryScenes() {
        return mScenes;
    }

    private long getGroupStartDateNumber() {
        long startDate = 0;

        Date date = getStartDate();
        if (date != null) {
            startDate = date.getTime();
        }
        return startDate;
    }

    private MediaItem getMediaItemForIdentifier(String identifier) {
        return mIdentifiersToMediaItems.get(identifier);
    }

    private List<MediaItem> getCurationDescSortedCopyOfMediaItems(List<MediaItem> items) {
        ArrayList<MediaItem> list = new ArrayList<MediaItem>(items);
        Collections.sort(list, PhotoCurator.scoreComparator);
        return list;
    }

    private void dumpCachedProperties() {
        mStartDate = mEndDate = null;
        mIdentifier = null;
        invalidateDateEdgeKeeper();
    }


    private EdgeDateKeeper getEdgeDateKeeper() {
        if (mEdgeDateKeeper == null) {
            mEdgeDateKeeper = new EdgeDateKeeper();
        }
        return mEdgeDateKeeper;
    }

    private void invalidateDateEdgeKeeper() {
        mEdgeDateKeeper = null;
    }

    /**
     * Computes both edges in one pass on first access. It is invalidated by discarding the
     * instance, never by resetting the computed flag.
     */
    private class EdgeDateKeeper {

        private Date earliestDate = null;

        private Date latestDate = null;

        private boolean computed = false;

        private void computeEdges() {
            Date earliest = null;
            Date latest = null;
            for (MediaItem item : mMediaItems) {
                Date date = item.getCreationDate();
                // Every item needs a non-null creation date; compareTo is called on it. With no
                // items both edges stay null.
                if (earliest == null || (date.compareTo(earliest) < 0)) {
                    earliest = date;
                }
                if (latest == null || (date.compareTo(latest) > 0)) {
                    latest = date;
                }
            }
            earliestDate = earliest;
            latestDate = latest;
            computed = true;
        }

        public Date getEarliestDate() {
            if (!computed) {
                computeEdges();
            }
            return earliestDate;
        }

        public Date getLatestDate() {
            if (!computed) {
                computeEdges();
            }
            return latestDate;
        }
    }

}
