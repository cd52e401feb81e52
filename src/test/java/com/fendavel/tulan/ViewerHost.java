/*
 * The start: plays the viewer for one file. `mvn -q test -Dtest=ViewerHost -Dfile=PATH
 * [-Dmime=TYPE]` starts MainActivity with a VIEW intent for the file, waits for "filesAvailable",
 * asks for the file on the open channel and prints the copy's path and size or the error; for a PDF
 * it opens the copy on the PDF channel and prints its id, page count and each page's PNG size.
 */
package com.fendavel.tulan;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerHost {
    @Test
    public void run() throws Exception {
        File file = new File(System.getProperty("file", "")).getAbsoluteFile();
        Viewer viewer = new Viewer(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), System.getProperty("mime")));
        System.out.println("viewer heard: " + viewer.heard);
        Viewer.Reply copy = viewer.call(Viewer.OPEN, "open", null);
        if (copy.error != null || copy.result == null) {
            System.out.println("open failed: " + (copy.error != null ? copy.error : "nothing queued"));
            return;
        }
        File copied = new File((String) copy.result);
        System.out.println("copy: " + copied + " (" + copied.length() + " bytes)");
        if (!copied.getName().toLowerCase().endsWith(".pdf")) return;
        Viewer.Reply opened = viewer.call(Viewer.PDF, "open", copied.getPath());
        if (opened.error != null) {
            System.out.println("PDF open failed: " + opened.error);
            return;
        }
        Map<?, ?> info = (Map<?, ?>) opened.result;
        int id = (Integer) info.get("id"), pages = (Integer) info.get("pages");
        System.out.println("PDF id " + id + ", " + pages + " pages");
        for (int i = 0; i < pages; i++) {
            Viewer.Reply page = viewer.call(Viewer.PDF, "page", Arrays.asList(id, i));
            if (page.error != null) {
                System.out.println("page " + i + ": " + page.error);
                continue;
            }
            byte[] png = (byte[]) page.result;
            ByteBuffer header = ByteBuffer.wrap(png, 16, 8);
            System.out.println("page " + i + ": PNG " + header.getInt() + " x " + header.getInt() + ", " + png.length + " bytes");
        }
        viewer.call(Viewer.PDF, "close", id);
        viewer.controller.destroy();
    }
}
