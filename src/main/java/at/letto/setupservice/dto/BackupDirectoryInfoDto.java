/*
 * Describes one backup directory: its name, parent path, date, byte size and the file and
 * subdirectory entries found in it. Lombok generates the accessors, equality and text output.
 */
package at.letto.setupservice.dto;

import at.letto.setupservice.model.FileInfoDto;
import at.letto.tools.Datum;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter @Setter @ToString @EqualsAndHashCode
@NoArgsConstructor
public class BackupDirectoryInfoDto {

    private String directoryName="";
    private String parentDirectory = "";
    private Date date;
    private long size;
    private File directory;

    private List<FileInfoDto> fileList = new ArrayList<>();
    private List<FileInfoDto> directoryList = new ArrayList<>();

    /**
     * These two helpers turn the raw date and byte count into display text through the shared
     * formatters.
     */
    public String dateFormatted() { return Datum.formatDateTime(date); }
    public String sizeFormatted() { return FileInfoDto.formatByte(size); }

}
