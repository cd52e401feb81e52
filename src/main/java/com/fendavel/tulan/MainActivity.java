/*
 * Accepts files handed to the app through VIEW or SEND intents and prepares them for a viewer.
 * handleIntent pulls a content or file Uri out of the intent, wraps it with the intent's MIME type
 * in a DocumentSource, appends it to pendingRequests, and sends "filesAvailable" on viewerChannel
 * when that channel is set. copyToCache later turns one queued source into a local file: it picks
 * a name with a supported extension, copies the bytes into a fresh cache folder, and stops at 128
 * MiB. onDestroy detaches the event handlers and shuts down both executors.
 */
package com.fendavel.tulan;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.BaseActivity;
import unnamed.Bridge;
import unnamed.CallHandler;
import unnamed.CloseableUtils;
import unnamed.CollectionsKt;
import unnamed.DocumentSource;
import unnamed.EventSink;
import unnamed.Failure;
import unnamed.IndexedTask;
import unnamed.IntentExtras;
import unnamed.ListFactory;
import unnamed.MapsKt;
import unnamed.MimeEntry;
import unnamed.NamedChannel;
import unnamed.ObjectsUtil;
import unnamed.PayloadTransformer;
import unnamed.PdfDocumentFlow;
import unnamed.PendingQueue;
import unnamed.ResultUtils;
import unnamed.SetsKt;
import unnamed.StringsKt;

public final class MainActivity extends BaseActivity {
    /**
     * Lower-case extensions the viewer takes; copyToCache lower-cases a name's last dot part
     * before checking it here.
     */
    public static final Set<String> supportedExtensions = SetsKt.setOf(
        new String[]{"eprt", "easm", "edrw", "sldprt", "dwg", "dxf", "pdf", "sat", "step", "stp", "igs", "iges", "prt", "asm", "sldasm", "stl", "obj"});
    /**
     * Keys are lower-case and carry no parameters, because extensionForMime strips everything from
     * ';' and lower-cases before the lookup. Several MIME types can map to one extension, such as
     * three types for "dwg".
     */
    public static final Map<String, String> mimeToExtension = MapsKt.toMap(
        new MimeEntry[]{
                new MimeEntry("application/x-eprt", "eprt"),
                new MimeEntry("application/x-easm", "easm"),
                new MimeEntry("application/x-edrw", "edrw"),
                new MimeEntry("model/stl", "stl"),
                new MimeEntry("application/sla", "stl"),
                new MimeEntry("model/obj", "obj"),
                new MimeEntry("application/x-sldprt", "sldprt"),
                new MimeEntry("application/vnd.solidworks.part", "sldprt"),
                new MimeEntry("application/x-prt", "prt"),
                new MimeEntry("application/x-asm", "asm"),
                new MimeEntry("application/pro_eng", "prt"),
                new MimeEntry("image/vnd.dwg", "dwg"),
                new MimeEntry("application/acad", "dwg"),
                new MimeEntry("application/x-dwg", "dwg"),
                new MimeEntry("image/vnd.dxf", "dxf"),
                new MimeEntry("application/dxf", "dxf"),
                new MimeEntry("application/x-dxf", "dxf"),
                new MimeEntry("application/pdf", "pdf"),
                new MimeEntry("model/vnd.sat", "sat"),
                new MimeEntry("application/x-acis-sat", "sat"),
                new MimeEntry("model/step", "step"),
                new MimeEntry("application/step", "step"),
                new MimeEntry("application/x-step", "step"),
                new MimeEntry("model/iges", "igs"),
                new MimeEntry("application/iges", "igs")
            });
    public PdfDocumentFlow converter;
    /**
     * A single thread, so any work handed to it runs one task at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Requests wait here in arrival order until a consumer takes them, so an intent that arrives
     * before viewerChannel is set is kept rather than lost.
     */
    public final PendingQueue pendingRequests = new PendingQueue();
    /**
     * May be null; every use checks it first.
     */
    public EventSink viewerChannel;

    /**
     * Reduces a display name or path segment to a bare file name. Null becomes "", which the
     * caller treats as blank.
     */
    public static final String sanitizeFileName(String str) {
        String str2 = str;
        if (str2 == null) {
            str2 = "";
        }
        String inputText = StringsKt.trim(str2).toString();
        // Only the part after the last '/' and then the last '\' is kept, so a name cannot carry
        // folders into the cache path; "a/b\\c.dwg" gives "c.dwg".
        String afterSlash = StringsKt.substringAfterLast(inputText, '/', inputText);
        String inputText2 = StringsKt.substringAfterLast(afterSlash, '\\', afterSlash);
        ArrayList list = new ArrayList(inputText2.length());
        for (int i = 0; i < inputText2.length(); i++) {
            char ch = inputText2.charAt(i);
            // Control characters such as tab or newline become '_', so "x\ty.pdf" gives "x_y.pdf".
            if (Character.isISOControl(ch)) {
                ch = '_';
            }
            list.add(Character.valueOf(ch));
        }
        return CollectionsKt.joinToString(list, "", null, null, null, 62);
    }

