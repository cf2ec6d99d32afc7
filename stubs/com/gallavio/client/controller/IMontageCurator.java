// Host stand-in: the host's interface of the curator that the glue's MontageCurator implements,
// with the helpers that read an item's stored curation info (its CURATION_INFO client property).
package com.gallavio.client.controller;

import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.functional.Optional;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

public interface IMontageCurator {

    Optional<String> curate(Tuple tuple);

    final class Utils {

        private Utils() {
        }

        public static Optional<String> getItemCurationInfo(Tuple item) {
            return getItemCurationInfo(MediaMetadataUtils.getClientProperty(item, ClientProperty.CURATION_INFO));
        }

        /** An empty or null text means no curation info. */
        public static Optional<String> getItemCurationInfo(String curationInfo) {
            return StringUtil.isNotNullNorEmpty(curationInfo) ? Optional.of(curationInfo) : Optional.empty();
        }
    }
}
