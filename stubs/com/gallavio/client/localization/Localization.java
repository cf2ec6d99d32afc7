// Host stand-in: the host's localized texts (English), for the keys the glue uses. An unknown key
// gives the key itself.
package com.gallavio.client.localization;

import java.util.HashMap;
import java.util.Map;

public class Localization {

    private static final Map<String, String> TEXTS = new HashMap<>();

    static {
        TEXTS.put("get_content_preparing_message", "Preparing your movie…");
        TEXTS.put("get_content_preparing_failed_message", "There is nothing to make a movie from");
        TEXTS.put("ad_hoc_movie_title_default", "My movie");
        TEXTS.put("ad_hoc_movie_too_many_items_selected_toast", "Select at most ${NUMBER} items for a movie");
        TEXTS.put("ad_hoc_movie_too_few_items_selected_toast", "Select at least ${NUMBER} items for a movie");
        TEXTS.put("common_the_items_you_selected_are_still_uploading_try_again_later",
                "The items you selected are still uploading. Try again later");
        TEXTS.put("movie_saved_snackbar_message", "Movie saved");
        TEXTS.put("movie_saved_snackbar_view_action", "View");
    }

    public String getLanguage(String key) {
        String text = TEXTS.get(key);
        return text != null ? text : key;
    }

    /** The text with ${NUMBER} replaced by the number. */
    public String getLanguageWithNumber(String key, int number) {
        return getLanguage(key).replace("${NUMBER}", String.valueOf(number));
    }
}