    /**
     * Maps a MIME type to an extension, or returns null for null or unknown types. For example
     * "Application/PDF; charset=binary" is cut at ';', trimmed and lower-cased to
     * "application/pdf", which gives "pdf".
     */
    public static final String extensionForMime(String str) {
        String lowered;
        if (str != null) {
            int index = str.indexOf(';', 0);
            String trimmed = StringsKt.trim(index != -1 ? str.substring(0, index) : str).toString();
            lowered = trimmed.toLowerCase(Locale.ROOT);
        } else {
            lowered = null;
        }
        return mimeToExtension.get(lowered);
    }

    /**
     * Copies the document to a new cache file and returns it. Failures leave the method as their
     * original throwables through sneakyThrow, so callers can see IOException or SecurityException
     * even though none are declared.
     */
    public final File copyToCache(DocumentSource documentSource) {
        try {
            Uri uri = documentSource.uri;
            String displayName = null;
            // Only content and file Uris are handled; anything else shows a toast and returns null
            // instead of throwing.
            if (!(ObjectsUtil.equals(uri.getScheme(), "content") || ObjectsUtil.equals(uri.getScheme(), "file"))) {
                PayloadTransformer.toast("文件地址无效。");
                return null;
            }
            if (ObjectsUtil.equals(uri.getScheme(), "content")) {
                Object result;
                try {
                    // Asks the provider for the display name; a cursor with no rows gives a null
                    // name.
                    Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                    if (cursor == null) {
                        result = null;
                    } else {
                        try {
                            if (cursor.moveToFirst()) {
                                result = cursor.getString(0);
                            } else {
                                result = null;
                            }
                        } catch (Throwable th) {
                            CloseableUtils.closeFinally(cursor, th);
                            throw th;
                        }
                        cursor.close();
                    }
                } catch (Throwable th2) {
                    result = new Failure(th2);
                }
                Throwable exceptionOrNull = ResultUtils.exceptionOrNull(result);
                // A SecurityException from the query is rethrown, while any other query failure
                // just leaves displayName null.
                if (exceptionOrNull instanceof SecurityException) {
                    throw exceptionOrNull;
                }
                if (!(result instanceof Failure)) {
                    displayName = (String) result;
                }
            }
            String mediaType = documentSource.mimeType;
            String sanitizedName = sanitizeFileName(displayName);
            // Candidates are tried in order: first the display name, then the Uri's last path
            // segment, both sanitized.
            Iterator iterator = ListFactory.listOf(new String[]{sanitizedName, sanitizeFileName(uri.getLastPathSegment())}).iterator();
            String fileName;
            candidates:
            while (true) {
                if (!iterator.hasNext()) {
                    // Reached only when no candidate had a usable extension. The extension then
                    // comes from the intent's MIME type, or failing that from the resolver's type
                    // for the Uri, and a name such as "drawing.txt" with type application/pdf
                    // becomes "drawing.txt.pdf".
                    String extension = extensionForMime(mediaType);
                    if (extension == null) {
                        extension = extensionForMime(getContentResolver().getType(uri));
                        if (extension == null) {
                            throw new IOException("此文件格式暂未支持。");
                        }
                    }
                    // A blank display name falls back to a fixed default base name.
                    fileName = (StringsKt.isBlank(sanitizedName) ? "图纸" : sanitizedName) + "." + extension;
                    break;
                }
                fileName = (String) iterator.next();
                List parts = StringsKt.split(fileName, ".");
                // A name with no dot has no extension and is skipped.
                if (parts.size() < 2) {
                    continue;
                }
                String extension = ((String) CollectionsKt.last(parts)).toLowerCase(Locale.ROOT);
                if (supportedExtensions.contains(extension)) {
                    break;
                }
                // Two parts with an unsupported last part, such as "a.txt", cannot match the
                // numbered form below, so the next candidate is tried.
                if (parts.size() < 3) {
                    continue;
                }
                // Also accept a purely numeric suffix after "prt" or "asm", e.g. "part.prt.3"
                for (int i = 0; i < extension.length(); i++) {
                    if (!Character.isDigit(extension.charAt(i))) {
                        continue candidates;
                    }
                }
                // "part.prt.3" is accepted: its last part "3" is all digits and the part before it
                // is "prt". "part.doc.3" is rejected.
                String previous = ((String) parts.get(parts.size() - 2)).toLowerCase(Locale.ROOT);
                if (previous.equals("prt") || previous.equals("asm")) {
                    break;
                }
            }
            // A new UUID-named folder per call keeps two files with the same name from overwriting
            // each other.
            File file = new File(getCacheDir(), "viewer-open-" + UUID.randomUUID());
            boolean createdDirectory = file.mkdir();
            if (!createdDirectory) {
                throw new IOException("无法创建文件缓存目录。");
            }
            File destinationFile = new File(file, fileName);
            InputStream inputStream;
            try {
                inputStream = getContentResolver().openInputStream(uri);
                if (inputStream == null) {
                    throw new IOException("无法读取传入文件。");
                }
            } catch (Exception e) {
                // On a failed open, both the file path and the just-made folder are removed so no
                // empty folder is left behind.
                destinationFile.delete();
                file.delete();
                throw e;
            }
            try {
                try {
                    FileOutputStream destination = new FileOutputStream(destinationFile);
                    try {
                        // Copies in 64 KiB chunks.
                        byte[] buffer = new byte[65536];
                        long copied = 0L;
                        while (true) {
                            int size = inputStream.read(buffer);
                            if (size < 0) {
                                break;
                            }
                            copied += size;
                            // The running total is checked before each write, so a file of exactly
                            // 134217728 bytes (128 MiB) passes, and the chunk that goes past it is
                            // never written.
                            if (copied > 134217728L) {
                                throw new IOException("文件超过 128 MiB。");
                            }
                            destination.write(buffer, 0, size);
                        }
                    } catch (Throwable th) {
                        // Closes the output and attaches any close error to the original failure
                        // before rethrowing.
                        CloseableUtils.closeFinally(destination, th);
                        throw th;
                    }
                    destination.close();
                } catch (Throwable destinationError) {
                    CloseableUtils.closeFinally(inputStream, destinationError);
                    throw destinationError;
                }
                inputStream.close();
                return destinationFile;
            } catch (Exception e) {
                // Any copy error, including the size limit, deletes the partial file and then its
                // folder.
                destinationFile.delete();
                file.delete();
                throw e;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Joins the app to the messenger before onCreate handles the launching intent: the PDF channel,
     * the open channel on which the viewer asks for the next queued file, and the context toasts use.
     */
    @Override
    public final void configure(Bridge messenger) {
        PayloadTransformer.appContext = getApplicationContext();
        this.converter = new PdfDocumentFlow(messenger);
        this.viewerChannel = new NamedChannel(messenger, "viewer/open");
        this.viewerChannel.setHandler(new CallHandler(1, this));
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Handles the launching intent; later intents arrive through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    public final void onDestroy() {
        EventSink eventSink = this.viewerChannel;
        if (eventSink != null) {
            // Clears the handler before teardown so no events are delivered to this destroyed
            // activity.
            eventSink.setHandler(null);
        }
        PdfDocumentFlow pdfDocumentFlow = this.converter;
        if (pdfDocumentFlow != null) {
            ((EventSink) pdfDocumentFlow.channel).setHandler(null);
            ((ExecutorService) pdfDocumentFlow.executor).execute(new IndexedTask(4, pdfDocumentFlow));
            ((ExecutorService) pdfDocumentFlow.executor).shutdown();
        }
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        // Fails fast with a NullPointerException if the intent is null.
        intent.getClass();
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest one.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Finds at most one Uri per intent. Other actions, a null intent, or a Uri whose scheme is not
     * content or file queue nothing.
     */
    public final void handleIntent(Intent intent) {
        Uri uri = null;
        Uri uri2 = null;
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case Intent.ACTION_VIEW: {
                    // VIEW uses the intent data first, then the Uri of the first ClipData item if
                    // there is one.
                    uri = intent.getData();
                    if (uri == null) {
                        ClipData clipData = intent.getClipData();
                        if (clipData != null) {
                            if (clipData.getItemCount() <= 0) {
                                clipData = null;
                            }
                            if (clipData != null) {
                                ClipData.Item item = clipData.getItemAt(0);
                                if (item != null) {
                                    uri2 = item.getUri();
                                }
                            }
                            uri = uri2;
                        } else {
                            uri = null;
                        }
                    }
                    break;
                }
                case Intent.ACTION_SEND: {
                    // From API 33 the stream extra is read through the IntentExtras helper; older
                    // versions use the untyped getter and keep the value only if it is a Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        uri = IntentExtras.getStreamUri(intent);
                    } else {
                        Parcelable item = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                        uri = item instanceof Uri ? (Uri) item : null;
                    }
                    // SEND falls back in order from the stream extra to the first ClipData item
                    // and then to the intent data.
                    if (uri == null) {
                        ClipData clipData = intent.getClipData();
                        if (clipData != null) {
                            if (clipData.getItemCount() <= 0) {
                                clipData = null;
                            }
                            if (clipData != null) {
                                ClipData.Item item = clipData.getItemAt(0);
                                if (item != null) {
                                    uri2 = item.getUri();
                                }
                                uri = uri2;
                            }
                        }
                        if (uri == null) {
                            uri = intent.getData();
                        }
                    }
                    break;
                }
                default:
                    uri = null;
                    break;
            }
        }
        if (uri != null) {
            if (ObjectsUtil.equals(uri.getScheme(), "content") || ObjectsUtil.equals(uri.getScheme(), "file")) {
                DocumentSource documentSource = new DocumentSource(uri, intent != null ? intent.getType() : null);
                // The request is queued before the notice is sent, so a listener reacting to
                // "filesAvailable" already finds it.
                this.pendingRequests.addLast(documentSource);
                EventSink eventSink = this.viewerChannel;
                if (eventSink != null) {
                    eventSink.send("filesAvailable", null, null);
                }
            }
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape as-is; the declared RuntimeException
        // return is never produced and only lets callers write "throw".
        throw (T) thrown;
    }
}
