/*
 * Keeps an admin id and an in-memory list of user records, backed by XML files in a folder. The
 * constructor loads every earlier file into the list. Each recordAccess adds one user and rewrites
 * that date's file from the list. Read and write failures are logged and never thrown, so the list
 * can hold users that no file has.
 */
package app.drawer;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import org.xml.sax.SAXException;

import app.access.UserList;
import app.access.UserRecord;
import app.access.UserXmlHandlerFactory;
import app.access.UserXmlWriter;
import app.util.StringUtils;

/**
 * The admin working on this device and the users given access here, kept in the folder in a
 * file a day (UserXmlWriter) and read back when the session is made, at the app's start.
 */
public class AdminSession {
    private final String adminId;
    private final File folder;
    private final UserList userList = new UserList();

    public AdminSession(String adminId, File folder) {
        this.adminId = adminId;
        this.folder = folder;
        // Reading here means the list already holds the stored users as soon as the session
        // exists, before any new access is recorded.
        readUsers();
    }

    public boolean hasAdminId() {
        return StringUtils.hasText(adminId);
    }

    public String getAdminId() {
        return adminId;
    }

    /**
     * Keeps the user with the time of access; the users of that day are written to its file.
     */
    public void recordAccess(UserRecord user, Date date) {
        // The date is set on the record before it is added, so the writer can place it by that
        // day.
        user.setDate(date);
        userList.add(user);
        File file = new File(folder, UserXmlWriter.fileNameFor(date));
        try {
            // Files.write replaces the whole file each time, so the day's file holds what the
            // writer produces from the full list for that date.
            Files.write(file.toPath(), new UserXmlWriter().writeUsers(userList, date).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("AdminSession", "Cannot write " + file, e);
        }
    }

    public UserList getUserList() {
        return userList;
    }

    /**
     * The users of the files written before, the earliest day first.
     */
    private void readUsers() {
        // Only names that start with u- and end in .xml are read; other files in the folder are
        // ignored. listFiles gives null when the folder cannot be listed, and then nothing is
        // read.
        File[] files = folder.listFiles((dir, name) -> name.startsWith("u-") && name.endsWith(".xml"));
        if (files != null) {
            // Sorting by path name sets the read order. One factory bound to the shared list
            // collects the users from every file.
            Arrays.sort(files);
            UserXmlHandlerFactory factory = new UserXmlHandlerFactory();
            factory.setUsers(userList);
            for (File file : files) {
                try (InputStream input = new FileInputStream(file)) {
                    factory.parse(input);
                } catch (IOException | SAXException e) {
                    // A file that cannot be read is logged and skipped; the files after it are
                    // still read.
                    Log.e("AdminSession", "Cannot read " + file, e);
                }
            }
        }
    }
}
