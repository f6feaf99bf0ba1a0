package at.letto.setupservice.model;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

@Getter
public class DownloadFile {
  public enum RIGHT { OPEN, AUTH, USER, TEACHER, STUDENT, ADMIN, GLOBAL }

  private File    file;       // zugehöriges File Objekt
  private String  id;         // Id des Files für Downloadlink
  private long    time;       // Millisekunden der Hinzufügung
  private String  filename;		// Filename mit Extension
  private String  name;				// Filename ohne Extension
  private String  extension;	// Extension ohne Filename (inkl .)
  private String  absolutPath;// absoluter Pfad inkl. Filename
  private RIGHT   right;      // Permission um auf das File Zugriff zu erlangen
  private String  user     = "";         // Optionale User Id, relevant für USER Rechte auf das File

  public DownloadFile(File file, String id, String user){
    this(file,id, RIGHT.USER);
    this.user = user;
  }

  public DownloadFile(File file, String id, RIGHT right){
    this.right = right;
    user = "";
		this.file = file;
		this.id = id;
		time = System.currentTimeMillis();
		absolutPath = file.getAbsolutePath().replaceAll("\\\\","/");
		String[] pp = absolutPath.split("/");
		if (pp.length == 0) {
			filename = "";
		} else {
			filename = pp[pp.length - 1];
		}
		Matcher m;
		if ((m = Pattern.compile("^(.*)(\\.[^\\.]*)$").matcher(filename)).find()) {
			name = m.group(1);
			extension = m.group(2);
		} else {
			name = filename;
			extension = "";
		}
	}

}
