/*
 * Models a set of media items as a playable video story. The group's kind comes from a subtype bit
 * value plus flag bits, and from these it derives its persistent id, dates, signature and tracking
 * types. Presentation settings live in a Theme that is loaded lazily: getTheme returns the cached
 * instance, or else deserializes the THEME blob, or else builds a default. prepareForSave
 * serializes the theme back into that blob before a save. resolvePlayableComposition hands the
 * group to the theme's background preparation and then, on completion, may save the group and
 * computes a suggested duration before reporting to the caller. fromStoryProxy and toStoryProxy
 * convert between the group and the proxy form by mapping story types onto subtype, flags and
 * theme random seed.
 */
package com.altarel.IMP.medialibrary;

import android.app.Activity;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.PhotoSegment;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.realtimes.StoryType;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.SceneProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.DateFormatCache;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.PathUtils;
import com.altarel.util.UrlEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * represents a media items grouped for RealTimes consumption
 */
public class RealTimesGroup extends Story {
    /**
     * Subtype values, each a distinct bit. isSavedStory, isCuratedVideoStory and the switches in
     * generateGroupPid and getGenerationType compare the subtype for equality. isEventRtGroup,
     * isIntrinsicRtGroup and isAdHocRtGroup test a single bit with &. A subtype combining bits
     * therefore passes the bit tests but falls to the default branch of the switches.
     */
    public static final int RT_GENERIC_BASE_GROUP = 0x2;
    public static final int RT_EVENT_BASE_GROUP = 0x4;
    public static final int RT_CURATED_BASE_GROUP = 0x8;
    public static final int RT_ADHOC_BASE_GROUP = 0x10;
    public static final int RT_INTRINSIC_BASE_GROUP = 0x20;
    public static final int RT_SAVED_BASE_GROUP = 0x40;
    private static final long RT_GROUP_TIME_ADJUSTMENT = 1000L;

    public static final String PREFIX_GENERIC = "generic/";
    public static final String PREFIX_EVENT = "event/";
    public static final String PREFIX_TRIP = "trip/";
    public static final String PREFIX_CURATED = "curated/";
    public static final String PREFIX_ADHOC = "adhoc/";
    public static final String PREFIX_SAVED = "saved/";
    public static final String PREFIX_SAVED_RT_PID = "rltms://saved/";

    /**
     * Keys for stored values. PROPERTY_THEME holds the Java-serialized Theme.
     * PROPERTY_SELECTED_ITEM_INFO holds the older selection blob read by
     * readGpidsFromOldContentSelectionList.
     */
    public static final MediaProperty PROPERTY_THEME = new MediaProperty("THEME", 1L);
    public static final MediaProperty PROPERTY_SELECTED_ITEM_INFO = new MediaProperty("SELECTEDITEMINFO", 1L);
    public static final MediaProperty PROPERTY_SCENE_COUNT = new MediaProperty("SCENECOUNT", 1L);

    /**
     * Query-parameter names that getGPIDForSavedRealTimes(Composition) appends when the
     * composition uses auto scaling: the scaling code, then the start time and the end offset in
     * milliseconds. Unlike the constants around them, these fields are not final.
     */
    public static String AUTO_SCALING_TYPE_GPID_PARAM_NAME = "az";
    public static String AUTO_SCALING_START_TIME_GPID_PARAM_NAME = "pr";
    public static String AUTO_SCALING_END_OFFSET_TIME_GPID_PARAM_NAME = "pt";

    public static final MediaProperty PROPERTY_LAST_GROUP_PLAYED_DATE = new MediaProperty("LASTGROUPPLAYDDATE", 1L);
    public static final MediaProperty PROPERTY_SIGNIFICANT_DATE = new MediaProperty("SIGNIFICANTDATE", 1L);

    /**
     * Filled with three properties by the static block below; the capacity of 5 is only the
     * initial size.
     */
    private static ArrayList<MediaProperty> SUPPORTED_REAL_TIME_GROUP_PROPERTIES = new ArrayList<MediaProperty>(5);
    static {
        SUPPORTED_REAL_TIME_GROUP_PROPERTIES.add(PROPERTY_LAST_GROUP_PLAYED_DATE);
        SUPPORTED_REAL_TIME_GROUP_PROPERTIES.add(PROPERTY_SIGNIFICANT_DATE);
        SUPPORTED_REAL_TIME_GROUP_PROPERTIES.add(PROPERTY_THEME);
    }

    /**
     * Group whose content defines this group, if any. Sharing information is taken from it.
     */
    private MediaItemGroup mContentDefiningGroup;
    /**
     * Cached theme. It stays null until getExistingTheme reads it from the blob, getTheme builds a
     * default, or the copy constructor or fromStoryProxy assigns one.
     */
    private Theme mTheme;
    /**
     * Bumped by invalidateCacheSeed on every addMediaItem and passed, together with the items, to
     * Theme.estimatePreparationDuration.
     */
    private int mCacheSeed;
    /**
     * Stays -1 until computeSuggestedDuration records the end of the last track section of a dummy
     * composition. The copy constructor copies it.
     */
    private long mSuggestedDuration = -1;

    private int mNumberOfCreatedVideos;

    public int getNumberOfCreatedVideos() {
        return mNumberOfCreatedVideos;
    }

    public void setNumberOfCreatedVideos(int mNumberOfCreatedVideos) {
        this.mNumberOfCreatedVideos = mNumberOfCreatedVideos;
    }

    /**
     * @return true if the group is suggested story.
     */
    @Override
    public boolean isSuggestedStory() {
        // Every subtype other than saved counts as suggested, including generic and combined bit
        // values; isSavedStory is the exact complement.
        return getGroupSubtype() != RT_SAVED_BASE_GROUP;
    }

    /**
     * @return true if saved story.
     */
    @Override
    public boolean isSavedStory() {
        return getGroupSubtype() == RT_SAVED_BASE_GROUP;
    }

    @Override
    public boolean isCuratedVideoStory() {
        return getGroupSubtype() == RT_CURATED_BASE_GROUP;
    }

    /**
     * Trip and flashback are flag bits and are independent of the subtype.
     */
    public boolean isTrip() {
        return (getFlags() & FLAGS_GROUP_TRIP) != 0;
    }

    public boolean isFlashback() { return (getFlags() & FLAGS_GROUP_FLASHBACK) != 0; }

    public boolean isContentDefinedByGroup() {
        return mContentDefiningGroup != null;
    }

