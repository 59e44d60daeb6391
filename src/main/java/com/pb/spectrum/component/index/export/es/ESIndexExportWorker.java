/*
 * Streams every document of an Elasticsearch index into a pipe-delimited CSV with every value
 * quoted, using a match-all search followed by scroll calls until an empty page comes back. The
 * constructor fixes the column list (all index fields, stored or not) and the formatter, and
 * call() then writes a header row followed by one row per hit. The summary's total comes from the
 * index document count taken before the export starts. The observer hears exportStarted first and
 * exportCompleted last, the latter from the finally block, so it fires after success, interruption
 * or failure.
 */
package com.pb.spectrum.component.index.export.es;

import com.pb.spectrum.component.api.index.elasticsearch.Client;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchRequest;
import com.pb.spectrum.component.api.index.elasticsearch.search.SearchResults;
import com.pb.spectrum.component.api.persistence.index.search.Query;
import com.pb.spectrum.component.api.persistence.index.search.QueryBuilder;
import com.pb.spectrum.component.api.persistence.index.search.SearchBuilder;
import com.pb.spectrum.component.index.IndexField;
import com.pb.spectrum.component.index.configuration.IndexMetadata;
import com.pb.spectrum.component.index.export.AbstractIndexExportWorker;
import com.pb.spectrum.component.index.export.IndexExportObserver;
import com.pb.spectrum.component.index.export.IndexExportSummary;
import com.pb.spectrum.iosdk.datasource.stream.formatter.CSVFormatter;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

public class ESIndexExportWorker extends AbstractIndexExportWorker implements Callable<IndexExportSummary>
{
    /**
     * Page size of the first search; later pages are fetched by scroll id. For example, 25,000
     * documents arrive as pages of 10,000, 10,000 and 5,000, and the next, empty page ends the
     * loop.
     */
    public static final int EXPORT_BATCH_SIZE = 10_000;

    private Client client;

    public ESIndexExportWorker(
            int id,
            IndexMetadata indexMetadata,
            String exportLocation,
            IndexExportObserver observer,
            Client client
    )
    {
        super(id, indexMetadata, exportLocation, observer);

        this.client = client;

        // Columns follow the index field order from the metadata, and headers and row values are
        // both keyed by getIndexFieldName.
        storedFieldList = new ArrayList<>(indexMetadata.getIndexFields());

        // One qualifier flag per column, all true, so every value is written inside the quote
        // character.
        boolean[] useQualifiers = new boolean[storedFieldList.size()];
        Arrays.fill(useQualifiers, true);

        csvFormatter = new CSVFormatter('|', '"', useQualifiers, Collections.EMPTY_LIST);
    }

    @Override
    public IndexExportSummary call()
    {
        // Searches use the lower-cased name, while the summary keeps the name as configured.
        String indexName = indexMetadata.getIndexName().toLowerCase();

        IndexExportSummary exportSummary = new IndexExportSummary(id, indexMetadata.getIndexName(), exportLocation);
        exportSummary.setTotalRecords(getDocumentCount(indexName));

        observer.exportStarted(exportSummary);

        // With no columns there is nothing to write, so completion is reported at once and no
        // output stream is opened.
        if( storedFieldList.isEmpty())
        {
            observer.exportCompleted(exportSummary);
            return exportSummary;
        }

        try( BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(getOutputStream())))
        {
            List<String> headers = storedFieldList
                    .stream()
                    .map(IndexField::getIndexFieldName)
                    .collect(Collectors.toList());
            // The header is written without a trailing newline; each row writes its newline first,
            // so the file does not end with a blank line.
            writer.write(csvFormatter.formatHeaders(headers));

            Query query = QueryBuilder.builder().matchAll(new HashMap<>()).build();

            SearchRequest searchRequest = new SearchRequest(
                    indexName,
                    indexName + "_type",
                    SearchBuilder.builder().query(query).from(0).size(EXPORT_BATCH_SIZE).build(),
                    true
            );

            // The response carries the scroll id that each later getScrollData call follows.
            SearchResults searchResponse = client.search(searchRequest);
            int count = 0;
            while( true )
            {
                // Reused for every hit and cleared after each row is written, so it must hold
                // exactly one value per column when format is called.
                List<String> record = new ArrayList<>(storedFieldList.size());
                for( Object candidate : searchResponse.getCandidates())
                {
                    @SuppressWarnings("unchecked") Map<String, String> source = (Map<String, String>) candidate;
                    // Counted before the interrupt check, but the summary only receives the count
                    // after the row has been written.
                    count++;
                    if( Thread.currentThread().isInterrupted())
                    {
                        // On interrupt the partly written file is closed by try-with-resources,
                        // and the finally block still reports completion.
                        return exportSummary;
                    }
                    storedFieldList.forEach(f -> {
                        Object value = source.get(f.getIndexFieldName());

                        // Field names containing dots may be stored with the dots replaced by a marker string
                        if( value == null && f.getIndexFieldName().contains("."))
                        {
                            value = source.get(f.getIndexFieldName().replaceAll("\\.", Client.DOT_REPLACEMENT));
                        }

                        // A field missing under both spellings becomes null, so the column count
                        // stays fixed.
                        record.add(value != null ? value.toString() : null);
                    });

                    writer.newLine();
                    writer.write(csvFormatter.format(record));

                    exportSummary.setRecordsExported(count);

                    record.clear();
                }

                // The next page is fetched only after the current one has been written.
                searchResponse = client.getScrollData(searchResponse.getScrollId());

                // An empty page is the only way out of the loop; the scroll is cleared using the
                // id from that final response.
                if( searchResponse.getCandidates().size() == 0 )
                {
                    client.clearScroll(searchResponse.getScrollId());
                    break;
                }
            }
        }
        catch( Exception e )
        {
            // Any I/O or client failure is rethrown unchecked, because call() declares no checked
            // exceptions here.
            throw new RuntimeException(e);
        } finally
        {
            observer.exportCompleted(exportSummary);
        }

        return exportSummary;
    }

    private long getDocumentCount(String indexName)
    {
        return client.getIndexDocCount(indexName);
    }
}
