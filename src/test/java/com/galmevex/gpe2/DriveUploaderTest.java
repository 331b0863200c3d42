/*
 * Calls each JMT_GoogleDriveUploader operation against DriveStub under Robolectric and checks the
 * stub's stored files afterwards. The operations cover uploading, creating and appending to text
 * files, updating, deleting, downloading single files and whole folders, listing, reading modified
 * dates, and reading a URL's lines. local() writes the files that get uploaded into the app's
 * files directory.
 */
package com.galmevex.gpe2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;

import drivestub.DriveStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Every call of JMT_GoogleDriveUploader, against the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DriveUploaderTest {

    /**
     * Writes the content as UTF-8 into the app's files directory, replacing any file of that name,
     * and returns the file for upload.
     */
    private static java.io.File local(String name, String content) throws Exception {
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void uploadsCreatesAppendsUpdatesAndDeletesFiles() throws Exception {
        DriveStub stub = StartApp.startDriveStandIn();
        JMT_GoogleDriveUploader drive = new JMT_GoogleDriveUploader(RuntimeEnvironment.getApplication());

        // An upload with no folder given goes into DEFAULT_FOLDER_ID as its only parent.
        File uploaded = drive.uploadFile(local("prices.txt", "Phones 650000").getPath(), "price-list.txt");
        assertEquals("Phones 650000", stub.text(uploaded.getId()));
        assertEquals(Collections.singletonList(JMT_GoogleDriveUploader.DEFAULT_FOLDER_ID), stub.files.get(uploaded.getId()).parents);

        String folder = "folder-" + UUID.randomUUID();
        // The MIME type follows the file extension, .png and .pdf here, and the returned files
        // keep the order of the input list.
        List<File> shared = drive.uploadFiles(folder, Arrays.asList(local("a.png", "png bytes"), local("b.pdf", "pdf bytes")));
        assertEquals(2, stub.in(folder).size());
        assertEquals("image/png", stub.files.get(shared.get(0).getId()).mimeType);
        assertEquals("application/pdf", stub.files.get(shared.get(1).getId()).mimeType);

        String id = drive.creatFile("notes.txt", "first", JMT_GoogleDriveUploader.logsFolderID);
        // Appending puts a newline between the existing text and the new text.
        drive.appendToTextFileOnDrive(id, "second");
        assertEquals("first\nsecond", stub.text(id));

        // updateFile replaces both the content and the name with those of the local file.
        File updated = drive.updateFile(id, local("renamed.txt", "replaced"));
        assertEquals("renamed.txt", updated.getName());
        assertEquals("replaced", stub.text(id));

        drive.deleteFile(id);
        assertNull(stub.files.get(id));
        // Deleting an id that is already gone raises Drive's 404 as GoogleJsonResponseException
        // instead of being ignored.
        GoogleJsonResponseException missing = assertThrows(GoogleJsonResponseException.class, () -> drive.deleteFile(id));
        assertEquals(404, missing.getStatusCode());
    }

    @Test
    public void downloadsListsDatesAndReadsFiles() throws Exception {
        DriveStub stub = StartApp.startDriveStandIn();
        Context context = RuntimeEnvironment.getApplication();
        JMT_GoogleDriveUploader drive = new JMT_GoogleDriveUploader(context);

        assertEquals(stub.text(JMT_GoogleDriveUploader.itemsDataFile_id), drive.downloadFileToString(JMT_GoogleDriveUploader.itemsDataFile_id));
        java.io.File copy = new java.io.File(context.getFilesDir(), "phones.png");
        // downloadFile writes the stored file's exact bytes to the given local path.
        drive.downloadFile("img-phones", copy.getPath());
        assertArrayEquals(stub.files.get("img-phones").content, Files.readAllBytes(copy.toPath()));

        List<String> names = new ArrayList<>();
        for (File file : drive.listFilesInFolder(JMT_GoogleDriveUploader.DEFAULT_FOLDER_ID)) names.add(file.getName());
        assertTrue(names.containsAll(Arrays.asList("categories.txt", "topCategories.txt", "items.txt")));

        // The modified date comes back as an RFC 3339 string and is compared with the stub's
        // record as epoch milliseconds.
        assertEquals(stub.files.get(JMT_GoogleDriveUploader.catsDataFile_id).modified.toEpochMilli(),
                DateTime.parseRfc3339(drive.getFileLastModifiedDate(JMT_GoogleDriveUploader.catsDataFile_id)).getValue());

        // downloadAllFilesInFolder saves into assets_downloads under the files directory, one
        // local file per Drive file, each named as it is on Drive.
        drive.downloadAllFilesInFolder(JMT_GoogleDriveUploader.itemsFolderID);
        java.io.File downloads = new java.io.File(context.getFilesDir(), "assets_downloads");
        assertEquals(stub.in(JMT_GoogleDriveUploader.itemsFolderID).size(), downloads.list().length);
        assertArrayEquals(stub.files.get("img-tvs").content, Files.readAllBytes(new java.io.File(downloads, "tvs.png").toPath()));

        // readURLData returns the version file's lines split on newlines, and null when the URL
        // cannot be reached.
        assertEquals(Arrays.asList(stub.text(JMT_GoogleDriveUploader.versionFileID).split("\n")),
                drive.readURLData(JMT_GoogleDriveUploader.versionDataURL));
        assertNull(drive.readURLData("http://localhost:1/uc?export=download&id=x"));
    }
}
