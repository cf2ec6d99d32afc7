// Host stand-in: the host's labels and which items they hold, read from the server folder's
// labels.json: {"labels":[{"id":1,"guid":"..","name":"..","origin":"OWN"|"SHARED",
// "collaborative":false,"items":["<item guid>",..]},..]}.
package com.gallavio.client.source;

import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class Labels {

    public enum Origin {
        OWN, SHARED
    }

    private final File remoteFolder;

    public Labels(File remoteFolder) {
        this.remoteFolder = remoteFolder;
    }

    public List<Label> getLabels() {
        List<Label> labels = new ArrayList<>();
        JSONArray array = read();
        for (int i = 0; i < array.length(); i++) {
            JSONObject l = array.optJSONObject(i);
            labels.add(new Label(l.optLong("id", 0L), l.optString("guid"), l.optString("name"),
                    l.optString("origin", Origin.OWN.toString()), l.optBoolean("collaborative")));
        }
        return labels;
    }

    public LabelsMembership getLabelsMemberShip() {
        return new LabelsMembership();
    }

    public class LabelsMembership {
        /** The guids of the label's items; empty for an unknown label. */
        public List<String> getItemsGuidsAssociatedToLabelId(Long labelId) {
            List<String> guids = new ArrayList<>();
            JSONArray array = read();
            for (int i = 0; i < array.length(); i++) {
                JSONObject l = array.optJSONObject(i);
                JSONArray items = l.optJSONArray("items");
                if (labelId.equals(l.optLong("id", -1L)) && items != null) {
                    for (int j = 0; j < items.length(); j++) {
                        guids.add(String.valueOf(items.opt(j)));
                    }
                }
            }
            return guids;
        }
    }

    private JSONArray read() {
        File file = new File(remoteFolder, "labels.json");
        try {
            if (file.exists()) {
                JSONArray labels = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                        .optJSONArray("labels");
                if (labels != null) {
                    return labels;
                }
            }
        } catch (IOException | JSONException e) {
            Log.error("Labels", () -> "Cannot read " + file, e);
        }
        return new JSONArray();
    }
}
