/*
 * The app's jobs through MainActivity as the app joins it, the test playing the viewer on the
 * viewer's end: VIEW and SEND queue a file, the open channel copies it, the PDF channel serves
 * pages, teardown; then the naming rules and error paths they rest on. Files come from a test
 * content provider; PDFs are made here with PDFBox.
 */
package com.fendavel.tulan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.DocumentSource;
import unnamed.PdfDocumentFlow;

/**
 * Tests drive MainActivity through Viewer: call sends a method and argument on the open or PDF
 * channel and returns the Reply, heard lists what the app told the viewer, and queued lists the
 * activity's pending requests in order.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerJobsTest {
    /**
     * The shared pdf_error reply, expected for a missing file, for a file that is no PDF and for a
     * page of a closed id; only a password-protected file gets its own message.
     */
    static final String PDF_ERROR = "pdf_error: 无法读取 PDF 文件或页面。";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Serves the files of dir by last path segment, with a display name and a type where set; "denied.stl" is refused. */
    public static final class Provider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider, not the test; setUp points it at each
         * test's temporary folder.
         */
        static File dir;
        /**
         * Keyed by last path segment. A missing key gives no display-name row and a null type, and
         * types may also hold null values, which HashMap accepts.
         */
        static final Map<String, String> names = new HashMap<>(), types = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection, and the single value added fits a
            // one-column request for the display name; with no name set the cursor stays empty, so
            // the copy falls back to the path segment.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (names.containsKey(uri.getLastPathSegment())) cursor.addRow(new Object[]{names.get(uri.getLastPathSegment())});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Null when the segment has no type, which leaves the intent's type or the name itself
            // to supply an extension.
            return types.get(uri.getLastPathSegment());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Models a file manager that withheld read access; open is expected to answer with its
            // no-permission message.
            if (uri.getLastPathSegment().equals("denied.stl")) throw new SecurityException("not granted");
            // A segment with no file behind it makes ParcelFileDescriptor.open throw
            // FileNotFoundException.
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Provider state is static and outlives a test, so it is cleared before the provider is
        // registered under the authority that content() builds its URIs with.
        Provider.dir = tmp.getRoot();
        Provider.names.clear();
        Provider.types.clear();
        Robolectric.setupContentProvider(Provider.class, "test.files");
    }

    static Uri content(String segment) {
        return Uri.parse("content://test.files/" + segment);
    }

    static Intent view(Uri uri, String type) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type);
    }

    static Intent withClip(Intent intent, Uri uri) {
        // Only the clip carries the URI, so an intent built with no data tests the clip fallback.
        intent.setClipData(ClipData.newRawUri("", uri));
        return intent;
    }

    static List<Uri> queued(Viewer viewer) {
        List<Uri> uris = new ArrayList<>();
        // The order of pendingRequests is the order in which open hands the files out.
        for (DocumentSource source : viewer.activity.pendingRequests) uris.add(source.uri);
        return uris;
    }

    File write(String name, String text) throws IOException {
        // Written into the provider's folder, so content(name) serves this file.
        return Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes()).toFile();
    }

    /** A PDF of a 600 x 800 and an 842 x 595 point page, protected by a user password when one is given. */
    File pdf(String password) throws IOException {
        File file = tmp.newFile();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(new PDRectangle(600, 800)));
            doc.addPage(new PDPage(new PDRectangle(842, 595)));
            // With a user password PDFBox cannot load the file without it, and ShadowPdfRenderer
            // turns that into a SecurityException.
            if (password != null) doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
            doc.save(file);
        }
        return file;
    }

    static List<Integer> pngSize(Object png) {
        // A PNG starts with an 8-byte signature and the IHDR chunk's 4-byte length and 4-byte
        // type, so bytes 16 to 23 hold width then height as big-endian ints, ByteBuffer's default
        // order.
        ByteBuffer header = ByteBuffer.wrap((byte[]) png, 16, 8);
        return List.of(header.getInt(), header.getInt());
    }

    @Test
    public void viewQueuesAContentOrFileUriFromDataElseClipAndTellsTheViewer() {
        // The first VIEW queues its content URI and tells the viewer once.
        Viewer viewer = new Viewer(view(content("a.pdf"), "application/pdf"));
        assertEquals(List.of("filesAvailable"), viewer.heard);
        // A clip-only VIEW with a file URI is queued; the https data, the EDIT action and the VIEW
        // with no URI at all are not.
        viewer.controller.newIntent(withClip(new Intent(Intent.ACTION_VIEW), Uri.parse("file:///x/b.dwg")));
        viewer.controller.newIntent(view(Uri.parse("https://host/c.pdf"), null));
        viewer.controller.newIntent(new Intent(Intent.ACTION_EDIT, content("d.pdf")));
        viewer.controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(List.of(content("a.pdf"), Uri.parse("file:///x/b.dwg")), queued(viewer));
        // Two messages for the two queued files; the rejected intents tell the viewer nothing.
        assertEquals(2, viewer.heard.size());
    }

    @Test
    public void sendTakesTheStreamExtraElseTheFirstClipItemElseTheData() {
        // The data URIs no1 and no2 lose to the stream extra and to the clip; only the third SEND,
        // which has data alone, queues its data.
        Viewer viewer = new Viewer(new Intent(Intent.ACTION_SEND, content("no1")).putExtra(Intent.EXTRA_STREAM, content("s")));
        viewer.controller.newIntent(withClip(new Intent(Intent.ACTION_SEND, content("no2")), content("c")));
        viewer.controller.newIntent(new Intent(Intent.ACTION_SEND, content("d")));
        assertEquals(List.of(content("s"), content("c"), content("d")), queued(viewer));
    }

    @Test
    public void openCopiesTheNextQueuedFileIntoANewCacheFolder() throws Exception {
        File source = write("f1.pdf", "solid part");
        Provider.names.put("f1.pdf", "plan.stl");
        // The same URI is queued twice, so the two opens copy one source.
        Viewer viewer = new Viewer(view(content("f1.pdf"), null));
        viewer.controller.newIntent(view(content("f1.pdf"), null));
        File first = new File((String) viewer.call(Viewer.OPEN, "open", null).result);
        File second = new File((String) viewer.call(Viewer.OPEN, "open", null).result);
        // The provider's display name wins over the segment f1.pdf, extension included.
        assertEquals("plan.stl", first.getName());
        // Each copy sits in its own subfolder of the cache directory, so two copies with the same
        // name land in different folders, as the last assertion checks.
        assertEquals(viewer.activity.getCacheDir(), first.getParentFile().getParentFile());
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(first.toPath()));
        assertNotEquals(first.getParentFile(), second.getParentFile());
    }

    @Test
    public void copiesAreNamedByDisplayNameElsePathSegmentWithAnExtensionFromTheTypes() throws Exception {
        // segment, display name, intent type, provider type, expected name
        String[][] cases = {
            {"part.prt.3", null, null, null, "part.prt.3"},
            {"d1", "drawing.txt", "application/pdf", null, "drawing.txt.pdf"},
            {"d2", " ", null, "model/stl", "图纸.stl"},
            {"d3", "a/b\\x\ty.DWG", null, null, "x_y.DWG"},
        };
        // A MAIN intent queues nothing, so each case below is the only file waiting when open is
        // called.
        Viewer viewer = new Viewer(new Intent(Intent.ACTION_MAIN));
        for (String[] c : cases) {
            write(c[0], "data");
            if (c[1] != null) Provider.names.put(c[0], c[1]);
            // A null provider type is stored as such and read back by getType as no type.
            Provider.types.put(c[0], c[3]);
            viewer.controller.newIntent(view(content(c[0]), c[2]));
            // part.prt.3 keeps its segment; d1 keeps drawing.txt and gains .pdf from the intent
            // type; d2's blank name falls back to a fixed default with .stl from the provider
            // type; d3 keeps only what follows the last slash or backslash, turns the tab into _
            // and keeps .DWG.
            assertEquals(c[4], new File((String) viewer.call(Viewer.OPEN, "open", null).result).getName());
        }
    }

    @Test
    public void openAnswersErrorsForUnknownTypeTooLargeAndRefusedReadsAndNullWhenNothingWaits() throws Exception {
        write("notes.txt", "text");
        // 128 MiB plus one byte is 134217729 bytes, one over the limit; setLength sets that size
        // directly.
        try (RandomAccessFile big = new RandomAccessFile(new File(tmp.getRoot(), "big.stl"), "rw")) {
            big.setLength(128L * 1024 * 1024 + 1);
        }
        Viewer viewer = new Viewer(view(content("notes.txt"), "text/plain"));
        viewer.controller.newIntent(view(content("big.stl"), null));
        viewer.controller.newIntent(view(content("denied.stl"), null));
        // Replies follow queue order: notes.txt with text/plain is refused by type, then big.stl
        // by size.
        assertEquals("open_file: 此文件格式暂未支持。", viewer.call(Viewer.OPEN, "open", null).error);
        assertEquals("open_file: 文件超过 128 MiB。", viewer.call(Viewer.OPEN, "open", null).error);
        // The oversized file leaves nothing behind in the cache, not even its folder.
        assertEquals(0, viewer.activity.getCacheDir().list().length);
        // The provider's SecurityException reaches the viewer as the no-permission error instead
        // of an exception.
        assertEquals("open_file: 文件管理器未授予读取权限。", viewer.call(Viewer.OPEN, "open", null).error);
        Viewer.Reply none = viewer.call(Viewer.OPEN, "open", null);
        // With the queue empty the call still completes, with a null result, which ViewerHost
        // reports as nothing queued.
        assertTrue(none.done);
        assertNull(none.result);
    }

    @Test
    public void pdfChannelOpensRendersAndClosesDocuments() throws Exception {
        String path = pdf(null).getPath();
        Viewer viewer = new Viewer(new Intent(Intent.ACTION_MAIN));
        // Ids count up with each open, even for the same path, and each open reports the page
        // count.
        assertEquals(Map.of("id", 1, "pages", 2), viewer.call(Viewer.PDF, "open", path).result);
        assertEquals(Map.of("id", 2, "pages", 2), viewer.call(Viewer.PDF, "open", path).result);
        // Pages come back as PNG bytes with the longer side at 1800 pixels: 600 x 800 points
        // scales by 1800 / 800 = 2.25 to 1350 x 1800, and 842 x 595 by 1800 / 842 to 1800 x 1272,
        // rounded from 1271.97.
        assertEquals(List.of(1350, 1800), pngSize(viewer.call(Viewer.PDF, "page", List.of(1, 0)).result));
        assertEquals(List.of(1800, 1272), pngSize(viewer.call(Viewer.PDF, "page", List.of(1, 1)).result));
        // Closing the same id twice answers both times with a null result, so a second close is no
        // error.
        for (int i = 0; i < 2; i++) {
            Viewer.Reply closed = viewer.call(Viewer.PDF, "close", 1);
            assertTrue(closed.done);
            assertNull(closed.result);
        }
        // After close the id no longer resolves, and page gives the shared error.
        assertEquals(PDF_ERROR, viewer.call(Viewer.PDF, "page", List.of(1, 0)).error);
    }

    @Test
    public void pdfOpenAnswersErrorsForMissingBrokenAndPasswordProtectedFiles() throws Exception {
        Viewer viewer = new Viewer(new Intent(Intent.ACTION_MAIN));
        // A missing path and a text file named .pdf both give the shared error.
        assertEquals(PDF_ERROR, viewer.call(Viewer.PDF, "open", new File(tmp.getRoot(), "none.pdf").getPath()).error);
        assertEquals(PDF_ERROR, viewer.call(Viewer.PDF, "open", write("bad.pdf", "no pdf").getPath()).error);
        assertEquals("pdf_error: PDF 受密码保护。", viewer.call(Viewer.PDF, "open", pdf("secret").getPath()).error);
    }

    @Test
    public void destroyRemovesTheHandlersClosesRenderersAndStopsTheExecutors() throws Exception {
        Viewer viewer = new Viewer(view(content("t.stl"), null));
        // A renderer is left open so the test can see destroy empty the renderers map.
        viewer.call(Viewer.PDF, "open", pdf(null).getPath());
        PdfDocumentFlow flow = viewer.activity.converter;
        viewer.controller.destroy();
        // Sent after destroy, neither call is expected to be answered, as the last assertion
        // checks.
        Viewer.Reply open = viewer.send(Viewer.OPEN, "open", null), page = viewer.send(Viewer.PDF, "page", List.of(1, 0));
        // awaitTermination returns true only once the executor was shut down and its tasks
        // finished, here within ten seconds.
        assertTrue(((ExecutorService) flow.executor).awaitTermination(10, TimeUnit.SECONDS));
        assertTrue(viewer.activity.executor.isShutdown());
        assertTrue(((Map<?, ?>) flow.renderers).isEmpty());
        assertFalse(open.done || page.done);
    }
}
