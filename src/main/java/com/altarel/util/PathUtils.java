package com.altarel.util;

import java.io.File;

/**
 * Contains utility methods for pathname handling.
 */
public final class PathUtils {
    /**
     * Joins two components of a path into one, adding a file separator
     * between the two if appropriate. If both child and parent are
     * empty strings, the results will be a string that will resolve to
     * the current directory.
     *
     * @param parent The first component. E.g. "/foo"
     * @param child The second component. E.g. "bar"
     * @return The combined path, E.g. "/foo/bar"
     */
    public static String join(final String parent, final String child) {
        final int parentLength = parent.length();
        final int childLength = child.length();
        final StringBuilder result = new StringBuilder(parentLength + 1 + childLength) // Generous at worst.
                .append(parent);
        // The separator is added only when both parts are non-empty and neither has a slash at the
        // join. For example, join("/foo/", "bar") gives "/foo/bar" and join("", "bar") gives
        // "bar".
        if (parentLength > 0 && parent.charAt(parentLength - 1) != '/' && childLength > 0 && child.charAt(0) != '/') {
            result.append('/');
        }
        result.append(child);
        return result.toString();
    }

    /**
     * Returns a file name from a file's path.
     *
     * @param path A file path.
     * @return The file's name (without its parent path).
     */
    public static String getFileName(final String path) {
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex >= 0) {
            return path.substring(slashIndex + 1);
        }
        else {
            // A path with no slash is the name itself. For example, "a.jpg" gives "a.jpg".
            return path;
        }
    }

    /**
     * Returns the path of the parent of the specified path.
     *
     * @param path A path.
     * @return The parent's path, or the specified path itself if it
     *         contains no slash.
     */
    public static String getParentPath(final String path) {
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex >= 0) {
            // For example, "/foo" gives "", because the parent of a top-level entry is an empty
            // string.
            return path.substring(0, slashIndex);
        }
        else {
            return path;
        }
    }

    /**
     * Sets the extension on a path.
     *
     * @param path A path string.
     * @param extension A path suffix.
     * @return A new path string formed by replacing the original path's
     *         suffix (if any) with the specified one (if non-empty).
     */
    public static String withExtension(final String path, final String extension) {
        int dotIndex = path.lastIndexOf('.');
        // The dot must be past index 0 and inside the last component, so ".profile" has no
        // extension. A replacement extension is lowercased, but one appended to a path without an
        // extension keeps its case. For example, ("/a/b.MOV", "JPG") gives "/a/b.jpg" and ("/a/b",
        // "JPG") gives "/a/b.JPG".
        if (dotIndex > 0 && dotIndex > path.lastIndexOf('/')) {
            String s = path.substring(0, dotIndex);
            if (extension != null && extension.length() > 0) {
                s += ".";
                s += extension.toLowerCase();
            }
            return s;
        }
        else if (extension != null && extension.length() > 0) {
            return path + "." + extension;
        }
        else {
            return path;
        }
    }

    /**
     * Returns the path's base name: the last component, less the extension.
     * E.g. "/foo/bar.mov" yields "bar".
     *
     * @param path A path string.
     * @return The path's base name.
     */
    public static String getBaseName(final String path) {
        // /xyz/abc.jpeg
        // ^   ^
        int slashPos = path.lastIndexOf('/');
        int dotPos = path.lastIndexOf('.');
        if (dotPos == -1) {
            dotPos = path.length();
        }
        // A dot at index 0 still counts here, so ".profile" gives "". A dot in a parent directory,
        // as in "/a.b/c", is ignored and gives "c".
        if (dotPos > slashPos) {
            return path.substring(slashPos + 1, dotPos);
        }
        else {
            return path.substring(slashPos + 1);
        }
    }

    /**
     * Returns the path's extension, excluding the leading '.'(dot).
     *
     * @param path A path string.
     * @return The path's extension, if any.
     */
    public static String getExtension(final String path) {
        int dotPos = path.lastIndexOf('.');
        if (dotPos > 0 && dotPos > path.lastIndexOf('/')) {
            // The result is lowercased. For example, "x.JPG" gives "jpg".
            return path.substring(dotPos + 1).toLowerCase();
        }
        else {
            return "";
        }
    }
    
    /**
     * Returns whether the specified file system object resides under another
     * file system object.
     * 
     * @param file The file system object to look for, a path string.
     * @param dir The directory to look under, a Java File object.
     * @return True if the file system object resides under the designated
     *         directory, false otherwise.
     */
    public static boolean isUnder(final String file, final File dir) {
        if (dir == null || file == null) return false;      
        // getAbsolutePath does not resolve ".." or symbolic links, so the comparison is textual.
        return isChildPath(file, dir.getAbsolutePath());
    }
    
    /**
     * Returns whether the specified file system path is a 
     * child path of the other path.
     * 
     * @param targetPath The path being checked for 
     * 	its "children relation" with the other path,
     * 	a path string.
     * @param parentPath The parent path to look under,
     * 	a path string.
     * @return True if the target path resides under the parent path,
     * 	false otherwise.
     */
    public static boolean isChildPath(final String targetPath, final String parentPath) {
    	// A '/' must follow the prefix. For example, "/data/apps" is not under "/data/app", and
    	// equal paths give false. parentPath is expected without a trailing slash.
    	if (targetPath != null && targetPath.startsWith(parentPath)) {
    		int parentPathLength = parentPath.length();
    		return (targetPath.length() > parentPathLength
    				&& targetPath.charAt(parentPathLength) == '/');
    	}
    	return false;
    }
}
