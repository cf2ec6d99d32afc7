/*
 * Names the boolean options as string constants, so that setOption in a configuration's
 * loadDefaults and getOption in AppConfig's getters refer to the same map entry. Each constant's
 * value is the key stored in AppConfig's options map, and any key a configuration does not set
 * reads as false. The class has only a private constructor and holds no state.
 */
package com.altarel.IMP.configuration;

/**
 * Keys of the boolean options a configuration sets in loadDefaults and AppConfig reads.
 */
public final class ConfigurationOptions {
    /**
     * Private so that the class serves only as a holder of constants and is never instantiated.
     */
    private ConfigurationOptions() {
    }

    /**
     * Every value must stay distinct from all the others; two constants with the same string would
     * share one map entry, and setting one would change the other.
     */
    public static final String ALLOW_REALTIMES_SAVE_MENU = "allow_realtimes_save_menu";
    public static final String ALLOW_SAVE_REALTIMES_AS_VIDEO = "allow_save_realtimes_as_video";
    /**
     * Read by both isSaveEnabled and isExportAllowed, so this single key switches saving and
     * exporting together.
     */
    public static final String ALLOW_STORY_SAVE = "allow_story_save";
    public static final String ALLOW_UPLOAD_TO_CLOUD = "allow_upload_to_cloud";
    public static final String ARE_ALL_ACCOUNTS_NON_FREE = "are_all_accounts_non_free";
    public static final String ARE_FEATURED_TRACKS_PREMIUM_OPTIONS = "are_featured_tracks_premium_options";
    public static final String ARE_FILTERS_PREMIUM = "are_filters_premium";
    public static final String ARE_TRANSITIONS_PREMIUM_OPTIONS = "are_transitions_premium_options";
    public static final String CAN_SAVE_STORY_TO_LOCAL_DB = "can_save_story_to_local_db";
    public static final String CAN_SHOW_SHARE_VIEW_MESSAGE_FRAME = "can_show_share_view_message_frame";
    public static final String CAN_UNLINK_KDDI_ACCOUNT = "can_unlink_kddi_account";
    public static final String CREATING_ALBUMS_BY_SDK_SPEC = "creating_albums_by_sdk_spec";
    public static final String DISMISS_PLAYER_ON_CREATED_ALBUM = "dismiss_player_on_created_album";
    public static final String DOES_SHARING_REDUCE_CLOUD_STORAGE = "does_sharing_reduce_cloud_storage";
    public static final String ENFORCE_ACCOUNT_TYPE_CHECKING = "enforce_account_type_checking";
    public static final String IS_REAL_STORAGE_ALLOWED = "is_real_storage_allowed";
    /**
     * Read by isWatermarkEnabled and written by setWatermarkEnabled, so it can be changed after
     * loadDefaults has run.
     */
    public static final String IS_WATERMARK_ENABLED = "is_watermark_enabled";
    public static final String IS_WATERMARK_REMOVAL_PREMIUM_OPTION = "is_watermark_removal_premium_option";
    public static final String KEEP_TRACK_OF_CASTED_RT_GROUP = "keep_track_of_casted_rt_group";
    public static final String KEEP_TRACK_OF_INITIALLY_RESOLVED_RT_GROUP = "keep_track_of_initially_resolved_rt_group";
    public static final String OVERRIDE_UNKNOWN_TO_FREE_USER_ACCOUNT_TYPE = "override_unknown_to_free_user_account_type";
    /**
     * Read by isPhotoSaveEnabled.
     */
    public static final String SAVE_COLLAGE_EXPORT_TO_PHOTO = "save_collage_export_to_photo";
    /**
     * Read by saveRealTimesExportsToVideo; GallavioConfiguration sets it to true in its
     * loadDefaults.
     */
    public static final String SAVE_REALTIMES_EXPORTS_TO_VIDEO = "save_realtimes_exports_to_video";
    /**
     * Read by isConfigEditingEnabled, allowsTimeEditing and isReorderingEnabled, so one setting
     * controls all three.
     */
    public static final String SCENE_EDITING_ENABLED = "scene_editing_enabled";
    public static final String SEND_RESULT_ON_PLAYER_DISMISS = "send_result_on_player_dismiss";
    public static final String SHOULD_DISPLAY_ALBUM_CREATED_TOAST = "should_display_album_created_toast";
    public static final String SHOULD_ENFORCE_PLAYBACK_DURATION_UPON_RESOLVING_RTG = "should_enforce_playback_duration_upon_resolving_rtg";
    public static final String SHOULD_OFFER_AUTOBACKUP = "should_offer_autobackup";
    public static final String SHOULD_QUIT_APP_FROM_VIDEO_PRESENTER = "should_quit_app_from_video_presenter";
    public static final String SHOULD_RETURN_RESULT_TO_CALLER_INTENT_ON_NEW_INTENT = "should_return_result_to_caller_intent_on_new_intent";
    public static final String SHOULD_SHOW_CONTEXT_IN_PLAYER_BEFORE_FIRST_RUN = "should_show_context_in_player_before_first_run";
    public static final String SHOULD_SHOW_PROFILE_COMPLETION = "should_show_profile_completion";
    public static final String SHOULD_TERMINATE_ON_SDK_INVOCATION_ERROR = "should_terminate_on_sdk_invocation_error";
    public static final String SHOW_SAVE_DIALOG_ON_BACK_KEY_PRESS = "show_save_dialog_on_back_key_press";
    public static final String SHOW_UPDATE_PROMPT_ON_PREMIUM_TRIGGER = "show_update_prompt_on_premium_trigger";
    public static final String STORE_EDITED_CONTENT_IN_MEDIA_LIBRARY = "store_edited_content_in_media_library";
    public static final String USER_CAN_CANCEL_PROFILE_COMPLETION = "user_can_cancel_profile_completion";
    /**
     * Read with inversion by isSharingEnabled, so leaving it unset keeps sharing on, and setting
     * it to true turns off every share getter that follows isSharingEnabled.
     */
    public static final String USER_HAS_TO_ENABLE_SHARING = "user_has_to_enable_sharing";
    /**
     * Read with inversion by useEventNarrationNames, so when this key is unset, event names are
     * used.
     */
    public static final String USE_EXTERNAL_NARRATION_FILE_NAMING = "use_external_narration_file_naming";
    public static final String VERY_PRIVATE_SHARING = "very_private_sharing";
}