    public MediaItemGroup getContentDefiningGroup() {
        return mContentDefiningGroup;

    }

    @Override
    public ShareEvent getConversationEvent() {
        // The content-defining group is set only by the MediaItemGroup constructor or copied by
        // the copy constructor; while it is set, all three sharing getters answer from it.
        if (mContentDefiningGroup != null)
            return mContentDefiningGroup.getConversationEvent();
        else
            return super.getConversationEvent();
    }

    @Override
    public List<ShareParticipant> getSharedFromParticipants() {
        if (mContentDefiningGroup != null)
            return mContentDefiningGroup.getSharedFromParticipants();
        else
            return super.getSharedFromParticipants();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ShareParticipant> getSharedToParticipants() {
        if (mContentDefiningGroup != null)
            return mContentDefiningGroup.getSharedToParticipants();
        else
            return super.getSharedToParticipants();
    }


    /**
     * Hands the current items and cache seed to the theme; the cache seed changes each time an
     * item is added.
     */
    public long getEstimatedTimeForResolvingPlayableComposition() {
        Theme rt = getTheme();
        if (rt == null)
            return 0;
        return rt.estimatePreparationDuration(getItems(), mCacheSeed);
    }

    /**
     * Results arrive only through the two handlers; nothing is returned.
     */
    public void resolvePlayableComposition(ProgressHandler progressHandler, CompletionHandler completionHandler, final Activity activity) {

        resolvePlayableCompositionContd(progressHandler, completionHandler, activity);
    }

    private void resolvePlayableCompositionContd(final ProgressHandler progressHandler, final CompletionHandler completionHandler, final Activity activity) {
        Theme theme = getTheme();
        if (theme == null) {
            // Without a theme, the completion handler is called at once with a null composition
            // and an IllegalStateException, and the progress handler is never called.
            completionHandler.realTimesGroupDidResolvePlayableComposition(this, null, new IllegalStateException());
            return;
        }

        // Each call overwrites the theme's title with the group's presentation title. The
        // description is copied only while the theme has none, so a description set through
        // setPresentationDescription survives.
        theme.setPresentationTitle(getPresentationTitle());

        // Only set the description if the theme has none yet
        if (!IMPUtil.isNotEmpty(getTheme().getPresentationDescription())) {
            theme.setPresentationDescription(getPresentationDescription());
        }

        theme.prepareInBackground(this,
                new Theme.ThemeProgressListener() {
                    @Override
                    public void onProgress(Theme rt, int stage, float progress) {
                        progressHandler.realTimesGroupDidUpdateProgress(RealTimesGroup.this, stage, progress);

                    }
                },
                new Theme.ThemeCompletionListener() {
                    @Override
                    public void onComplete(Theme rt, Composition composition, Throwable exception) {

                        // Only on the theme's first completion (completion count 1), a non-saved
                        // group that already has a database object id is saved in the background.
                        // Exceptions from the save call are swallowed, and later completions do
                        // not save again.
                        if (rt.getCompletionCount() == 1 && !isSavedStory() && getObjectID() != 0) {
                            try {
                                MediaLibrary.getInstance().saveEntityAsync(RealTimesGroup.this, null);
                            } catch (Exception e) {

                            }
                        }
                        // computeSuggestedDuration can block this callback for up to five seconds.
                        // The caller's handler therefore runs afterwards and sees
                        // mSuggestedDuration already set if the dummy composition finished in
                        // time.
                        computeSuggestedDuration(activity);
                        completionHandler.realTimesGroupDidResolvePlayableComposition(RealTimesGroup.this, composition, exception);

                    }
                },
                activity);
    }

    /**
     * Constructor for rows read from the library; it always forces the group type to
     * TYPE_REALTIMES.
     */
    public RealTimesGroup(long objectID, boolean isFault, @Nullable PropertyMap values, @NonNull PropertySet fetchedPropertyNames) {
        super(objectID, isFault, values, fetchedPropertyNames);
        setGroupType(TYPE_REALTIMES);

    }

    /**
     * creates an RealTimesGroup instance based on a list of media items and an optional group
     *
     * @param groupingKey - if not null, this is RT representation of flashback generated group
     * @param contextItems - a list of items this group is associated with. The items indicate the items
     *                     the user is currently watching.
     */
    public RealTimesGroup(List<MediaItem> contextItems, PropertyMap groupingKey, boolean activate) {
        // Delegates with the flag set to true, so the group type is set to TYPE_REALTIMES; the
        // flag controls the type, and the subtype is not touched.
        this(contextItems, groupingKey, activate, true);
    }

    /**
     * When the flag is false, the type chosen by the superclass constructor is kept.
     */
    public RealTimesGroup(List<MediaItem> contextItems, PropertyMap groupingKey, boolean activate, boolean setGroupSubtypeAsCurated) {
        super(contextItems, groupingKey, activate);
        if (setGroupSubtypeAsCurated)
            setGroupType(TYPE_REALTIMES);
    }


    public RealTimesGroup(List<MediaItem> contextItems,PropertyMap groupingKey )
    {
        this(contextItems,groupingKey,true);
    }
    /**
     * creates an RealTimesGroup instance based on a list of media items and an optional group
     *
     * @param contentGroup - if not null, this is RT representation of flashback generated group
     * @param contextItems - a list of items this group is associated with. The items indicate the items
     *                     the user is currently watching.
     */
    public RealTimesGroup(MediaItemGroup contentGroup, List<MediaItem> contextItems) {
        // contentGroup is dereferenced, so it must be non-null; null contextItems means the
        // content group's own items are used. The new group takes the content group's values and
        // object id and is created inactive.
        this(contextItems == null ? contentGroup.getItems() : contextItems, contentGroup.getValues(), false, false);
        this.setObjectID(contentGroup.getObjectID());
        mContentDefiningGroup = contentGroup;
    }

    /**
     * creates an RealTimesGroup instance with no associated items
     */
    public RealTimesGroup() {
        // Builds an activated group with no items and no grouping key; the subtype starts as
        // generic and fromStoryProxy later replaces it.
        this((PropertyMap) null, true);
        setGroupSubtype(RT_GENERIC_BASE_GROUP);
    }

    public RealTimesGroup(PropertyMap groupingKey, boolean activate) {
        this(null, groupingKey, activate);
    }

    public RealTimesGroup(RealTimesGroup group) {

        // Copies the items and all properties, the content-defining group, the suggested duration
        // and the object id. It then hands the source's theme to the Theme constructor rather than
        // sharing the same instance.
        this(group.getItems(), group.getAllProperties(), true, false);
        mContentDefiningGroup = group.getContentDefiningGroup();
        mSuggestedDuration = group.mSuggestedDuration;
        setObjectID(group.getObjectID());
        mTheme = new Theme(group.getTheme());
   }

    public boolean isEventRtGroup() {
        // Bit test, so any subtype containing the event bit counts.
        return (getGroupSubtype() & RT_EVENT_BASE_GROUP) != 0;
    }

    /**
     * Builds the persistent id of this group from its subtype.
     *
     * @return an identifier for subtype
     */
    @Override
    public String generateGroupPid(Object ... args) {
        String pidStr;
        boolean isTrip;
        long groupStartDate;

        switch (this.getGroupSubtype()) {
            case RT_CURATED_BASE_GROUP:
                String albumKey = args != null && args.length > 0 ? (String) args[0] : "";
                pidStr = PREFIX_CURATED + albumKey;
                break;

            case RT_EVENT_BASE_GROUP:
                isTrip = (this.getFlags() & FLAGS_GROUP_TRIP) != 0;
                groupStartDate = getGroupStartDateNumber(this);
                pidStr = isTrip ? (PREFIX_TRIP + groupStartDate) : (PREFIX_EVENT + groupStartDate);
                break;

            case RT_ADHOC_BASE_GROUP:
                // Ad hoc ids use the current wall-clock time, so every call yields a different id.
                pidStr = PREFIX_ADHOC + System.currentTimeMillis();
                break;

            case RT_SAVED_BASE_GROUP:
                // The library insertion date must already be set, because getTime is called on it
                // directly.
                long libraryInsertionDateVal = getValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE).getTime();
                String deviceKey = args != null && args.length > 0 ? (String) args[0] : "";
                pidStr = PREFIX_SAVED + deviceKey + "/" + libraryInsertionDateVal;
                break;

            default:
                // The default branch covers generic, intrinsic and any combined subtype value.
                pidStr = PREFIX_GENERIC + getGroupStartDateNumber(this);
                break;
        }

        return "rltms://" + pidStr;
    }

