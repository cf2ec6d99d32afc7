// Host stand-in: the host's interface of the montage player that the glue's MontagePlayer implements.
package com.gallavio.client.controller;

import android.content.Intent;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;

import java.util.List;

public interface IMontagePlayer {

    void play(Label label);

    boolean playAdHoc(List<Long> itemIds, RefreshablePlugin plugin);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
