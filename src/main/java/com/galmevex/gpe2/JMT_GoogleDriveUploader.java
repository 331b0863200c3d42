/*
 * Wraps a Google Drive client signed in with a service-account credential read from the app's
 * assets. It offers upload, update, delete, download, list and append operations on Drive files,
 * plus a plain HTTP line reader for public download URLs. Every Drive method goes through the
 * driveService built in the constructor, so construction must succeed first. Static fields hold
 * Drive folder and file ids and download URLs; other classes read them directly. Drive calls run
 * synchronously through execute(), and MainActivity's search logging calls this class from a
 * worker thread.
 */
package com.galmevex.gpe2;

import android.content.Context;

import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;
import com.galmevex.mars.Info;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JMT_GoogleDriveUploader {
    private static final String TAG = "JMT_DriveUploader";
    public static final String SERVICE_ACCOUNT_FILE = "serviceAccount.txt";
    /**
     * Parent folder used by uploadFile; that method always places its upload here, whatever the
     * caller passes.
     */
    public static final String DEFAULT_FOLDER_ID = "1Ltfelg3XKGFrM5eY3ZGwi2HaxNf7mWUR";

    public static String itemsFolderID="1i2ZqFOEuSbIVp88SGURSjZmu0J23sIrK";
    public static String logsFolderID="1rmQ9Dsp1Oq008_vWslRAsWrNjghvb0Rx";
    public static String versionFolderID="1tZ0Wo9WQKsXEi2-8_A_UzW0giut6GGjA";
    public static String versionFileID="1vTcjjnJQ7OE-AW_q86vluaAXyCIsV_lQ";
    public static String catsDataFile_id="1tkXA0HoYU91pLvL9DmygbS-U4ZGbmCce"; //this is file id of file on drive. with this app we can get url at browser and load data
    public static String topcatsDataFile_id="1IApPWVLXxKJB8I4hlaHrxISpLskkTEUh";
    public static String itemsDataFile_id="1q2jhSBaykuNaqMHLs4xdUquLJCsRWswn";
    /**
     * These URLs are concatenated once, when the class is initialised, from the id fields declared
     * above them; assigning a new id later leaves the URL strings unchanged.
     */
    public static String itemsDataURL="https://drive.google.com/uc?export=download&id="+itemsDataFile_id;
    public static String catsDataURL="https://drive.google.com/uc?export=download&id="+catsDataFile_id;
    public static String topcatsDataURL="https://drive.google.com/uc?export=download&id="+topcatsDataFile_id;
    public static String versionDataURL="https://drive.google.com/uc?export=download&id="+versionFileID;
    /**
     * Read only when the constructor builds the client, so changing it affects only instances
     * created afterwards.
     */
    public static String driveRootURL=Drive.DEFAULT_ROOT_URL;
    public static String localItemsFolder="c:\\jmt_items";
    public static String localItemsFile="c:\\jmt_items2\\itemsData.txt";
    public static String localCatsFile="c:\\cats2\\.txt";

    private final Drive driveService;
    private final Context context;

    /**
     * Opens SERVICE_ACCOUNT_FILE from assets, parses it as a Google credential and scopes it to
     * full Drive access. A missing or malformed asset throws IOException, and building the trusted
     * HTTP transport can throw GeneralSecurityException.
     */
    public JMT_GoogleDriveUploader(Context context) throws IOException, GeneralSecurityException {
        this.context=context;
        InputStream credentialsStream = context.getAssets().open(SERVICE_ACCOUNT_FILE);
        GoogleCredential credential = GoogleCredential.fromStream(credentialsStream)
                .createScoped(Collections.singleton(DriveScopes.DRIVE));
        driveService = new Drive.Builder(
                GoogleNetHttpTransport.newTrustedTransport(),
                GsonFactory.getDefaultInstance(),
                credential)
                .setRootUrl(driveRootURL)
                .setApplicationName("JMT Drive App")
                .build();
    }
    /**
     * Sends the local file as text/plain whatever its extension. Because of setFields, the
     * returned File has only id and webViewLink filled in. Unlike uploadFiles, it adds no public
     * permission.
     */
    public File uploadFile(String filePath, String fileName) throws IOException {
        File fileMetadata = new File();
        fileMetadata.setName(fileName);
        fileMetadata.setParents(Collections.singletonList(DEFAULT_FOLDER_ID));
        java.io.File localFile = new java.io.File(filePath);
        FileContent mediaContent = new FileContent("text/plain", localFile);
        return driveService.files().create(fileMetadata, mediaContent)
                .setFields("id, webViewLink")
                .execute();
    }

    /**
     * Uploads the files one after another, and each is shared right after it is created. With a
     * null folderId no parent is set, so Drive uses its default location. If any call throws, the
     * loop stops: files already uploaded stay on Drive, but the list built so far is not returned.
     */
    public List<File> uploadFiles(String folderId, List<java.io.File> files) throws IOException {
        List<File> uploadedFiles = new ArrayList<>();
        for (java.io.File file : files) {
            File fileMetadata = new File();
            fileMetadata.setName(file.getName());
            if (folderId!=null) {
                fileMetadata.setParents(Collections.singletonList(folderId));
            }
            // MIME type comes from the extension; for example "photo.JPG" gives "jpg", which maps
            // to image/jpeg.
            FileContent mediaContent = new FileContent(getMimeType(file.getName()), file);
            File uploadedFile = driveService.files().create(fileMetadata, mediaContent)
                    .setFields("id")
                    .execute();

            // An anyone/reader permission lets the file be fetched without credentials, the way
            // readURLData fetches the download URLs.
            Permission permission = new Permission()
                    .setType("anyone")
                    .setRole("reader");

            // This needs the id returned by create, so it must come after the upload. If it
            // throws, the file stays uploaded without the public permission.
            Permission createdPermission = driveService.permissions()
                    .create(uploadedFile.getId(), permission)
                    .setFields("id")
                    .execute();

            uploadedFiles.add(uploadedFile);
        }
        return uploadedFiles;
    }



    /**
     * Drive's files.delete removes the file permanently instead of moving it to trash.
     */
    public void deleteFile(String fileId) throws IOException {
        driveService.files().delete(fileId).execute();
    }
    /**
     * Replaces the content of an existing file and also renames it to the local file's name. The
     * response carries only id, name, mimeType and size.
     */
    public File updateFile(String fileId, java.io.File localFile) throws IOException {
        File fileMetadata = new File();
        fileMetadata.setName(localFile.getName());

        FileContent mediaContent = new FileContent(getMimeType(localFile.getName()), localFile);
        return driveService.files().update(fileId, fileMetadata, mediaContent)
                .setFields("id, name, mimeType, size")
                .execute();
    }


    /**
     * Creates or truncates destinationPath, then streams the file's binary content into it.
     * Google-native document types cannot be fetched this way.
     */
    public void downloadFile(String fileId, String destinationPath) throws IOException {
        OutputStream outputStream = new FileOutputStream(destinationPath);
        driveService.files().get(fileId)
                .executeMediaAndDownloadTo(outputStream);
        outputStream.close();
    }

    /**
     * Buffers the whole file in memory and decodes it as UTF-8.
     */
    public String downloadFileToString(String fileId) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        driveService.files().get(fileId)
                .executeMediaAndDownloadTo(outputStream);
        return outputStream.toString("UTF-8");
    }

    public List<File> listFilesInFolder(String folderId) throws IOException {
        // The folder id is placed inside single quotes in the Drive query; trashed files are
        // excluded.
        String query = "'" + folderId + "' in parents and trashed = false";
        FileList result = driveService.files().list()
                .setQ(query)
                .setFields("files(id, name, mimeType, size, createdTime, modifiedTime)")
                .execute();
        // Only the page returned by this single list call is used; no page token is followed.
        return result.getFiles();
    }

    /**
     * Downloads every file listed in the folder into files/assets_downloads in app-private
     * storage, overwriting by name. If two Drive files share a name, the one listed later
     * overwrites the earlier one.
     */
    public void downloadAllFilesInFolder(String folderId) throws IOException {
        // Create main download directory in app's private storage
        String downloadDir = context.getFilesDir().getAbsolutePath()+ "/assets_downloads";
        java.io.File dir = new java.io.File(downloadDir);
        // The result of mkdirs is not checked; if the directory is missing, opening the output
        // stream in downloadFile throws an IOException.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        List<File> files = listFilesInFolder(folderId);

        for (File file : files) {
            // No need to worry about create/update dates - just overwrite all files
            String outputPath = downloadDir + java.io.File.separator + file.getName();

            // Always download and overwrite
            downloadFile(file.getId(), outputPath);
        }
    }
    /**
     * Takes the text after the last dot, lowercased. A name without a dot makes lastIndexOf return
     * -1, so index 0 is used and the whole name is tested: "README" gives "readme" and then
     * application/octet-stream. "a.tar.gz" gives "gz".
     */
    private String getMimeType(String fileName) {
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        switch (extension) {
            case "pdf": return "application/pdf";
            case "jpg":case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "txt": return "text/plain";
            default: return "application/octet-stream";
        }
    }

    /**
     * Fetches only the modifiedTime field and returns it as an RFC 3339 string.
     */
    public String getFileLastModifiedDate(String fileId) throws IOException {
        File fileMetadata = driveService.files().get(fileId)
                .setFields("modifiedTime")
                .execute();

        return fileMetadata.getModifiedTime().toStringRfc3339();
    }

    /**
     * Creates a text file in folderId from an in-memory string, shares it with anyone as reader
     * and returns its id. getBytes() here uses the platform default charset, which on Android is
     * UTF-8.
     */
    public String creatFile(String fileName, String content, String folderId) throws IOException {
        // Create file metadata
        File fileMetadata = new File();
        fileMetadata.setName(fileName);
        fileMetadata.setMimeType("text/plain");
        fileMetadata.setParents(Collections.singletonList(folderId));

        // Create the file content using ByteArrayContent
        ByteArrayContent mediaContent = new ByteArrayContent("text/plain", content.getBytes());

        // Create the file in Drive
        File file = driveService.files().create(fileMetadata, mediaContent)
                .setFields("id")
                .execute();

        Permission permission = new Permission()
                .setType("anyone")
                .setRole("reader");

        Permission createdPermission = driveService.permissions()
                .create(file.getId(), permission)
                .setFields("id")
                .execute();

        return file.getId();
    }
    /**
     * Read-modify-write: downloads the whole file, adds a newline and the new line, then uploads
     * the full result. An empty file "" with "x" becomes "\nx". Passing null metadata to update
     * changes only the content.
     */
    public void appendToTextFileOnDrive(String fileId, String lineToAdd) throws Exception {
        // 1. Download existing file content
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        driveService.files().get(fileId)
                .executeMediaAndDownloadTo(outputStream);
        String existingContent = new String(outputStream.toByteArray(), "UTF-8");

        // 2. Append new line
        String updatedContent = existingContent + "\n" + lineToAdd;

        // 3. Update file on Drive
        ByteArrayContent mediaContent = new ByteArrayContent("text/plain",
                updatedContent.getBytes(StandardCharsets.UTF_8));

        driveService.files().update(fileId, null, mediaContent).execute();
    }

    /**
     * Local date and time as "yyyy-MM-dd HH:mm:ss". java.time exists only from API 26, so older
     * devices use SimpleDateFormat with the same pattern.
     */
    public String getCurrentDateTime() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            return java.time.LocalDateTime.now().format(formatter);
        } else {
            // Alternative for API < 26
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault());
            return sdf.format(new java.util.Date());
        }
    }


    /**
     * Returns every line of the response, decoded with the default charset, or null on any
     * connection or read error, so callers must check for null.
     */
    public List<String> readURLData(String driveDataURL){
        List<String> lines= new ArrayList<String>();
        try{
            URL url = new URL(driveDataURL);
            URLConnection connection = url.openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (ConnectException e) {
                // ConnectException is a subclass of IOException, so it has to be caught before the
                // general IOException handler; both return null.
                Info info=new Info("netwwork error",null,  context);
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                Info info=new Info("netwwork error",null,  context);
                e.printStackTrace();
                return null;
            }
        }
        catch (MalformedURLException e) {
            // These outer handlers cover a malformed URL string and failures of openConnection
            // itself.
            Info info=new Info("netwwork error",null,  context);
            return null;
        } catch (IOException e) {
            Info info=new Info("netwwork error",null,  context);
            return null;
        }

        return lines;
    }




}
