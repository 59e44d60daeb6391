/*
 * Base state shared by index export workers: the job id, the index metadata, the target directory,
 * the observer to notify and a list for stored fields. getOutputStream creates a zip file named
 * after the index and a timestamp in the export location and opens its single text entry, so a
 * subclass can write CSV straight into it and must close the stream itself.
 */
package com.pb.spectrum.component.index.export;

import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.iosdk.datasource.stream.formatter.CSVFormatter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AbstractIndexExportWorker {

    protected CSVFormatter csvFormatter;

    protected IndexMetadata indexMetadata = null;
    protected String exportLocation = null;

    protected List<IndexField> storedFieldList = new ArrayList<>();
    protected IndexExportObserver observer;
    protected int id;

    protected AbstractIndexExportWorker(int id, IndexMetadata indexMetadata, String exportLocation, IndexExportObserver observer) {
        this.id = id;
        this.indexMetadata = indexMetadata;
        this.exportLocation = exportLocation;
        this.observer = observer;
    }

    protected ZipOutputStream getOutputStream() throws IOException {
        // The timestamp has one-second resolution, so two exports of the same index to the same
        // location within one second get the same file name.
        String date = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
        String zipFilePath = exportLocation + "/" + indexMetadata.getIndexName() + "-" + date + ".zip";
        String csvFile = indexMetadata.getIndexName() + "-" + date + ".txt";
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
        // The entry is opened before returning, so bytes written to the stream go into the text
        // file inside the zip.
        zos.putNextEntry(new ZipEntry(csvFile));
        return zos;
    }

}
