/*
 * Exports the stored fields of a Lucene index on local disk to a pipe-delimited CSV with every
 * value quoted. The constructor keeps only fields marked as stored, since only stored fields can
 * be read back from documents. call() first asks the publisher to optimize and commit the index.
 * It then opens a DirectoryReader on the index directory and writes one row per document id from 0
 * to numDocs minus one. Progress is published every 10,000 documents and once more at the end. The
 * observer is notified at start and, from the finally block, at completion.
 */
package com.pb.spectrum.component.index.export.lucene;

import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.IndexPoolableObjectPublisher;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.export.AbstractIndexExportWorker;
import com.pb.spectrum.component.index.export.IndexExportObserver;
import com.pb.spectrum.component.index.export.IndexExportSummary;
import com.pb.spectrum.iosdk.datasource.stream.formatter.CSVFormatter;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;

public class LuceneIndexExportWorker extends AbstractIndexExportWorker implements Callable<IndexExportSummary>
{
    /**
     * Used only to optimize and commit the index before it is read.
     */
    IndexPoolableObjectPublisher indexPoolableObjectPublisher;

    public LuceneIndexExportWorker(
            int id,
            IndexMetadata indexMetadata,
            String exportLocation,
            IndexExportObserver observer,
            IndexPoolableObjectPublisher indexPoolableObjectPublisher
    )
    {
        super(id, indexMetadata, exportLocation, observer);

        this.indexPoolableObjectPublisher = indexPoolableObjectPublisher;

        storedFieldList = indexMetadata
                .getIndexFields()
                .stream()
                .filter(IndexField::isStored)
                .collect(Collectors.toList());

        this.observer = observer;

        boolean[] useQualifiers = new boolean[storedFieldList.size()];
        Arrays.fill(useQualifiers, true);

        csvFormatter = new CSVFormatter('|', '"', useQualifiers, Collections.EMPTY_LIST );
    }

    /**
     * Lets callers tell in advance that call() would write nothing.
     */
    public boolean hasStoredFields()
    {
        return !storedFieldList.isEmpty();
    }

    @Override
    public IndexExportSummary call() throws Exception
    {
        IndexExportSummary exportSummary = new IndexExportSummary(id, indexMetadata.getIndexName(), exportLocation);

        observer.exportStarted(exportSummary);

        if( storedFieldList.isEmpty() )
        {
            observer.exportCompleted(exportSummary);
            return exportSummary;
        }

        try( BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(getOutputStream())))
        {
            // Headers use getName, while values below are looked up by getIndexFieldName.
            List<String> headers = storedFieldList
                    .stream()
                    .map(IndexField::getName)
                    .collect(Collectors.toList());
            writer.write(csvFormatter.formatHeaders(headers));

            Path indexFile = Paths.get(indexMetadata.getIndexDirPath() + "/" + indexMetadata.getIndexName());

            // Runs before the reader is opened, because a DirectoryReader sees only what has been
            // committed to the directory.
            indexPoolableObjectPublisher.optimizeAndCommit(indexMetadata.getIndexName(), indexMetadata.getIndexProvider(), indexMetadata);

            try(IndexReader reader = DirectoryReader.open(FSDirectory.open(indexFile)))
            {

                // The total is known only once the reader is open, so for this worker
                // exportStarted is sent before the total is set.
                exportSummary.setTotalRecords(reader.numDocs());

                List<String> record = new ArrayList<>(storedFieldList.size());
                for( int i = 0; i < reader.numDocs(); i++ )
                {
                    // The interrupt is checked once per document; returning closes the reader and
                    // writer and still notifies completion.
                    if( Thread.currentThread().isInterrupted() )
                    {
                        return exportSummary;
                    }

                    Document doc = reader.document(i);

                    // A field absent from a document yields null, so each row keeps one entry per
                    // stored field.
                    storedFieldList.forEach(f ->
                        record.add(doc.get(f.getIndexFieldName()))
                    );

                    writer.newLine();
                    writer.write(csvFormatter.format(record));

                    record.clear();
                    // Updates fire at i = 0, 10,000, 20,000 and so on; for 25,000 documents the
                    // summary shows 0, 10,000 and 20,000, and then 25,000 after the loop.
                    if( i % 10000 == 0 )
                    {
                        exportSummary.setRecordsExported(i);
                    }
                }
                exportSummary.setRecordsExported(reader.numDocs());
            }
        }
        catch( Exception e )
        {
            throw new RuntimeException(e);
        } finally
        {
            observer.exportCompleted(exportSummary);
        }

        return exportSummary;
    }
}
