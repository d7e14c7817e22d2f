/*
 * Fetches the text at a URL on the calling thread and can keep a copy in the cache folder. Set the
 * file name before calling downloadTextData.
 */
package com.elvotra;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

public class BT_downloader {

    private final String downloadURL;
    /**
     * Empty means no cached copy is written.
     */
    private String saveAsFileName = "";

    public BT_downloader(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public void setSaveAsFileName(String saveAsFileName) {
        this.saveAsFileName = saveAsFileName;
    }

    // the text at the URL, also saved into the cache as saveAsFileName; "" on failure
    public String downloadTextData() {
        try {
            String text = BT_fileManager.readText(new URL(downloadURL).openStream());
            if (saveAsFileName.length() > 0) {
                // Overwrites any earlier cached file with that name.
                try (FileOutputStream out = new FileOutputStream(BT_fileManager.getCachedFile(saveAsFileName))) {
                    out.write(text.getBytes("UTF-8"));
                }
            }
            return text;
        } catch (IOException e) {
            BT_debugger.showIt("BT_downloader:downloadTextData EXCEPTION " + e.toString() + " URL: " + downloadURL);
            return "";
        }
    }
}
