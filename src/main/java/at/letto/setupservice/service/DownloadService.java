/*
 * Keeps a registry of files offered for download, each stored under a new numeric string id
 * together with an access right or an owning user. The newDownload* methods register a file and
 * return its DownloadFile. A caller later passes that id to download, which checks the right and
 * streams the file through the inherited download(response, file, filename). Entries stay until
 * removeFile, popFile or the age-based sweep in removeOldFiles takes them out.
 */
package at.letto.setupservice.service;

import at.letto.basespringboot.service.BaseDownloadService;
import at.letto.setupservice.model.DownloadFile;

import javax.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;

import org.springframework.stereotype.Service;

@Service
@Getter
public class DownloadService extends BaseDownloadService {

    /**
     * Counter behind the ids; the first id handed out is "1".
     */
    private long ct = 0L;
    private ConcurrentHashMap<String, DownloadFile> downloads = new ConcurrentHashMap<>();

    public DownloadFile newDownloadGlobal(File file) {
        DownloadFile df = new DownloadFile(file, createNewId(), DownloadFile.RIGHT.GLOBAL);
        downloads.put(df.getId(), df);
        return df;
    }

    public DownloadFile newDownloadAdmin(File file) {
        DownloadFile df=new DownloadFile(file, createNewId(), DownloadFile.RIGHT.ADMIN);
        downloads.put(df.getId(),df);
        return df;
    }

    public DownloadFile newDownloadAuth(File file) {
        DownloadFile df=new DownloadFile(file, createNewId(), DownloadFile.RIGHT.AUTH);
        downloads.put(df.getId(),df);
        return df;
    }

    public DownloadFile newDownloadTeacher(File file) {
        DownloadFile df=new DownloadFile(file, createNewId(), DownloadFile.RIGHT.TEACHER);
        downloads.put(df.getId(),df);
        return df;
    }

    public DownloadFile newDownloadStudent(File file) {
        DownloadFile df=new DownloadFile(file, createNewId(), DownloadFile.RIGHT.STUDENT);
        downloads.put(df.getId(),df);
        return df;
    }

    public DownloadFile newDownloadUser(File file, String user) {
        DownloadFile df=new DownloadFile(file, createNewId(), user);
        downloads.put(df.getId(),df);
        return df;
    }

    private DownloadFile newDownload(File file, DownloadFile.RIGHT right) {
        DownloadFile df=new DownloadFile(file, createNewId(), right);
        downloads.put(df.getId(),df);
        return df;
    }

    public DownloadFile getFile(String id) {
        try {
            if (!downloads.containsKey(id)) return null;
            return downloads.get(id);
        } catch (Exception e) {
            return null;
        }
    }

    public void removeFile(String id) {
        try {
            while (downloads.containsKey(id)) {
                downloads.remove(id);
            }
        } catch (Exception ignore) { }
    }

    public DownloadFile popFile(String id) {
        DownloadFile ret = getFile(id);
        removeFile(id);
        return ret;
    }

    /**
     * synchronized so that two concurrent callers can never receive the same id from the
     * increment.
     */
    synchronized private String createNewId() {
        ct++;
        return ""+ct;
    }

    /**
     * Removes every entry whose age, now minus its getTime() value, is at least time. With time =
     * 600000 and millisecond timestamps, entries 10 minutes old or older are removed.
     */
    public void removeOldFiles(long time) {
        long ct = System.currentTimeMillis();
        // Kopie der Schlüssel, damit beim Entfernen weiter iteriert werden kann
        Set<String> keys = new HashSet<>(downloads.keySet());
        for (String key : keys) {
            try {
                if (downloads.containsKey(key)) {
                    if (ct - downloads.get(key).getTime() >= time) {
                        downloads.remove(key);
                    }
                }
            } catch (Exception ignore) { }
        }
    }

    public void download(String id, HttpServletResponse response, DownloadFile.RIGHT right, String user) throws IOException {
        DownloadFile downloadFile = getFile(id);
        if (downloadFile == null) throw new IOException("File not found!");
        // A request made with GLOBAL skips the right comparison for any stored file. Any other
        // requested right must equal the stored one, so a file registered as ADMIN and requested
        // as TEACHER is refused.
        if (right != DownloadFile.RIGHT.GLOBAL && downloadFile.getRight() != right) throw new RuntimeException("Permission denied!");
        // USER requests also need the stored user to match. An unknown id raises IOException, and
        // a refused request raises RuntimeException.
        if (right == DownloadFile.RIGHT.USER && !downloadFile.getUser().equals(user)) throw new RuntimeException("Permission denied!");
        download(response, downloadFile.getFile(), downloadFile.getFilename());
    }

}
