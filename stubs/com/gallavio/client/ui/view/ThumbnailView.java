// Host stand-in: the host's thumbnail view type; a BindToken stays valid while the view still
// shows the item it was bound to.
package com.gallavio.client.ui.view;

public interface ThumbnailView {

    class BindToken {
        private volatile boolean valid = true;

        public boolean isValid() {
            return valid;
        }

        /** Called when the view is bound to another item. */
        public void invalidate() {
            valid = false;
        }
    }
}