    @Override
    public Date getLastPlayedDate() {
        // getValueForProperty routes this property through this getter as well.
        return getValueForDateProperty(RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE);
    }

    public void setLastPlayedDate(Date lastPlayedDate) {
        setValueForDateProperty(RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE, lastPlayedDate);
    }

    public boolean getPremiumFlag() {
        return (this.getFlags() & FLAGS_GROUP_PREMIUM) != 0;
    }

    public void setPremiumFlag(boolean premiumFlag) {
        // Sets or clears only the premium bit and leaves the other flag bits as they are.
        setFlags(premiumFlag ? getFlags()|FLAGS_GROUP_PREMIUM : getFlags()& ~FLAGS_GROUP_PREMIUM);
    }

    /**
     * Changes the flag in memory, then writes only the flags column of this group's row through an
     * asynchronous update. The beginChanges call is balanced by endChanges in the save callback,
     * which runs whether or not the update reports an error.
     */
    public void setAndSavePremiumFlag(boolean premiumFlag) {
        try {
            beginChanges();
            setPremiumFlag(premiumFlag);

            final Integer intFlags = getFlags();
            // The query matches the primary-key column against this object id, and the update sets
            // that row's flags to the value captured just above.
            MediaLibraryQuery predicate = new MediaLibraryQuery(1);
            predicate.addPredicate(new MediaPropertyPredicate(getObjectID(), MediaItemGroup.COLUMN_PRIMARY_KEY, 0));
            List<UpdateOperation> operations = new ArrayList<>(1);
            operations.add(new UpdateOperation(intFlags, PROPERTY_FLAGS, UpdateOperation.OperationType.SET));
            MediaLibrary.getInstance().updateEntitiesAsync(predicate, operations, new SaveListener() {
                @Override
                public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception error) {
                    endChanges();
                }
            });
        } catch (Exception e) {
            Logger.logError("RP-RealTimes","setAndSavePremiumFlag error "+e);

        }

    }

    @Override
    public String getPresentationTitle() {
        String title = getTitle();
        // An untitled group shows a date range string built from its own items.
        return title == null ? MediaItemGroup.dateRangeStringForMediaItemGroup(this) : title;
    }

    @Override
    public String getPresentationDescription() {

        String title = getTitle();
        // The date range is shown as the description only when a title exists and flag bit 0x40 is
        // clear, because in that case getPresentationTitle shows the title instead of the range.
        // In every other case the description is the empty string.
        boolean userHasSetTitle = (this.getFlags() & 0x40) == 0x40;

        return !userHasSetTitle && title != null ? MediaItemGroup.dateRangeStringForMediaItemGroup(this) : "";

    }

    /**
     * Writes to the theme only, so the value returned by getPresentationDescription is unaffected.
     */
    public void setPresentationDescription(String description) {
        Theme rt = getTheme();
        rt.setPresentationDescription(description);
    }

    /**
     * @return the release date of the rt group
     */
    @Override
    public Date getReleaseDate() {
        // A stored release date is returned unchanged; only the inherited fallback gets the shift
        // described below.
        Date date = getValueForDateProperty(PROPERTY_RELEASE_DATE);
        if (date == null) {
            date = super.getReleaseDate();
            if (date != null) {
                // The fallback date is shifted by 2000 ms for trips (FLAGS_GROUP_TRIP, as in isTrip) and
                // by 1000 ms otherwise. For example 10:00:00.000 becomes 10:00:02.000 for a trip.
                long offset = ((this.getFlags() & FLAGS_GROUP_TRIP) != 0) ? 2000 : 1000;
                date = new Date(date.getTime() + offset);
            }
        }
        return date;
    }

    /**
     * Curated groups use the stored insertion date, all others the release date.
     */
    @Override
    public Date getLibraryInsertionDate() {
        // For non-curated subtypes the insertion date therefore follows getReleaseDate, including
        // its 1000 or 2000 ms shift.
        return getGroupSubtype() == RT_CURATED_BASE_GROUP ?
                getValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE) : getReleaseDate();
    }

    /**
     * @return the last modification/add date of the media group
     */
    @Override
    public Date getLastModificationDate() {
        Date lastPlayedDate = getLastPlayedDate();
        Date insertionDate = getLibraryInsertionDate();
        // Returns the later of the insertion date and the last-played date. The insertion date
        // wins ties and is returned when there is no play date; with no insertion date, the play
        // date is returned. Example: inserted 10:00 and played 11:00 gives 11:00.
        return lastPlayedDate == null || (insertionDate != null && !insertionDate.before(lastPlayedDate)) ? insertionDate : lastPlayedDate;
    }

    @Override
    public Object getValueForProperty(MediaProperty property) {
        // Sends the three date properties through the overridden getters, so generic property
        // reads get the derived values, for example the shifted release date in place of a missing
        // insertion date.
        return PROPERTY_LIBRARY_INSERTION_DATE.equals(property) ? getLibraryInsertionDate() :
                PROPERTY_LAST_MODIFICATION_DATE.equals(property) ? getLastModificationDate() :
                        PROPERTY_LAST_GROUP_PLAYED_DATE.equals(property) ? getLastPlayedDate() :
                                super.getValueForProperty(property);
    }

    public Theme getTheme() {
        // Creates a default theme only when none is cached and none can be read from the stored
        // blob. Event and intrinsic groups get seed 2 and a target duration (the minimum for
        // previews, the default otherwise); all other groups get seed 1.
        if (getExistingTheme() == null) {
            // getExistingTheme must run first, since it may fill mTheme from the stored blob; this
            // default is built only when both the cache and the blob are empty.
            mTheme = new Theme();

            if (isEventRtGroup() || isIntrinsicRtGroup()) {
                long targetDuration = isPreview() ? Theme.getMinTargetDuration() : Theme.getDefaultTargetDuration();
                mTheme.setRandomSeed(2L);
                mTheme.setTargetDuration(targetDuration);

            } else {
                mTheme.setRandomSeed(1L);
            }
        }
        return mTheme;
    }

    @Override
    public void addMediaItem(MediaItem item) {
        super.addMediaItem(item);
        invalidateCacheSeed();
    }

    public MediaItem getMostRecentlySavedRealTimesVideo(int deviceFlags) {
        // Returns null unless the theme's items match the group's. Otherwise it gathers the keys
        // of every device matching deviceFlags, queries the saved videos for this group on them,
        // and returns the first result in query order.
        if (!getTheme().hasSameItemsAs(this)) {
            return null;
        }
        List<Device> devices = DeviceManager.getInstance().findAllWithFlags(deviceFlags);
        ArrayList<String> deviceKeys = new ArrayList<>(devices.size());
        for (Device device : devices) {
            deviceKeys.add(device.getKey());
        }
        MediaLibraryQuery savedRealTimesPredicate = MediaLibraryQuery.forSavedRealTimes(this, deviceKeys, null);
        List<MediaItem> savedItems = MediaLibrary.getInstance().queryEntities(savedRealTimesPredicate);
        if (savedItems.size() > 0) {
            return savedItems.get(0);
        }
        return null;
    }

    /**
     * Builds "key=value;" text from the dates, the item count, the theme settings, the selected
     * scene keys, the title and the description, then hashes it. Identical settings give an
     * identical signature, and any change, such as a new title or a different scene choice,
     * changes it and with it the saved gpid.
     */
    public String getSignature() {
        Theme theme = getTheme();
        List<MediaItem> mediaItems = getItems();
        theme.getSelectedMediaItems();

        // Dates use the shared ISO timestamp format from the cache, so the same instant always
        // yields the same text.
        SimpleDateFormat isoDateFormatter = DateFormatCache.getInstance().getIsoTimestampFormat();

        Date startDate = getStartDate();
        Date endDate = getEndDate();

        StringBuilder sb = new StringBuilder(512);
        if (startDate != null) {
            sb.append("startDate=");
            sb.append(isoDateFormatter.format(startDate));
            sb.append(';');
        }
        if (endDate != null) {
            sb.append("endDate=");
            sb.append(isoDateFormatter.format(endDate));
            sb.append(';');
        }
        sb.append("count=");
        sb.append(mediaItems.size());
        sb.append(';');
        sb.append("randSeed=");
        sb.append(theme.getRandomSeed());
        sb.append(';');
        sb.append("duration=");
        sb.append(theme.getTargetDuration());
        sb.append(';');
        sb.append("filter=");
        sb.append(theme.getFilterType());
        sb.append(';');
        sb.append("transition=");
        sb.append(theme.getRealTransitionType());
        sb.append(';');
        sb.append("music=");
        sb.append(theme.getAudioGpid());
        sb.append(';');
        int audioStartTime = theme.getAudioStartTime();
        // Audio start time, background color and background item are written only when they differ
        // from their defaults, so leaving them at the defaults adds nothing to the text.
        if (audioStartTime != 0) {
            sb.append("audioStartTime=");
            sb.append(audioStartTime);
            sb.append(';');
        }
        int prerollBackgroundColor = theme.getBackgroundColor();
        if (prerollBackgroundColor != Theme.defaultBackgroundColor) {
            sb.append("prerollBackgroundColor=");
            sb.append(prerollBackgroundColor);
            sb.append(';');
        }
        String prerollBackgroundItemGPID = theme.getBackgroundItemGPID();
        if (prerollBackgroundItemGPID != null) {
            sb.append("prerollBackgroundItemGPID=");
            sb.append(prerollBackgroundItemGPID);
            sb.append(';');
            long prerollBackgroundItemStartTime = theme.getBackgroundItemStartTime();
            sb.append("prerollBackgroundItemStartTime");
            sb.append(prerollBackgroundItemStartTime);
            sb.append(';');
        }
        sb.append("items=");
        // Only selected scenes contribute, each as its segment key followed by a comma in list
        // order; with no scene selections the text is "items=;".
        if (theme.hasSceneSelections()) {
            for (SceneSelection sceneSelection : theme.getSceneSelectionList()) {
                if (sceneSelection.isSelected()) {
                    sb.append(sceneSelection.getSegment().getKey());
                    sb.append(',');
                }
            }
        }
        sb.append(';');
        sb.append("title=");
        // StringBuilder writes a null title or description as the text "null".
        sb.append(getTitle());
        sb.append(';');
        sb.append("description=");
        sb.append(getDescription());
        sb.append(';');

        String result = "";
        try {
            // Hashes the string's bytes in the platform default charset. If hashing or encoding
            // throws, the method returns the empty string.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(sb.toString().getBytes());
            byte mdBytes[] = digest.digest();
            result = Base64.encodeToString(mdBytes, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public String getGPIDForSavedRealTimes() {
        Theme theme = getTheme();
        // Example shape: "<pid>?sig=<signature>&st=<select>&gt=<generation>&bt=<base>". The
        // "&rta=" parameter is added for featured and bundled tracks only.
        String gpid = String.format("%s?sig=%s&st=%s&gt=%s&bt=%s", getPersistentID(), getSignature(),
                            getSelectType().getShortName(),
                            getGenerationType().getShortName(),
                            getBaseType().getShortName());

        if (theme.getAudioAssetType() == Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK) {
            // Featured tracks carry only the file name of the audio gpid and bundled tracks the
            // whole gpid, both URL-encoded; other asset types add no rta parameter.
            gpid += "&rta=" + UrlEncoder.encode(PathUtils.getFileName(theme.getAudioGpid()));
        } else if (theme.getAudioAssetType() == Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK) {
            gpid += "&rta=" + UrlEncoder.encode(theme.getAudioGpid());
        }
        return gpid;
    }

    public String getGPIDForSavedRealTimes(Composition comp) {
        // With no composition the result equals the plain saved gpid.
        if (comp == null) {
            return getGPIDForSavedRealTimes();
        }
        String gpid = getGPIDForSavedRealTimes();
        EglVisualSurface.AutoScaling autoScaling = comp.getAutoScaling();
        // Scaling parameters are added only when scaling is not none. Example:
        // "...&az=<code>&pr=<transition midpoint>&pt=<overlap midpoint>".
        if (autoScaling != EglVisualSurface.AutoScaling.none) {
            gpid += "&" + AUTO_SCALING_TYPE_GPID_PARAM_NAME + "=" + autoScaling.getCode();
            long startTimeInMs = comp.getTransitionMidpoint();
            gpid += "&" + AUTO_SCALING_START_TIME_GPID_PARAM_NAME + "=" + startTimeInMs;
            long endTimeOffsetInMs = comp.getOverlapMidpoint();
            gpid += "&" + AUTO_SCALING_END_OFFSET_TIME_GPID_PARAM_NAME + "=" + endTimeOffsetInMs;
        }
        return gpid;
    }

    public RTEventTrackerWrapper.GenerationType getBaseType() {

        // For saved groups the original type name comes from the pid, so the base type reflects
        // the group the saved video was made from.
        return RTEventTrackerWrapper.GenerationType.fromOriginalGroupTypeName(getOriginalGroupTypeName());
    }

    public RTEventTrackerWrapper.GenerationType getGenerationType() {

        // The trip flag takes precedence over the subtype, so an event group with that flag
        // reports TRIP. Subtypes are then matched exactly, and combined bit values fall to OTHER.
        if ((getFlags() & FLAGS_GROUP_TRIP) != 0) {
            return RTEventTrackerWrapper.GenerationType.TRIP;
        }

        RTEventTrackerWrapper.GenerationType generationType;

        switch (getGroupSubtype()) {
            case RT_EVENT_BASE_GROUP:

                generationType  =  RTEventTrackerWrapper.GenerationType.EVENT;
                break;

            case RT_ADHOC_BASE_GROUP:

                generationType  =  RTEventTrackerWrapper.GenerationType.ADHOC;
                break;

            case RT_INTRINSIC_BASE_GROUP:

                generationType  =  RTEventTrackerWrapper.GenerationType.ALBUM;
                break;
            case RT_CURATED_BASE_GROUP:

                generationType  =  RTEventTrackerWrapper.GenerationType.CURATED;
                break;

            case RT_SAVED_BASE_GROUP:

                generationType  =  RTEventTrackerWrapper.GenerationType.SAVED;
                break;

            default:

                generationType  =  RTEventTrackerWrapper.GenerationType.OTHER;
                break;

        }


        return generationType;
    }

    public RTEventTrackerWrapper.SelectionType getSelectType() {

        // A seed of 0 or 1 means USER selection, except for curated groups, which report AUTO;
        // seeds above 1 always report AUTO. fromStoryProxy with scenes sets seed 0, giving USER.
        // mTheme is read directly, so getTheme or getExistingTheme must already have filled it.
        return mTheme.getRandomSeed() <= 1L ? isCuratedVideoStory() ? RTEventTrackerWrapper.SelectionType.AUTO : RTEventTrackerWrapper.SelectionType.USER : RTEventTrackerWrapper.SelectionType.AUTO;
    }

    @Override
    public void prepareForSave() {
        // Stamps the owner with the subscriber id, then stores the theme as a Java-serialized
        // blob. On a serialization error the blob is left as it was and the error is only logged.
        setOwnerID(AppConfig.getSubscriberId());
        Theme theme = getTheme();
        if (theme != null) {
            ObjectOutputStream objOutputStream = null;
            try {
                ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
                objOutputStream = new ObjectOutputStream(byteOutputStream);
                objOutputStream.writeObject(theme);
                setValueForBlobProperty(PROPERTY_THEME, byteOutputStream.toByteArray());
            } catch (Exception e){
                Logger.logDebug("RP-MediaLibrary", "can't write theme: " + getPersistentID() + ", error: " + e);
            } finally {
                try {
                    if (objOutputStream != null) {
                        // Closing happens in finally so the stream is released on both paths;
                        // close errors are ignored.
                        objOutputStream.close();
                    }
                } catch (Exception e) {}
            }
        } else {
            setValueForBlobProperty(PROPERTY_THEME, null);
        }
    }

    public void invalidateCacheSeed() {
        // Its only shown caller is addMediaItem.
        ++mCacheSeed;
    }

    /**
     * Goes through getTheme, so a default theme is created first if none exists.
     */
    public void setRandomSeed(long randomSeed) {
        Theme theme = getTheme();
        theme.setRandomSeed(randomSeed);
    }

    /**
     * Returns the cached theme if present; otherwise it deserializes the blob once and caches the
     * result. A missing or unreadable blob returns null without caching anything, so the next call
     * tries again.
     */
    private Theme getExistingTheme() {
        if (mTheme != null) {
            return mTheme;
        }
        byte[] themeData = getValueForBlobProperty(PROPERTY_THEME);
        if (themeData != null) {
            ObjectInputStream objInputStream = null;
            try {
                objInputStream = new ObjectInputStream(new ByteArrayInputStream(themeData));
                mTheme = (Theme)objInputStream.readObject();
            } catch (Exception e) {
                Logger.logDebug("RP-MediaLibrary", "can't read theme: " + getPersistentID() + ", error: " + e);
            } finally {
                try {
                    if (objInputStream != null) {
                        objInputStream.close();
                    }
                } catch (Exception e) {}
            }
        }
        return mTheme;
    }

    /**
     * Restores the group's item relationships from the GPIDs stored in the theme's scene selections
     * (or the old selection blob) by querying the library and adding items not yet in the group.
     *
     * @return true if items were added
     */
    public boolean recoverSavedGroupItemRelationships() {
        List<String> itemGpids = new ArrayList<String>();
        // Every scene contributes its item gpid, selected or not; only when there is no scene list
        // at all is the old blob used.
        List<SceneSelection> sceneSelectionList =  getExistingTheme() != null ? getExistingTheme().getSceneSelectionList() : null;

        if (sceneSelectionList != null) {
            for (SceneSelection sceneSelection : sceneSelectionList) {
                String itemGpid = sceneSelection.getSegment().getMediaItemGPID();
                itemGpids.add(itemGpid);
            }

        } else {
            // No scene selections: fall back to the old selection list property
            List<String> items = readGpidsFromOldContentSelectionList();
            itemGpids.addAll(items);
        }

        List<String> devicePids = new ArrayList<String>();
        // Both flag lookups must find a device, since getKey is called directly on each result.
        devicePids.add(DeviceManager.getInstance().findFirstWithFlags(8).getKey());
        devicePids.add(DeviceManager.getInstance().findFirstWithFlags(33795).getKey());
        //After getting the pids query the entities associated to them stuffed in a map indexed by pid
        MediaLibraryQuery queryPredicate = MediaLibraryQuery.forItemPersistentIds(itemGpids, devicePids, null);
        List<MediaItem> journalItems = MediaLibrary.getInstance().queryEntities(queryPredicate);

        // compare pid lists and execute add item if neccessary.
        Map<String, MediaItem> mediaItemMap = new HashMap<String, MediaItem>();

        // When one gpid appears on several devices, a later entry replaces an earlier one only if
        // it is on a cast device. Example: a local copy followed by a cast copy keeps the cast
        // copy, and the reverse order also keeps the cast copy.
        for (MediaItem item : journalItems) {
            if (!item.isOnCastDevice() && mediaItemMap.containsKey(item.getGlobalPersistentID())) {
                continue;
            }
            mediaItemMap.put(item.getGlobalPersistentID(), item);
        }

        List<MediaItem> existingMediaItems = getItems();

        if (existingMediaItems != null) {
            for (MediaItem mediaItem : existingMediaItems) {
                // Removing gpids already in the group leaves only the missing items, and each
                // addMediaItem below also bumps the cache seed.
                mediaItemMap.remove(mediaItem.getGlobalPersistentID());
            }
        }

        boolean saveNeeded = false;
        for (MediaItem mediaItem : mediaItemMap.values()) {
            addMediaItem(mediaItem);
            saveNeeded = true;
        }

        // Only the in-memory group changes; the caller decides whether to save when this returns
        // true.
        return saveNeeded;
    }

    /**
     * Reads the old layout: an int that is skipped, an item count, then a UTF gpid and a boolean
     * per item. Any read error, including a missing blob, ends reading and returns the gpids
     * gathered so far.
     */
    private List<String> readGpidsFromOldContentSelectionList() {
        List<String> itemGpids = new ArrayList<String>();
        ObjectInputStream objInputStream = null;
        try {
            byte[] data = getValueForBlobProperty(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO);
            objInputStream = new ObjectInputStream(new ByteArrayInputStream(data));
            objInputStream.readInt();
            int ctItems = objInputStream.readInt();
            for (int i = 0; i < ctItems; i++) {
                itemGpids.add(objInputStream.readUTF());
                objInputStream.readBoolean();   // isSelected property
            }
        } catch (Exception e) {
        } finally {
            try {
                if (objInputStream != null) {
                    objInputStream.close();
                }
            } catch (Exception e) {}
        }
        return itemGpids;
    }

    public void clearOldContentSelectionBlob() {
        setValueForBlobProperty(RealTimesGroup.PROPERTY_SELECTED_ITEM_INFO, null);
    }

    protected void saveGroupToMediaLibrary() {
        // The theme is serialized first so the saved row holds it. beginChanges is balanced by
        // endChanges in the callback, whether or not the save reports an error.
        prepareForSave();
        beginChanges();
        final RealTimesGroup group = this;
        MediaLibrary.getInstance().saveEntityAsync(this, new SaveListener() {
            @Override
            public void mediaLibraryDidSave(MediaLibrary flashbackLibrary, Exception error) {
                group.endChanges();
            }
        });
    }

    @Override
    public RealTimesGroup getIntrinsicRealTimesGroup() {
        // A real-times group serves as its own intrinsic group.
        return this;
    }

    @Override
    public final boolean isVideoStory() {
        return true;
    }
    @Override
    public final boolean isPlayable() {
        return true;
    }

    public interface ProgressHandler {
        /**
         * Receives the stage and progress values forwarded from the theme during
         * resolvePlayableComposition.
         */
        void realTimesGroupDidUpdateProgress(RealTimesGroup group, int stage, float progress);
    }

    public interface CompletionHandler {
        /**
         * Receives either a composition or an exception; when there is no theme it gets a null
         * composition and an IllegalStateException.
         */
        void realTimesGroupDidResolvePlayableComposition(RealTimesGroup group, Composition composition, Throwable e);
    }

    /**
     * The function will automatically set the generated pid for the  RTGroup
     */
    public void autoGeneratePID()
    {
        // Passes no arguments, so a curated group gets an empty album key and a saved group an
        // empty device key; saved groups use autoGeneratePidForSaved instead.
        setPersistentID(generateGroupPid());
    }

    public void autoGeneratePidForSaved(String deviceKey)
    {
        setPersistentID(generateGroupPid(deviceKey));
    }

    public boolean isPlayableInOfflineMode() {
        Theme theme = getTheme();
        // Offline playability is decided by the theme's validity for the current items.
        return theme.isValidFor(getItems());
    }

    public boolean isAdHocRtGroup() {
        // Ad hoc and auto-all-items groups share the ad hoc bit and differ only by theme seed:
        // seed 2 means auto-all-items, any other seed means plain ad hoc. This matches
        // fromStoryProxy, which gives AUTO_ALL_ITEMS seed 2.
        return !(getTheme() != null && getTheme().getRandomSeed() == 2L) && (getGroupSubtype() & RT_ADHOC_BASE_GROUP) != 0;
    }

    public boolean isAutoAllItemsRtGroup() {
        return !!(getTheme() != null && getTheme().getRandomSeed() == 2L) && (getGroupSubtype() & RT_ADHOC_BASE_GROUP) != 0;
    }

    public boolean isIntrinsicRtGroup() {
        return (getGroupSubtype() & RT_INTRINSIC_BASE_GROUP) != 0;
    }

    /**
     * Builds a dummy composition and waits up to five seconds for it to take the suggested duration.
     */
    public void computeSuggestedDuration(Activity activity)
    {
        // Uses a separate Theme with seed 2, no target duration and dummy output, so the group's
        // own theme is untouched. The calling thread waits on the latch for at most five seconds;
        // on timeout or interruption it returns with mSuggestedDuration unchanged, and a late
        // callback can still set it afterwards.
        Theme theme = new Theme();
        theme.setRandomSeed(2L);
        theme.setTargetDuration(-1);
        theme.setGenerateDummyComposition(true);
        final CountDownLatch latch = new CountDownLatch(1);
        theme.prepareInBackground(this, null, new Theme.ThemeCompletionListener() {
            @Override
            public void onComplete(Theme rt, Composition composition, Throwable exception) {
                if (composition != null) {
                    List<TrackSection> ts = composition.getCompositionTrack().getSections();
                    if (ts.size() > 0) {
                        // The suggested duration is the end time of the last track section; an
                        // empty track leaves the value as it was.
                        TrackSection section = ts.get(ts.size() - 1);
                        mSuggestedDuration = section.getEnd();
                    }
                }
                latch.countDown();
            }
        }, activity);
        try {
            latch.await(5L, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }

    }

    public boolean hasNonFreeOptionsSet() {
        Theme theme = getTheme();

        // Featured tracks outside this set count as non-free, but only when the config marks
        // featured tracks as a premium option.
        Set<String> freeAudioTracks = new HashSet<String>();
        freeAudioTracks.add("rta://RTACloud/7");
        freeAudioTracks.add("rta://RTACloud/5");
        freeAudioTracks.add("rta://RTACloud/2");
        freeAudioTracks.add("rta://RTACloud/3");
        freeAudioTracks.add("rta://RTACloud/1");
        freeAudioTracks.add("rta://RTACloud/4");
        freeAudioTracks.add("rta://RTACloud/10");
        freeAudioTracks.add("rta://RTACloud/6");
        freeAudioTracks.add("rta://RTACloud/8");
        freeAudioTracks.add("rta://RTACloud/9");

        boolean isFreeAudioTrack = freeAudioTracks.contains(theme.getAudioGpid());

        // True when any premium option is in use: a premium-unlocked transition or filter, no
        // watermark while watermark removal is premium, or a non-free featured track.
        return  theme.getRealTransitionType().isPremiumUnlocked() ||
                theme.getFilterType().isPremiumUnlocked() ||
                        (!theme.getHasWatermark() && ConfigManager.getConfig().isWatermarkRemovalPremium()) ||
                                (theme.getAudioAssetType() == Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK &&
                                        !isFreeAudioTrack &&
                                        ConfigManager.getConfig().isFeaturedTracksPremiumOptions());
    }

    public long getSuggestedDuration()
    {
        return  mSuggestedDuration;
    }

    /**
     * Clears the narration from the theme and re-serializes the theme into the blob without saving
     * the group; the file itself is deleted only for non-saved stories. All exceptions are
     * swallowed.
     */
    public void deleteAssociatedVoiceNarrationFile() {
        try {
            Theme theme = getTheme();
            String voiceNarrGpid = theme.getVoiceNarrationGpid();
            if (voiceNarrGpid != null) {
                theme.clearVoiceNarration();
                prepareForSave();
                // Saved stories keep the narration file
                if (!isSavedStory()) {
                    RealTimesMediaItems.deleteNarration(voiceNarrGpid);
                }
            }
        } catch (Exception e) {}
    }

    @Override
    public String getTitle() {
        // with this flag set the title comes from the theme
        if ((getFlags() & 0x200) != 0) {
            String title = getTheme().getPresentationTitle();
            // An empty or null theme title falls back to the stored group title.
            if (IMPUtil.isNotEmpty(title)) {
                return title;
            }
        }
        return super.getTitle();
    }

    @Override
    public void setTitle(String title) {
        // When flag bit 0x200 is set the title goes only to the theme, and the stored title stays
        // unchanged.
        if ((getFlags() & 0x200) != 0) {
           getTheme().setPresentationTitle(title);
        } else {
            super.setTitle(title);
        }
    }

    private String getOriginalGroupTypeNameFromPid() {
        String pid = getPersistentID();
        if (pid != null && pid.length() > PREFIX_SAVED_RT_PID.length()) {
            int startIdx = PREFIX_SAVED_RT_PID.length();
            pid = pid.substring(startIdx);
            if (pid.indexOf("/") > 0) {
                return pid.substring(0, pid.indexOf("/"));
            }
            return "other";
        }
        return "";
    }

    public String getOriginalGroupTypeName() {
        RTEventTrackerWrapper.GenerationType generationType = getGenerationType();
        // Saved groups read the type name from their pid; all others use the generation type's own
        // name.
        return (generationType == RTEventTrackerWrapper.GenerationType.SAVED) ? getOriginalGroupTypeNameFromPid() : generationType.getOriginalGroupTypeName();
    }

    public static RealTimesGroup fromStoryProxy(StoryProxy proxy) {
        // Starts from a generic, activated group and replaces its theme with one built from the
        // proxy's theme.
        RealTimesGroup rtGroup = new RealTimesGroup();
        rtGroup.mTheme = Theme.createFromProxy(proxy.getTheme());
        Date insertionDate = new Date();


        StoryType type = StoryType.HOME_EVENT;
        try {
            // An out-of-range ordinal keeps HOME_EVENT and logs a warning.
            type = StoryType.values()[proxy.getStoryType()];
        } catch (Exception e) {
            Logger.logWarning("RP-Application", "Unable to determine storyType from proxy");
        }

        if (type == StoryType.TRIP_EVENT) {
            // setFlags replaces every flag with just the trip or the flashback bit.
            rtGroup.setFlags(FLAGS_GROUP_TRIP);
        } else if (type == StoryType.FLASHBACK) {
            rtGroup.setFlags(FLAGS_GROUP_FLASHBACK);
        }

        // The pid is generated before items are added and while the subtype is still generic, so
        // it always comes from the generic branch. The global persistent id is set to the same
        // value.
        rtGroup.autoGeneratePID();
        rtGroup.setLibraryInsertionDate(insertionDate);
        rtGroup.setGlobalPersistentID(rtGroup.getPersistentID());
        Device lib = DeviceManager.getInstance().findFirstWithFlags(1);
        rtGroup.setDeviceID(lib.getKey());
        List<String> mediaItemGPIDs = new ArrayList<String>();
        mediaItemGPIDs.add(rtGroup.getPersistentID());

        for (MediaItemProxy mip:proxy.getMediaItems()) {
            // Media items the proxy cannot convert come back null and are skipped.
            MediaItem item = MediaItem.fromProxy(mip);
            if  (item != null) {
                rtGroup.addMediaItem(item);
            }
        }

        List<SceneSelection> sceneSelections = new ArrayList<SceneSelection>();
        boolean missingAllScenes = false;
        List<SceneProxy> sceneProxies = proxy.getScenes();
        // A missing or empty scene list sends the group to the seed-only fallback below.
        if (sceneProxies == null || sceneProxies.size() == 0) {
            missingAllScenes = true;
        }

        if (!missingAllScenes) {
            for (SceneProxy sceneProxy : sceneProxies) {
                MediaItem item = MediaItem.fromProxy(sceneProxy.getMediaItem());
                // A single unconvertible scene item discards all scenes and triggers the fallback.
                if (item == null) {
                    //Unable to generate a video story from the proxy.
                    missingAllScenes = true;
                    break;
                }
                SceneSelection sceneSelection = null;
                // Media type 65536 becomes a photo segment; any other type becomes a video segment
                // from the scene's start time, with the proxy duration passed for both duration
                // arguments.
                if (item.getMediaType() == 65536) {
                    PhotoSegment newSegment = new PhotoSegment(item);
                    sceneSelection = new SceneSelection(newSegment, sceneProxy.isSelected());
                } else {
                    VideoSegment newSegment = new VideoSegment(item, sceneProxy.getStartTime(), sceneProxy.getDuration(), sceneProxy.getDuration());
                    sceneSelection = new SceneSelection(newSegment, sceneProxy.isSelected());
                }
                sceneSelections.add(sceneSelection);
            }

            if (!missingAllScenes) {
                if (type == StoryType.AD_HOC) {
                    rtGroup.setGroupSubtype(RT_ADHOC_BASE_GROUP);
                }
                else {
                    rtGroup.setGroupSubtype(RT_EVENT_BASE_GROUP);
                }

                // With scenes, the seed is 0, so getSelectType reports USER and isAdHocRtGroup is
                // true for AD_HOC; every non-ad-hoc type gets the event subtype.
                rtGroup.getTheme().setRandomSeed(0L);
                rtGroup.getTheme().setSceneSelectionList(sceneSelections);
            }
        }

        // Without usable scenes: AD_HOC gets seed 1 and AUTO_ALL_ITEMS seed 2, both with the ad
        // hoc subtype, and every other type gets the event subtype with seed 2. toStoryProxy
        // reverses this through isAdHocRtGroup and isAutoAllItemsRtGroup.
        if (missingAllScenes) {
            if (type == StoryType.AD_HOC) {
                rtGroup.setGroupSubtype(RT_ADHOC_BASE_GROUP);
                rtGroup.getTheme().setRandomSeed(1L);
            } else if (type == StoryType.AUTO_ALL_ITEMS) {
                rtGroup.setGroupSubtype(RT_ADHOC_BASE_GROUP);
                rtGroup.getTheme().setRandomSeed(2L);
            } else {
                rtGroup.setGroupSubtype(RT_EVENT_BASE_GROUP);
                rtGroup.getTheme().setRandomSeed(2L);
            }
        }


        rtGroup.setLastModificationDate(rtGroup.getEndDate());
        // Writes back what getReleaseDate returns, so when no release date is stored, the shifted
        // fallback is stored as a real property.
        rtGroup.setReleaseDate(rtGroup.getReleaseDate());

        String title = proxy.getTitle();

        // Title order: the proxy's title, then a location range, then a date range built from the
        // group's items.
        if (title == null) {
            title = MediaItemGroup.locationRangeStringForMediaItemGroup(rtGroup);
            if (title == null) {
                title = MediaItemGroup.dateRangeStringForMediaItemGroup(rtGroup);
            }
        }
        rtGroup.setTitle(title);

        return rtGroup;
    }

    /**
     * Creates a StoryProxy representation of this group.
     *
     * @param _pid : (Optional) Persistent identifier to use instead of the auto-generated one.
     * @return A StoryProxy object.
     */
    @Override
    public StoryProxy toStoryProxy(String _pid) {
        // Exports every item and every scene selection, selected or not, with the segment's source
        // start time, duration and selected flag.
        List<MediaItemProxy> mediaItems = new ArrayList<MediaItemProxy>();
        List<SceneProxy> scenes = new ArrayList<SceneProxy>();

        for (MediaItem item : getItems()) {
            mediaItems.add(item.toProxy());
        }

        List<SceneSelection> sceneList = getTheme().getSceneSelectionList();

        if (sceneList != null && sceneList.size() > 0) {
            for (SceneSelection sceneSelection : getTheme().getSceneSelectionList()) {
                scenes.add(new SceneProxy(  sceneSelection.getSegment().getMediaItem().toProxy(),
                        sceneSelection.getSegment().getSourceStartTime(),
                        sceneSelection.getSegment().getDuration(),
                        sceneSelection.isSelected())
                );
            }
        }

        // Precedence is ad hoc, then auto-all-items, then trip, then flashback, otherwise
        // HOME_EVENT; the ordinal is sent as an int, which fromStoryProxy uses as an index into
        // StoryType.values().
        StoryType type = StoryType.HOME_EVENT;
        if (isAdHocRtGroup()) {
            type = StoryType.AD_HOC;
        } else if (isAutoAllItemsRtGroup()) {
            type = StoryType.AUTO_ALL_ITEMS;
        } else if (isTrip()) {
            type = StoryType.TRIP_EVENT;
        } else if (isFlashback()) {
            type = StoryType.FLASHBACK;
        }

        // A null argument falls back to the group's own persistent id.
        String pid = (_pid == null) ? getPersistentID() : _pid;
        return new StoryProxy(pid, getTheme().toProxy(), getTitle(), false, type.ordinal(), scenes, mediaItems);

    }
}
